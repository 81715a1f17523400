/*
 * Publishes the GPS provider state and the latest coordinates as StateFlows. _enabled has two
 * writers: a PROVIDERS_CHANGED receiver registered at construction, and the listener's provider
 * callbacks once start() runs. Each fix updates lat and lon and is forwarded to the optional
 * callback. Call stop() only once: it unregisters the receiver, and unregistering the same
 * receiver twice throws.
 */
package com.syrilor.app.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The GPS provider's state and position. The state follows the provider from construction until
 * stop(); the position starts from the last known fix, and start() follows location updates.
 * Without location permission the position stays unknown.
 */
class GpsManager(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _enabled = MutableStateFlow(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    val enabled: StateFlow<Boolean> = _enabled

    private val appContext = context.applicationContext
    private val providerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent is not inspected; the provider is queried again, so any provider change
            // simply refreshes the value.
            _enabled.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    /**
     * Must stay below providerReceiver: properties and init blocks run in declaration order, so
     * registering earlier would pass a receiver that is not yet assigned.
     */
    init {
        appContext.registerReceiver(providerReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    /**
     * Read once at construction, so lat and lon start from this fix; a device with no earlier GPS
     * fix starts at null, null.
     */
    private val lastKnown: Location? = try {
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        null
    }
    private val _lat = MutableStateFlow(lastKnown?.latitude)
    val lat: StateFlow<Double?> = _lat
    private val _lon = MutableStateFlow(lastKnown?.longitude)
    val lon: StateFlow<Double?> = _lon

    private var onLocationChanged: ((Double, Double) -> Unit)? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            _lat.value = location.latitude
            _lon.value = location.longitude
            // Runs on the main thread, because start() passes the main looper.
            onLocationChanged?.invoke(location.latitude, location.longitude)
        }

        override fun onProviderEnabled(provider: String) {
            _enabled.value = true
        }

        override fun onProviderDisabled(provider: String) {
            _enabled.value = false
        }
    }

    fun setOnLocationChangedListener(listener: (Double, Double) -> Unit) {
        onLocationChanged = listener
    }

    fun start() {
        try {
            // A minimum time of 1000 ms and distance of 0 m means fixes arrive at most about once
            // a second, even when the device has not moved.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // No location permission: no updates
        }
    }

    /** Ends the location updates and the provider watch. */
    fun stop() {
        locationManager.removeUpdates(listener)
        appContext.unregisterReceiver(providerReceiver)
    }
}
