/*
 * Construction alone applies it; child loggers under org.jmrtd without their own level inherit
 * WARNING.
 */
package app.passport;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps jmrtd's logging to warnings. */
public final class PassportInitializer {

    public PassportInitializer() {
        Logger.getLogger("org.jmrtd").setLevel(Level.WARNING);
    }
}
