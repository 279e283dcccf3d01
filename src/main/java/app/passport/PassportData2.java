/*
 * Stores three collections as passed in, with no copying or checks: allowed keys, an APDU log and
 * records. Loading the class first installs the Spongy Castle provider and runs ProviderInit's
 * setup.
 */
package app.passport;

import java.security.Security;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import app.passport.ProviderInit;

public final class PassportData2 {

    public final Set allowedKeys;
    public final List apduLog;
    public final List records;

    static {
        // Position 1 gives this provider the highest priority, so JCA lookups that name no
        // provider reach it before the platform's own providers.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Reading the field runs ProviderInit's static setup.
        Logger logger = ProviderInit.logger;
        Logger.getLogger("org.jmrtd");
        new PassportInitializer();
    }

    public PassportData2(Set allowedKeys,
                         List apduLog,
                         List records) {
        this.allowedKeys = allowedKeys;
        this.apduLog = apduLog;
        this.records = records;
    }

    public final Set getAllowedKeys() {
        return this.allowedKeys;
    }

    public final List getApduLog() {
        return this.apduLog;
    }

    public final List getRecords() {
        return this.records;
    }

}
