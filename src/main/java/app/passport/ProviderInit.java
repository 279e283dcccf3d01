package app.passport;

import java.security.Security;
import java.util.logging.Logger;

/** Registers the Bouncy Castle and Spongy Castle providers the chip protocols need. */
public final class ProviderInit {

    public static final Logger logger = Logger.getLogger("app.passport");
    public static final org.bouncycastle.jce.provider.BouncyCastleProvider bouncyCastleProvider =
            new org.bouncycastle.jce.provider.BouncyCastleProvider();
    public static final org.spongycastle.jce.provider.BouncyCastleProvider spongyCastleProvider =
            new org.spongycastle.jce.provider.BouncyCastleProvider();

    static {
        Security.removeProvider(bouncyCastleProvider.getName()); // Android installs its own, smaller "BC"
        // Runs once, when the class is first initialised. addProvider appends at the lowest
        // priority, so the platform providers are asked first.
        Security.addProvider(bouncyCastleProvider);
        Security.addProvider(spongyCastleProvider);
    }

    private ProviderInit() {
    }
}
