package passport

import android.location.Location
import app.scan.observers.ScanSession
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** Hands a found location to the submission screen's view model. */
class LocationCallback(private val session: ScanSession) {
    fun onLocationFound(location: Location, address: String) {
        SkipNfcLiveNessActivity.getViewModel(session.activity)
            .submitLocation(location.latitude, location.longitude)
    }
}
