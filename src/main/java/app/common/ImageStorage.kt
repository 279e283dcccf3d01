package app.common

/** The stored language preference (see [LocaleStore]). */
typealias ImageStorage = LocaleStore
