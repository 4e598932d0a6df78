/*
 * Tracks the device position through the fused location provider and answers check-in requests
 * with a success, NG or error message sent to the registered listener. The owner initialises the
 * service and connects the client, whose connection starts normal updates;
 * updateFastLocationRequest stores the thresholds and starts an asynchronous settings check, whose
 * result posts a CheckinEvent on the EventBus, and calling doCheckin then runs checkIn. A check-in
 * either answers at once from a recent accepted fix or switches to check-in updates and arms a
 * timeout timer. Every incoming fix passes through checkLocationChange, which smooths it with the
 * Kalman filter and, while the timer is armed, may finish the check-in; the timer task reads the
 * same state under the tracker's lock.
 */
package jp.dorravel.loc.torsania.app.model.gps

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.LocationSettingsStatusCodes
import de.greenrobot.event.EventBus
import java.util.Timer
import java.util.TimerTask
import jp.dorravel.loc.torsania.app.util.filter.kalman.KalmanFilter
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel.DEBUG

class DencoGPSTracker(
    private val mContext: Context) :
    GoogleApiClient.ConnectionCallbacks,
    ResultCallback<LocationSettingsResult>,
    LocationListener
{

    // Set only by initLocationService when Play services are available; without them
    // checkLocationSettings shows the Play services alert instead.
    private lateinit var locationSettingsRequest: LocationSettingsRequest
    // Set by validateSettingLocation when mock locations are not allowed and cleared at the end of
    // every checkIn and by every success message, so it only holds during one checkIn call.
    private var canGetLocation: Boolean = false
    // Read by requiredEvent: once true, a RESOLUTION_REQUIRED result with GPS present and usable
    // goes on to check in instead of asking the listener to resolve.
    var isCheckedLocationSettings: Boolean = false

    // Time of the previously handled fix, used as the start of the Kalman interval; 0 means no fix
    // has been taken yet.
    private var lastLocationTime: Long = 0
    // Null until a fix arrives, so a check-in never takes an empty location for a fix.
    private var currentLocation: Location? = null
    // Fixes that passed the distance test while a check-in timer was running; the NG message on
    // timeout is built from them.
    private val timerLocations = ArrayList<Location>()
    // Non-null while a check-in is waiting for an accurate enough fix; checkLocationChange and
    // EmitTimerTask both test it.
    private var timer: Timer? = null
    private var timerStartTime: Long = 0
    // Thresholds for the current check-in: required accuracy in metres, maximum fix age in
    // seconds, timeout in seconds and allowed distance in metres from the filtered position.
    private var gpsTrackerData = GpsTrackerData()
    var kalmanFilter = KalmanFilter(3.0)
    // Filtered position, overwritten with the filter's latitude and longitude on each fresh fix
    // and compared against raw fixes.
    private var kalmanLocation = Location("")

    private var listener: DencoGPSTrackerListener? = null
    private var googleApiClient: GoogleApiClient? = null

    /**
     * 位置情報取得イベント送信
     */
    inner class CheckinEvent {
        /**
         * Calling this runs the check-in on the caller's thread.
         */
        fun doCheckin() {
            checkIn()
        }
    }

    // Only one listener is held; a new one replaces the old, and with none every report is
    // dropped.
    fun registerDencoGPSTrackerListener(listener: DencoGPSTrackerListener) {
        this.listener = listener
    }

    fun unRegisterDencoGPSTrackerListener() {
        this.listener = null
    }

    /**
     * 位置情報取得サービス初期化
     */
    fun initLocationService() {
        val statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
        // Any result other than 0 (SUCCESS) leaves the client and settings request unset, so
        // connect and disconnect do nothing and checkLocationSettings shows the alert.
        if (statusCode != 0) {
            showGooglePlayServicesSettingsAlert()
        }
        else{
            googleApiClient = buildGoogleApiClient()
            locationSettingsRequest = LocationConfig.locationSettingsRequest()
        }

    }

    // Registers this tracker for connection callbacks, so a successful connect ends in onConnected
    // starting normal updates.
    fun buildGoogleApiClient(): GoogleApiClient {
        return GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build()
    }

    fun connectGoogleApiClient() = googleApiClient?.connect()

    fun disconnectGoogleApiClient() = googleApiClient?.disconnect()

    // Entry point for a check-in: stores the thresholds, then starts the settings check whose
    // onResult leads to a CheckinEvent.
    fun updateFastLocationRequest(acc: Int, sec: Int, timeout: Int, kalmanDistance: Double) {
        AppLog.logd(DEBUG, "[GPSTracker] event : checkin")
        setUpdateInfo(acc, sec, timeout, kalmanDistance)
        checkLocationSettings()
    }

    private fun setUpdateInfo(acc: Int, sec: Int, timeout: Int, kalmanDistance: Double) {
        // A zero accuracy or timeout falls back to the configured default; seconds and
        // kalmanDistance are taken as given, so seconds 0 makes isOldLocation accept any stored
        // fix.
        gpsTrackerData.accuracy = if (acc == 0) LocationConfig.defaultAccuracy() else acc
        gpsTrackerData.timeout = if (timeout == 0) LocationConfig.defaultTimeout() else timeout
        gpsTrackerData.seconds = sec
        gpsTrackerData.kalmanDistance = kalmanDistance
    }

    // Feeds the provider's last known fix through checkLocationChange and reports whether the
    // client is connected. On the first call lastLocationTime is set to the fix's own time first,
    // so that Kalman update sees an interval of 0 seconds.
    private fun setLastLocation(): Boolean {
        val isConnected = googleApiClient != null && googleApiClient!!.isConnected
        if (isConnected) {
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            if (lastLocationTime == 0L) {
                if (lastLocation != null) {
                    lastLocationTime = lastLocation.time
                    checkLocationChange(lastLocation)
                }
            } else {
                if (lastLocation != null) {
                    checkLocationChange(lastLocation)
                }
            }
        } else {
            showToast("LocationCliant is not Connected", "位置情報を取得出来ません")
        }

        return isConnected
    }

    // Runs a check-in. The last known fix is processed first so a recent one can answer at once;
    // otherwise check-in updates are requested and the timer armed, and the answer comes later
    // from checkLocationChange or EmitTimerTask. Without a connection or permission to locate, the
    // answer goes through sendErrorLocation.
    private fun checkIn() {
        val isConnected = setLastLocation()
        val message = validateSettingLocation(isMockLocationAllowed())
        if (canGetLocation() && isConnected) {

            if (isOldLocation(gpsTrackerData.accuracy, gpsTrackerData.seconds, currentLocation)) {
                sendSuccessLocation("0", currentLocation!!, kalmanLocation)
            } else {
                // Drop fixes collected by an earlier check-in so the NG message only lists this
                // one's.
                timerLocations.clear()
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationConfig.checkInRequest(), this, Looper.getMainLooper())
                resultFailedEmitTimer(gpsTrackerData.timeout)
            }

        } else if (message.isNotEmpty()) {
            sendErrorLocation(message)
        } else {
            sendErrorLocation(LocationConfig.locationErrorMessage())
        }
        resetLocations()
    }


    // Stores the client's last known fix as current without the age, accuracy or Kalman checks of
    // checkLocationChange.
    fun setGoogleMapLastLocation(client: GoogleApiClient?) {
        val location = LocationServices.FusedLocationApi.getLastLocation(client)
        if (location != null) {
            setCurrentLocation(location)
        }
    }

    /**
     * 位置情報が指定時間内にデータを所持しているか確認する
     */
    fun checkOldLocation(accuracy: Int, seconds: Int): Boolean {
        return isOldLocation(accuracy, seconds, currentLocation)
    }

    // && binds tighter than ||, so this is true when seconds is 0 and any fix exists, or when the
    // fix is at most seconds old, meets the accuracy and lies within kalmanDistance of the
    // filtered position. Example: seconds 30, accuracy 50, kalmanDistance 30 and a 12 s old fix of
    // accuracy 20 m lying 10 m from the filter gives true.
    fun isOldLocation(accuracy: Int, seconds: Int, location: Location?): Boolean {
        return ((seconds == 0)
                && location != null
                || location != null
                && System.currentTimeMillis() - location.time <= seconds * 1000
                && location.accuracy <= accuracy
                && isPassKalmanDistance(location, kalmanLocation, gpsTrackerData.kalmanDistance))
    }

    // Reissues the normal request for this listener; does nothing while disconnected.
    fun updateNormalLocationRequest() {
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationConfig.normalRequest(), this, Looper.getMainLooper())
        }
    }

    // acquireTime is the seconds the fix took, "0" when answered from a stored fix; the message
    // text is built twice, once for the log.
    fun sendSuccessLocation(acquireTime: String, location: Location, kalmanLocation: Location) {
        AppLog.logd(DEBUG, "[GPSTracker] emitで情報を渡す。 送る情報 : " + DencoGPSTextMaker.makeSuccessMessage(location, kalmanLocation, acquireTime))
        listener?.sendLocation(LocationConfig.successType(), DencoGPSTextMaker.makeSuccessMessage(location, kalmanLocation, acquireTime))
        resetLocations()
    }

    // Timeout answer: collected fixes give an NG message; with none, a current fix no older than
    // seconds is sent as NG type with a success-form message; otherwise an error.
    fun sendNGLocation(message: String, currentLocation: Location?, timerLocations: ArrayList<Location>) {
        if (!timerLocations.isEmpty()) {
            listener?.sendLocation(LocationConfig.ngType(), DencoGPSTextMaker.makeNgMessage(timerLocations, kalmanLocation, message, timerStartTime))
        } else if (currentLocation != null && timerLocations.isEmpty() && System.currentTimeMillis() - currentLocation.time <= gpsTrackerData.seconds * 1000) {
            listener?.sendLocation(LocationConfig.ngType(), DencoGPSTextMaker.makeSuccessMessage(currentLocation, kalmanLocation, "0"))
        } else {
            sendErrorLocation(LocationConfig.locationErrorMessage())
        }
    }

    fun sendErrorLocation(message: String) =
        listener?.sendLocation(LocationConfig.errorType(), DencoGPSTextMaker.makeErrorMessage(message))

    // Arms a one-shot daemon timer that runs EmitTimerTask after timeout seconds, e.g. 15 gives
    // 15,000 ms; timerStartTime, taken just after scheduling, is the base of the reported acquire
    // time.
    fun resultFailedEmitTimer(timeout: Int) {
        timer = Timer(true)
        timer?.schedule(EmitTimerTask(), (timeout * 1000).toLong())
        timerStartTime = System.currentTimeMillis()
    }

    // Clearing the field is what tells checkLocationChange and EmitTimerTask that the check-in has
    // been answered.
    fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    inner class EmitTimerTask : TimerTask() {
        /**
         * Runs on the timer thread, not on the main looper where fixes arrive, so it holds the
         * tracker's lock as checkLocationChange does.
         */
        override fun run() = synchronized(this@DencoGPSTracker) {
            // A fix handled meanwhile may already have answered and stopped the timer.
            if (timer == null) return@synchronized

            stopTimer()
            updateNormalLocationRequest()
            // Sent before timerLocations is cleared, because the NG message is built from it.
            sendNGLocation(LocationConfig.timeoutMessage(), currentLocation, timerLocations)
            timerLocations.clear()
        }
    }

    // Starts normal updates on the main looper as soon as the client connects.
    override fun onConnected(bundle: Bundle?) {
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationConfig.normalRequest(), this, Looper.getMainLooper())
    }

    override fun onConnectionSuspended(cause: Int) {
        AppLog.logd(DEBUG, " Google APi Client connection has been suspend")
    }


    override fun onLocationChanged(location: Location) {
        checkLocationChange(location)
    }


    // Holds the tracker's lock, shared with EmitTimerTask. Fixes older than seconds are ignored,
    // so with seconds 0 only fixes stamped at or after the current time pass.
    @Synchronized
    fun checkLocationChange(location: Location) {
        if (System.currentTimeMillis() - location.time <= gpsTrackerData.seconds * 1000) {

            // The interval since the previous fix feeds the filter in seconds, e.g. fixes 2,500 ms
            // apart give 2.5.
            val intervalMillis = Math.abs(location.time - lastLocationTime)
            val velocityTimeSecond = intervalMillis.toDouble() / 1000

            AppLog.logd(DEBUG, "velocity TIME : " + velocityTimeSecond)

            kalmanFilter.update(location.latitude, location.longitude, velocityTimeSecond)
            // The filtered position already includes this fix when the distance test below
            // compares against it.
            kalmanLocation.latitude = kalmanFilter.latitude()
            kalmanLocation.longitude = kalmanFilter.longitude()
            // With a check-in pending, a fix counts only within kalmanDistance of the filtered
            // position and ends the check-in only when also accurate enough; with none pending,
            // every fresh fix simply becomes current.
            if (timer != null) {
                if (isPassKalmanDistance(location, kalmanLocation, gpsTrackerData.kalmanDistance)) {
                    timerLocations.add(location)
                    lastLocationTime = location.time
                    if (location.accuracy <= gpsTrackerData.accuracy) {
                        setCurrentLocation(location)
                        stopTimer()
                        // Acquire time is whole seconds since the timer started, e.g. 7,800 ms
                        // gives "7".
                        sendSuccessLocation(
                                "" + (location.time - timerStartTime) / 1000,
                                location, kalmanLocation)

                        updateNormalLocationRequest()
                    }
                }
            } else {
                setCurrentLocation(location)
            }
        }
    }

    fun setCurrentLocation(location: Location) {
        currentLocation = location
        lastLocationTime = location.time
    }

    fun resetLocations() {
        canGetLocation = false
    }

    fun canGetLocation(): Boolean {
        return canGetLocation
    }

    fun isMockLocationAllowed(): Boolean {
        return DencoMockLocationChecker.isMockLocation(mContext)
    }

    private fun validateSettingLocation(mocFlg: Boolean): String {
        var message = ""
        if (mocFlg) {
            message = LocationConfig.mockMessage()
            showMockLocationAlert()
        } else {

            message = LocationConfig.validMessage()
            canGetLocation = true
        }
        AppLog.logd(DEBUG, "[DencoGPSTracker] validatSettingLocation:" + message)
        return message
    }

    private fun showGooglePlayServicesSettingsAlert() = listener?.showGooglePlayServicesSettingsAlert()

    private fun requestLocationSetting(status: Status) = listener?.resolutionRequired(status)

    private fun showMockLocationAlert() = listener?.showMockLocationAlert()

    private fun showToast(debugMessage: String, productMessage: String) = listener?.showToast(debugMessage, productMessage)


    fun checkLocationSettings() {
        // Without Play services there is no client nor request to check with.
        if (googleApiClient == null) {
            showGooglePlayServicesSettingsAlert()
            return
        }
        // GPS 設定の確認
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest)
        // The answer arrives in onResult.
        result.setResultCallback(this)
    }

    /**
     * 位置情報確認結果

     * @param locationSettingsResult Location settings result
     */
    override fun onResult(locationSettingsResult: LocationSettingsResult) {

        val locationSettingsState = locationSettingsResult.locationSettingsStates
        val status = locationSettingsResult.status

        AppLog.logd(DEBUG, "[GPSTracker] OnResult : " + locationSettingsState)
        // SUCCESS acts only with a connected client: it stores the last known fix, asks for normal
        // updates and posts a CheckinEvent. SETTINGS_CHANGE_UNAVAILABLE and unlisted codes send
        // nothing to the listener.
        when (status.statusCode) {
            LocationSettingsStatusCodes.SUCCESS -> {
                if (googleApiClient != null && googleApiClient!!.isConnected) {
                    setGoogleMapLastLocation(googleApiClient)
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationConfig.normalRequest(), this)
                    AppLog.logd(DEBUG, "[GPSTracker] SUCCESS")
                    EventBus.getDefault().post(CheckinEvent())
                }
            }
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                // 設定修正の為のActivityを表示できる [status.startResolutionForResult()] 場合
                AppLog.logd(DEBUG, "[GPSTracker] REQUIRED")
                requiredEvent(locationSettingsState, status)
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                // ミュートモード中や機内モード中など Google位置情報サービスのGPS設定が利用不可の場合
                AppLog.logd(DEBUG, "[GPSTracker] SETTINGS_CHANGE_UNAVAILABLE")
            }
        }
    }

    // Before the settings have been checked, always asks the listener to resolve; afterwards only
    // when GPS is missing or unusable, and otherwise checks in anyway.
    private fun requiredEvent(locationSettingsState: LocationSettingsStates, status: Status) {

        if (isCheckedLocationSettings) {

            if (isGpsUnavailable(locationSettingsState)) {
                requestLocationSetting(status)
            } else {
                EventBus.getDefault().post(CheckinEvent())
            }
        } else {
            requestLocationSetting(status)
        }
    }

    private fun isGpsUnavailable(locationSettingsState: LocationSettingsStates): Boolean {
        return !locationSettingsState.isGpsPresent || !locationSettingsState.isGpsUsable
    }


    /**
     * 指定距離以内に入っているかチェック
     */
    private fun isPassKalmanDistance(
            currentLocation: Location,
            kalmanLocation: Location,
            allowDistanceLocation: Double): Boolean {
        // Only a distance strictly below the allowance passes, e.g. allowance 30.0: 29.9 m passes,
        // 30 m fails; an allowance of 0 rejects every fix.
        val kalmanDistance = currentLocation.distanceTo(kalmanLocation)
        return !(kalmanDistance >= allowDistanceLocation)
    }
}
