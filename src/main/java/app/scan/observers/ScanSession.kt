package app.scan.observers

import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** The submission screen a location request reports back to. */
class ScanSession(val activity: SkipNfcLiveNessActivity)
