package app.api

/** Returned by [PassportNfcReader.readPassport] when the chip was read to the end. */
class PassportReadResult
