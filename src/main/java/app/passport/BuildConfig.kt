/*
 * Holds a constant build type, fixed at "debug".
 */
package app.passport

object BuildConfig {
    const val BUILD_TYPE = "debug"
}
