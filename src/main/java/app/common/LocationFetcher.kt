/*
 * Gets one device location with a readable address and hands both to a LocationCallback.
 * startLocationUpdates registers for GPS updates and arms a 10-second fallback on the main looper.
 * The first GPS fix cancels the fallback and unregisters. Otherwise the fallback unregisters and
 * delivers the last known GPS fix, then the last network fix, and finally 0,0. Addresses come from
 * reverseGeocode on a background thread, so the callback is not invoked on the main thread.
 */
package app.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import passport.LocationCallback
import java.io.IOException
import java.util.Locale

class LocationFetcher(private val activity: FragmentActivity) : LocationListener {
    val locationManager: LocationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Both the fix path and the fallback path read this callback, and they deliver only while it
     * is non-null.
     */
    private var listener: LocationCallback? = null
    private val fallbackHandler = Handler(Looper.getMainLooper())

    fun setLocationListener(callback: LocationCallback?) {
        listener = callback
    }

    fun getLocationListener(): LocationCallback? = listener

    /**
     * Without fine-location permission, this asks with request code 1 and returns without
     * registering, so it must be called again once permission is granted.
     */
    fun startLocationUpdates(callback: LocationCallback?) {
        listener = callback
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )
            return
        }
        // Updates come at most every 60 seconds or every 10 metres, but the listener is removed
        // after the first fix.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            60000L,
            10f,
            this
        )
        // Fallback: after 10 seconds, deliver the last known or a default location, off the main thread (geocoding blocks)
        fallbackHandler.postDelayed({
            Thread { deliverLastKnownLocation() }.start()}, 10000L)
        }

    /**
     * This runs on a worker thread; it unregisters first so a late GPS fix cannot deliver a second
     * result.
     */
    private fun deliverLastKnownLocation() {
        locationManager.removeUpdates(this)
        var best: Location? = null
        val lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (lastGps != null) {
            best = lastGps
        } else {
            val lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lastNet != null) {
                best = lastNet
            }
        }
        if (best != null && listener != null) {
            val address = reverseGeocode(best)
            listener?.onLocationFound(best, address)
        } else {
            // No usable location or no listener: fall back to 0,0
            val defaultLocation = Location("default")
            defaultLocation.latitude = 0.0
            defaultLocation.longitude = 0.0


            val address = reverseGeocode(defaultLocation)

            if(listener !=null){
            listener!!.onLocationFound(defaultLocation,address)
        } }
    }

    override fun onLocationChanged(location: Location) {
        if (listener != null) {
            // Clears every pending message on the shared handler, which cancels the fallback so
            // only this fix is delivered.
            fallbackHandler.removeCallbacksAndMessages(null)
            Thread {
                val address = reverseGeocode(location)
                listener!!.onLocationFound(location, address)
            }.start()
            locationManager.removeUpdates(this)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /**
     * Returns the first address line of the first match, or "Unknown location" when there is no
     * match, no line, or an IOException.
     */
    fun reverseGeocode(location: Location): String {
        val geocoder = Geocoder(activity, Locale.getDefault())
        return try {
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (addresses.isNullOrEmpty()) {
                "Unknown location"
            } else {
                val address = addresses[0]
                address.getAddressLine(0) ?: "Unknown location"
            }
        } catch (e: IOException) {
            e.printStackTrace()
            "Unknown location"
        }
    }
}
