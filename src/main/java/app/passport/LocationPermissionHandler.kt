/*
 * Reacts to the outcome of a location permission request for a scan session. When granted, it
 * reports the last known fix, reverse-geocoded, to a LocationCallback bound to the session, or
 * starts live updates if no fix is cached. When denied, it submits zero coordinates to the view
 * model of the session's activity.
 */
package app.passport

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.common.LocationFetcher
import app.common.ResultCallback
import app.scan.observers.ScanSession
import passport.LocationCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class LocationPermissionHandler(
    val activity: FragmentActivity,
    val session: ScanSession
) : ResultCallback {

    override fun onResult(granted: Boolean, grantedList: List<*>, deniedList: List<*>) {
        if (granted) {
            val fetcher = LocationFetcher(activity)
            val callback = LocationCallback(session)
            fetcher.setLocationListener(callback)

            // The granted flag alone is not relied on: without fine location the platform
            // permission dialog is raised again with request code 1, and nothing else happens
            // here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            } else {
                // Prefer the GPS fix and fall back to the network provider
                val location: Location? = fetcher.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: fetcher.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (location != null) {
                    // Geocoding blocks: not on the main thread
                    Thread {
                        val address = fetcher.reverseGeocode(location)
                        fetcher.getLocationListener()?.onLocationFound(location, address)
                    }.start()
                } else {
                    // Neither provider has a cached fix, so the callback waits for fresh updates.
                    fetcher.startLocationUpdates(callback)
                }
            }
        } else {
            SkipNfcLiveNessActivity.getViewModel(session.activity).submitLocation(0.0, 0.0)
        }
    }
}
