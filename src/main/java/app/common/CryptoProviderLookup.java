/*
 * Returns the security provider stored in ProviderInit, taking the Bouncy Castle field first and
 * the Spongy Castle field only when that one is null.
 */
package app.common;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import app.passport.ProviderInit;

public abstract class CryptoProviderLookup {

    public static Provider getProvider() {
        BouncyCastleProvider bouncyProvider = ProviderInit.bouncyCastleProvider;
        if (bouncyProvider != null) {
            return bouncyProvider;
        }
        org.spongycastle.jce.provider.BouncyCastleProvider spongyProvider =
                ProviderInit.spongyCastleProvider;
        if (spongyProvider != null) {
            return spongyProvider;
        }
        // When both fields are null it logs at severe level and returns null, so callers must
        // check the result.
        ProviderInit.logger.severe("No Bouncy or Spongy provider");
        return null;
    }
}
