/*
 * Selects at most one model-specific implementation from Build.MODEL the first time it is needed
 * and forwards lifecycle, talk, SIM, GPS, key and update callbacks to it. When no model matches,
 * the forwards do nothing and return null, and the boolean queries fall back to fixed answers.
 * Other flags compare Build.MODEL or Build.PRODUCT directly, and most are computed lazily once per
 * process. onCreate must run with the service before talk-state changes reach onMeTalk.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.view.KeyEvent
import android.widget.Toast

import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser

import java.io.File

object DeviceCompat {

	/**
	 * Null for any model not listed, which is why every forward uses ?. and why the
	 * Unit?-returning forwards yield null on such devices. For example, MODEL "RG725" resolves to
	 * RgCompat.
	 */
	private val impl by lazy {
		when (Build.MODEL) {
			"S900Plus" -> BoxchipCompat()
			"TELO_TE385", "TELO_TE390" -> TeloCompat()
			"G21", "DJ085", "H-28Y", "MCPTT-1", "DJ007B", "DJ007G" -> G21Compat()
			"RG360", "RG655", "RG725" -> RgCompat()
			"TM9" -> TM9Compat()
			"T780" -> EteraCompat()
			"cp250_gts" -> CP250Compat()
			"YC001B" -> TaxiMeterCompat()
			else -> null
		}
	}

	/**
	 * Independent of impl: "TELO_TE300" and "MCPTT-2" are headless yet get no implementation.
	 */
	val isHeadless by lazy {
		when (Build.MODEL) {
			"TELO_TE300", "TELO_TE385", "TELO_TE390", "T780", "MCPTT-2" -> true
			else -> false
		}
	}

	/**
	 * Evaluated when the object is initialised rather than lazily, and true only on API levels
	 * below N_MR1.
	 */
	val hasForceTLSOff = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1

	val isForcedLandscape by lazy {
		when (Build.MODEL) {
			"PNC380", "TELOX_TE320", "YC001B", "G21", "r610", "DJ085", "H-28Y", "PNC 370", "MCPTT-1" -> true
			else -> false
		}
	}

	val isForcedReverseLandscape by lazy { Build.MODEL == "E880" }

	val upDownOnlyForUserSelect by lazy { Build.MODEL == "GR36" || Build.MODEL == "MCPTT-1-XC" }

	val callKeySpecialHandling by lazy { Build.MODEL == "PNC360S" }

	val f1KeySpecialHandling by lazy { Build.MODEL == "PNC 370" }

	val stem2KeySpecialHandling by lazy { Build.MODEL == "VP335" }

	val mediaChangeKeyAsChannelChange by lazy { Build.MODEL == "T199-EM30" }

	val restartAudio by lazy { Build.MODEL == "DJ085" || Build.PRODUCT == "UNIPRO" || Build.PRODUCT == "XUANJIAN" }
	/**
	 * Kotlin already generates a getRestartAudio() getter for the property, so this function needs
	 * another JVM name to avoid a signature clash.
	 */
	@JvmName("restartAudioValue") fun getRestartAudio() = restartAudio

	val hasUncaughtKeyPressProblem by lazy { Build.MODEL == "mx_b5" }

	fun onVolKeyDown(event: KeyEvent) {
		impl?.onVolKeyDown(event)
	}

	internal fun onMeTalk(talking:Boolean, context: Context) = impl?.onMeTalk(talking,context)

	fun onOtherTalk(talking:Boolean, context: Context) = impl?.onOtherTalk(talking, context)

	/**
	 * The subscription is made for every model before delegating. On models without an
	 * implementation, onMeTalk then does nothing.
	 */
	fun onCreate(service: PTTService): Unit? {
		PTTService.meSpeaking.launchOnEach(service) {
			onMeTalk(it, service)
		}
		return impl?.onCreate(service)
	}

	fun onDestroy() = impl?.onDestroy()

	fun onLogin(ctx: Context) = impl?.onLogin(ctx)

	fun onConnected(connected: Boolean, context: Context) = impl?.onConnected(connected, context)

	/**
	 * Devices without an implementation report no SIMs.
	 */
	fun getSimList(ctx: Context): List<Boolean> {
		return impl?.getSimList(ctx) ?: emptyList()
	}

	fun switchToSim(number: Int,context: Context) = impl?.switchToSim(number,context)

	fun checkGPS(ctx: Context) = impl?.checkGPS(ctx)

	fun onVideoRecordingStartStop(flashStatus: Boolean) = impl?.onVideoRecordingStartStop(flashStatus)

	fun shouldForceErrorLog(): Boolean {
		return Build.MODEL == "P3" || Build.MODEL == "TM-7Plus" || Build.MODEL == "RG720"
	}

	/**
	 * Keycode 181 counts as PTT on every model. KEYCODE_F1 counts only on "BV5900".
	 */
	fun isPTTKey(keyCode: Int): Boolean {
		return keyCode == 181 ||
			(keyCode == KeyEvent.KEYCODE_F1 && Build.MODEL == "BV5900")
	}

	fun isSosAsPTTKey(keyCode: Int): Boolean {
		return keyCode == 1079 && Build.MODEL == "RG725"
	}

	fun isDelayedStartOnBoot(): Boolean {
		return Build.MODEL == "RG725"
	}

	fun broadcastGroupMessage(context: Context, msg: String, group: PTTGroup, user: PTTUser, sendTime: Long, fromMe: Boolean) {
		val i = Intent("fi.wt.ptt.MESSAGE_FROM_GROUP")
		i.`package` = "com.fidelitypatrol.droid"
		i.putExtra("MESSAGE", msg)
		i.putExtra("GROUPID", group.id)
		i.putExtra("GROUPNAME", group.displayName)
		i.putExtra("FROMUID", user.id)
		i.putExtra("FROMNAME", user.displayName)
		i.putExtra("SENDTIME", sendTime)
		i.putExtra("ISFROMME", fromMe)
		context.sendOrderedBroadcast(i, null)
	}

	fun isDefaultNonDispatcherMode(): Boolean {
		return Build.MODEL == "SM-A105F" || Build.MODEL == "AC50DHE"
	}

	fun isDefaultDispatcherMode(): Boolean {
		return Build.MODEL == "RG900"
	}

	fun isEmulator(): Boolean {
		return Build.MODEL == "Android SDK built for x86" || Build.MODEL == "sdk_gphone_x86_arm"
	}

	/**
	 * Only the GOOGLE location API is restricted by model. Any other value is reported as
	 * available everywhere.
	 */
	fun isLocationApiAvailable(locationApi: PTTPrefs.LocationApi): Boolean {
		if (locationApi != PTTPrefs.LocationApi.GOOGLE) {
			return true
		}
		return when (Build.MODEL) {
			"T780", "RG310", "PNC 370" -> false
			else -> true
		}
	}

	/**
	 * The comparison "!= false" makes a null impl count as true. Only an implementation that
	 * returns false turns the permission off.
	 */
	fun needsPackageInstallPermission(): Boolean {
		return impl?.needsPackageInstallPermission() != false
	}

	fun onFirstLaunch(editor: SharedPreferences.Editor) = impl?.onFirstLaunch(editor)

	/**
	 * The comparison "== true" maps a missing implementation to false.
	 */
	fun installUpdate(path: String, context: Context): Boolean {
		return impl?.installUpdate(path, context) == true
	}

	fun alwaysUseDownloadDirForUpdates(): Boolean {
		return impl is EteraCompat
	}

	/**
	 * Every G21Compat model except "H-28Y" returns true here, so "DJ085" is included. Other models
	 * are checked against the list below.
	 */
	fun hasOnlyUpDownDpad(): Boolean {
		if (impl is G21Compat) {
			return Build.MODEL != "H-28Y"
		}
		return when (Build.MODEL) {
			"VP335", "mx_b5", "PNC 370", "PNC360S" -> true
			else -> false
		}
	}

	/**
	 * This is a plain getter re-evaluated on each read, unlike the lazy flags above.
	 */
	val only8kSampleRate: Boolean get() {
		return when (Build.MODEL) {
			"TM-7Plus","DJ007B","DJ007G" -> true
			else -> false
		}
	}

	fun hasHighQualityVideoOnly(): Boolean {
		return Build.MODEL == "RG360"
	}

	fun hideDrawerMenu(): Boolean {
		return hasOnlyUpDownDpad()
	}

	fun onLoginAttempt(context: Context) {
		impl?.onLoginAttempt(context)
	}

	fun onLoggingOut() {

	}

	fun onLogout() {

	}

	fun disconnectedWarning(context: Context) {
		impl?.disconnectedWarning(context)
	}

	/**
	 * Returns without action if the map is null or "hytera_pin" is absent or not a String. "0"
	 * deletes pin.txt at the external storage root, and any other value overwrites its contents.
	 * Failures are caught, logged and shown as a long toast, so they never reach the caller.
	 */
	fun checkHyteraPin(context: Context,configMap: Map<String, Any?>?) {
		val pin = configMap?.get("hytera_pin") as? String
		if (pin == null) {
			return
		}
		try {
			val dir = Environment.getExternalStorageDirectory()
			val file = File(dir,"pin.txt" )
			if (pin == "0") {
				roboguice.util.Ln.d("Zero pin, deleting")
				file.delete()
			} else {
				if (file.exists()) {
					file.createNewFile()
				}
				file.writeText(pin)
				roboguice.util.Ln.d("Wrote pin $pin")
			}
		} catch (ex: Exception) {
			Toast.makeText(context,"PIN failed: ${ex.localizedMessage}",Toast.LENGTH_LONG).show()
			roboguice.util.Ln.e(ex,"hytera pin operation failed")
		}
	}

	fun audioPlayerCompletionBug(): Boolean {
		return false
	}

	/**
	 * Only "DJ085" consults the headset state. Every other model keeps the PTT button enabled.
	 */
	fun disablePTTButtonWhenHeadsetPluggedIn(): Boolean {
		return if (Build.MODEL == "DJ085") {
			PTTService.isExternalSpeakerPlugged()
		} else {
			false
		}
	}

	fun ignoreZaxisForAccelmeter(): Boolean {
		return "SM-G900F".equals(Build.MODEL)
	}
}
