/*
 * Turns system, Bluetooth, headset, power and many device-specific hardware-key broadcasts into
 * push-to-talk presses and releases, SOS alerts, group changes, audio routing and presence updates
 * on the owning PTTService. Constructing the receiver registers it at once on the service, and
 * every broadcast then flows through onReceive, which picks one branch by action string. For
 * ordered broadcasts, onReceive aborts the broadcast afterwards unless that branch cleared its
 * flag. Group stepping goes from onChannelUp and onChannelDown through startGroup(function), which
 * wraps the index and hands it to startGroup(Int) to join, leave and activate groups. A separate
 * media session, created by initMediaSessionListener and released by onDestroy, maps media keys to
 * channel steps and push-to-talk.
 */
package com.wt.poclite.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.media.AudioManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.ParcelUuid
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.widget.Toast
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import fi.wt.media.PresenceStatus
import java.util.concurrent.TimeUnit
import roboguice.util.Ln

/**
 * The service is both the Context this receiver registers on and the target of nearly every
 * action. Registration happens in init, so each instance built is registered at once, and two
 * instances alive together would each handle every broadcast.
 */
@SuppressLint("UnspecifiedRegisterReceiverFlag")
class ForegroundBroadcastReceiver(private val service: PTTService) : BroadcastReceiver() {
    /**
     * Registers this one object under two filters: a broad one for system and hardware-key
     * actions, and a control filter limited by CONTROL_PERMISSION. It then seeds the location
     * setting.
     */
    init {
        val filter = IntentFilter().apply {
            // Each button action added here needs a matching branch in onReceive; otherwise it
            // only reaches the Unhandled log in the else branch, although it is still aborted when
            // ordered.
            listOf(
                Intent.ACTION_HEADSET_PLUG,
                Intent.ACTION_AIRPLANE_MODE_CHANGED,
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_USER_PRESENT,
                Intent.ACTION_BATTERY_LOW,
                Intent.ACTION_BATTERY_OKAY,
                "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET",
                Intent.ACTION_CONFIGURATION_CHANGED,
                "android.intent.action.ANSWER",
                // Bluetooth
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_FOUND,
                BluetoothDevice.ACTION_UUID,

                "android.bluetooth.headset.action.STATE_CHANGED",
                BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT,
                BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED,
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
                AudioManager.ACTION_AUDIO_BECOMING_NOISY,
                TelephonyManager.ACTION_PHONE_STATE_CHANGED,

                NfcAdapter.ACTION_NDEF_DISCOVERED,
                LocationManager.PROVIDERS_CHANGED_ACTION,

                "com.android.PTT_KEY_DOWN",
                "com.android.PTT_KEY_UP",
                "com.android.SOS_KEY_DOWN",
                "com.kodiak.intent.action.KEYCODE_SOS",
                "com.android.action.SOS",
                "com.android.action.sos",
                "android.intent.action.sos",
                "android.intent.action.PTT",
                "android.intent.action.PTT.down",
                "android.intent.action.PTT.up",

                "com.ecom.intent.action.PTT_BUTTON_DOWN",
                "com.ecom.intent.action.PTT_BUTTON_UP",
                "com.ecom.intent.action.SOS_BUTTON_DOWN",
                "com.ecom.intent.action.SOS_BUTTON_UP",
                "com.ecom.intent.action.MULTI_BUTTON_DOWN",
                "com.ecom.intent.action.MULTI_BUTTON_UP",

                "com.rugger.intent.action.PTT.CHANNEL.next",
                "com.rugger.intent.action.PTT.CHANNEL.prev",

                "com.chivin.action.MEDIA_PTT_DOWN",
                "com.chivin.action.MEDIA_PTT_UP",

                "com.ruggear.intent.action.PTT.CHANNEL",
                "com.ruggear.intent.action.PTT.CHANNEL.next",
                "com.ruggear.intent.action.PTT.CHANNEL.prev",
                "com.ruggear.intent.action.PTT.down",
                "com.ruggear.intent.action.PTT.up",

                "fi.wt.intent.action.PTT.down",
                "fi.wt.intent.action.PTT.up",

                "android.intent.action.EXT_PTT.down",
                "android.intent.action.EXT_PTT.up",
                "android.intent.action.EXT_P1.down",
                "android.intent.action.EXT_P2.down",
                "android.intent.action.EXT_P3.down",
                "com.dfl.knob", // comes with frequencyNum

                "cn.ruggear.customkey.MyAction",

                "android.intent.action.select_up_button.press",
                "android.intent.action.select_down_button.press",
                "android.intent.action.knob.left",
                "android.intent.action.knob.right",

                "android.intent.action.CHANNELDOWN.up",
                "android.intent.action.CHANNELDOWN.down",
                "android.intent.action.CHANNELUP.up",
                "android.intent.action.CHANNELDOWN",
                "android.intent.action.CHANNELUP",

                "android.intent.action.pttUp.down",
                "android.intent.action.pttDown.down",

                "com.android.action.KEYCODE_FORWARD_NEW",
                "com.android.action.KEYCODE_BACKWARD",
                "cn.ruggear.customkey.CUSTOMKEY_LONGPRESS",
                "com.ruggear.intent.action.SOS",

                "android.intent.action.SOS_BUTTON",

                "com.sonim.intent.action.SOS_KEY_DOWN",

                "android.intent.action.SOS.down",

                "com.android.extKey.one.down",

                "android.intent.action.button1Key",

                "com.dfl.s02.pttDown",
                "com.dfl.s02.pttup",
                "android.intent.action.BSOS.down",

                "com.android.action.ptt",
                "com.android.action.F8",

                "cn.ruggear.customkey.MyAction.m1",
                "android.intent.action.P1.down",
                "android.intent.action.chatsure.p1.down",
                "android.intent.action.P2.down",
                "android.intent.action.chatsure.p2.down",
                "android.intent.action.P3.down",
                "android.intent.action.chatsure.p3.down",
                "android.intent.action.P4.down",
                "android.intent.action.chatsure.p4.down",
                "android.intent.action.PTT_BUTTON_UP",

                "com.sonim.intent.action.PTT_KEY_UP",
                "com.dfl.f034.pttup",
                "key.dfl.f034.pttup",
                "com.dfl.a9.camup",

                "com.runbo.ptt.key.down",
                "com.runbo.ptt.key.up",

                "com.runbo.poc.key.down",
                "com.runbo.poc.key.up",

                "com.blackview.PTT_INTERCOM_ACTION",

                "android.intent.action.PTT_BUTTON_DOWN",
                "com.sonim.intent.action.PTT_KEY_DOWN",
                "com.dfl.f034.pttdown",
                "key.dfl.f034.pttdown",
                "com.dfl.a9.camdown",
                "com.kyocera.android.intent.action.PTT_BUTTON",
                "com.kodiak.intent.action.PTT_BUTTON",
                "com.kodiak.intent.action.ROTARY_KNOB",
                "android.intent.action.PTT_BUTTON",

                "com.meigsmart.meigkeyaccessibility.onkeyevent",

                "unipro.hotkey.p1.down",
                "unipro.hotkey.p2.down",
                "unipro.hotkey.p3.down",
                "unipro.hotkey.ptt.down",
                "unipro.hotkey.ptt.up",
                "unipro.hotkey.sos.down",
                "unipro.hotkey.help.down",
                "unipro.hotkey.channelup.up",
                "unipro.hotkey.channeldown.up",
                "unipro.hotkey.vb.down",
                "unipro.hotkey.vb.long",

                // car plugin
                "unipro.hotkey.acsw.down",
                "unipro.hotkey.acsw.up",

                "unipro.hotkey.headset.ptt.down",
                "unipro.hotkey.headset.ptt.up",

                "android.intent.action.FUN.down",
                "android.intent.action.FUN.up",
                "android.intent.action.FUN.longpress",
                "android.intent.action.sos.longpress",

                "com.android.extKey.voice.down",
                "com.android.extKey.voice.up",

                "com.samsung.android.knox.intent.action.PTT_PRESS",
                "com.samsung.android.knox.intent.action.PTT_RELEASE",
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED).forEach { addAction(it) }

            // For ordered broadcasts the priority of 500 puts this receiver ahead of
            // default-priority receivers (priority 0), so onReceive can abort a key broadcast
            // before they get it.
            setPriority(500)

            // An intent only matches a filter that lists every category the intent carries. The
            // vendor-specific headset event carries a company-id category, so without this line
            // ACTION_VENDOR_SPECIFIC_HEADSET_EVENT would never be delivered here.
            addCategory("android.bluetooth.headset.intent.category.companyid.85")
        }
        // The control API's commands come only from apps that hold its permission.
        val controlFilter = IntentFilter("fi.wt.ptt.control").apply { setPriority(500) }
        // The registerReceiver overloads that take a flags argument exist from API 26. Both paths
        // register the same two filters, with the permission on the control filter either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
            // The system delivers control broadcasts only from senders holding CONTROL_PERMISSION.
            // The null scheduler means onReceive runs on the main thread.
            service.registerReceiver(this, controlFilter, CONTROL_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            service.registerReceiver(this, filter)
            service.registerReceiver(this, controlFilter, CONTROL_PERMISSION, null)
        }

        // This is read once here because the PROVIDERS_CHANGED branch only updates the setting
        // when providers later change.
        PTTPrefs.AppSettings.locationEnabled.value = isGpsEnabled(service)
    }

    // Called from application thread
    override fun onReceive(context: Context, intent: Intent) {
        // Starts true, so every handled key is consumed when the broadcast is ordered. Only the
        // screen-on and car switch branches clear it. Any branch that returns early never reaches
        // the abort check at the end, and such broadcasts keep going to other receivers.
        var abortBroadcast = true // set to false for some intents which are not exclusive
        // An intent with no action cannot match any branch, so it is dropped before it is logged.
        val action = intent.action ?: return
        Ln.i("Got Event $action")
        // Kotlin's when takes the first matching branch. An action string placed in two branches
        // would only ever reach the first, so each vendor string belongs in exactly one list.
        when (action) {
            // all sorts of PTT presses and other external buttons
            "android.intent.action.CHANNELUP",
            "android.intent.action.select_up_button.press",
            "android.intent.action.CHANNELUP.up",
            "android.intent.action.pttUp.down",
            "android.intent.action.knob.right",
            "com.android.action.KEYCODE_FORWARD_NEW",
            "unipro.hotkey.channelup.up",
            "com.ruggear.intent.action.PTT.CHANNEL.next",
            "com.rugger.intent.action.PTT.CHANNEL.next"
            ->
                onChannelUp()

            "android.intent.action.CHANNELDOWN",
            "android.intent.action.pttDown.down",
            "com.ruggear.intent.action.PTT.CHANNEL.prev",
            "com.android.action.KEYCODE_BACKWARD",
            "unipro.hotkey.channeldown.up",
            "android.intent.action.knob.left"
            ,
            "com.rugger.intent.action.PTT.CHANNEL.prev",
            "android.intent.action.select_down_button.press",
            "android.intent.action.CHANNELDOWN.up" ->
                onChannelDown()

            "android.intent.action.EXT_PTT.up",
            "android.intent.action.PTT_BUTTON_UP",
            "com.sonim.intent.action.PTT_KEY_UP",
            "unipro.hotkey.headset.ptt.up",
            "com.dfl.f034.pttup",
            "com.dfl.a9.camup",
            "key.dfl.f034.pttup",
            "com.ruggear.intent.action.PTT.up",
            "com.android.PTT_KEY_UP",
            "com.chivin.action.MEDIA_PTT_UP",
            "com.dfl.s02.pttup",
            "com.ecom.intent.action.PTT_BUTTON_UP",
            "com.runbo.ptt.key.up",
            "fi.wt.intent.action.PTT.up",
            "com.samsung.android.knox.intent.action.PTT_RELEASE",
            "android.intent.action.PTT.up",
            "com.runbo.poc.key.up"
            -> {
                // Releases come as separate broadcasts from presses, and no extras are read here.
                // Matching a release to its press is left to the service.
                service.onExternalPTTButtonUp()
            }

            "com.android.PTT_KEY_DOWN",
            "com.runbo.ptt.key.down",
            "com.runbo.poc.key.down",
            "com.samsung.android.knox.intent.action.PTT_PRESS",
            "key.dfl.f034.pttdown",
            "android.intent.action.PTT.down",
            "com.dfl.a9.camdown",
            "com.dfl.s02.pttDown",
            "com.sonim.intent.action.PTT_KEY_DOWN",
            "com.dfl.f034.pttdown",
            "com.ecom.intent.action.PTT_BUTTON_DOWN",
            "unipro.hotkey.headset.ptt.down",
            "android.intent.action.EXT_PTT.down",
            "android.intent.action.PTT_BUTTON_DOWN",
            "com.chivin.action.MEDIA_PTT_DOWN",
            "com.ruggear.intent.action.PTT.down",
            "fi.wt.intent.action.PTT.down" -> {
                service.onExternalPTTButtonDown()
            }

            "unipro.hotkey.ptt.down" -> {
                // While DeviceCompat reports this condition, the side key's down is dropped. The
                // return also skips the abort, so other receivers still get the broadcast.
                if (DeviceCompat.disablePTTButtonWhenHeadsetPluggedIn()) {
                    Ln.i("Side PTT disabled on ${Build.MODEL} when headset plugged in")
                    return
                }
                service.onExternalPTTButtonDown()
            }

            "unipro.hotkey.ptt.up" -> {
                // This checks the same condition as the down branch. A press and its release are
                // both dropped or both forwarded, unless the condition changes between them.
                if (DeviceCompat.disablePTTButtonWhenHeadsetPluggedIn()) {
                    return
                }
                service.onExternalPTTButtonUp()
            }

            "cn.ruggear.customkey.MyAction",
            "cn.ruggear.customkey.MyAction.m1" -> {
                // The key comes in the standard EXTRA_KEY_EVENT parcelable. A missing event
                // returns with nothing done. An auto-repeat (repeatCount above 0 while the key is
                // held) also returns, so holding the key gives one down and one up.
                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                Ln.i("KeyEvent: $event")
                if (event == null) return
                if (event.repeatCount > 0) {
                    Ln.i("ignoring repeated key press"); return
                }
                if (event.action == KeyEvent.ACTION_DOWN) {
                    service.onExternalPTTButtonDown()
                } else if (event.action == KeyEvent.ACTION_UP) {
                    service.onExternalPTTButtonUp()
                }
            }

            "com.kyocera.android.intent.action.PTT_BUTTON",
            "com.kodiak.intent.action.PTT_BUTTON",
            "android.intent.action.PTT_BUTTON" -> {
                // Handled the same way as the branch above. Key actions other than ACTION_DOWN and
                // ACTION_UP are ignored, but they still fall through to the abort at the end.
                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                Ln.i("KeyEvent: $event")
                if (event == null) return
                if (event.repeatCount > 0) {
                    Ln.i("ignoring repeated key press"); return
                }
                if (event.action == KeyEvent.ACTION_DOWN) {
                    service.onExternalPTTButtonDown()
                } else if (event.action == KeyEvent.ACTION_UP) {
                    service.onExternalPTTButtonUp()
                }
            }

            "com.kodiak.intent.action.KEYCODE_SOS" -> {
                // The extra keys are logged first, so the log shows what the device actually
                // sends. The same KeyEvent extra as in the PTT branches is then read.
                Ln.w("SOS key event ${intent.extras?.keySet()?.toList()}")
                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                Ln.i("KeyEvent: $event")
                if (event == null) return
                if (event.repeatCount > 0) {
                    Ln.i("ignoring repeated key press"); return
                }
                // DeviceCompat decides from the key code whether this SOS key acts as
                // push-to-talk. If it does, both down and up are forwarded and the SOS path is
                // never reached.
                if (DeviceCompat.isSosAsPTTKey(event.keyCode)) {
                    Ln.i("SOS key as PTT")
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        service.onExternalPTTButtonDown()
                    } else if (event.action == KeyEvent.ACTION_UP) {
                        service.onExternalPTTButtonUp()
                    }
                    return
                }
                // Only the down raises SOS, so one physical press gives one alert rather than two.
                if (event.action != KeyEvent.ACTION_DOWN) return
                service.onSosButtonPressed()
            }

            // sos
            "android.intent.action.SOS.down",
            "android.intent.action.button1Key",
            "android.intent.action.sos",
            "android.intent.action.SOS_BUTTON",
            "com.android.SOS_KEY_DOWN",
            "com.android.action.sos",
            "com.android.action.SOS",
            "com.android.extKey.one.down",
            "com.ruggear.intent.action.SOS",
            "com.ecom.intent.action.SOS_BUTTON_DOWN",
            "com.sonim.intent.action.SOS_KEY_DOWN",
            "android.intent.action.EXT_P3.down",
            "android.intent.action.BSOS.down",
            "unipro.hotkey.sos.down",
            "unipro.hotkey.help.down"
            -> {
                Ln.w("SOS event ${intent.extras?.keySet()?.toList()}")
                // On the single model checked here, an SOS within 10000 ms of the last accepted
                // one is dropped. The timer field starts at 0, so the first press always passes.
                // Example: a press accepted at t=0, then repeats at 3000 and 9999 ms are dropped,
                // and one at 10000 ms is accepted and becomes the new reference.
                if (Build.MODEL == "RG910") {
                    // RG910 repeats this intent while the key is held down
                    val now = System.currentTimeMillis()
                    if (now - rg910Timer < 10000) {
                        Ln.d("Throttling RG910 SOS buttom spam")
                        return
                    }
                    rg910Timer = now
                }
                service.onSosButtonPressed()
            }

            "unipro.hotkey.vb.down",
            "unipro.hotkey.vb.long" ->
                PTTListeners.onBroadcastKey(action)

            "unipro.hotkey.p1.down",
            "android.intent.action.chatsure.p1.down",
            "android.intent.action.P1.down",
            "android.intent.action.chatsure.p2.down",
            "android.intent.action.P2.down",
            "unipro.hotkey.p2.down",
            "android.intent.action.chatsure.p3.down",
            "android.intent.action.P3.down",
            "unipro.hotkey.p3.down",
            "android.intent.action.chatsure.p4.down",
            "android.intent.action.P4.down",
            "android.intent.action.EXT_P1.down" ->
                onGroupSelectionButtonDown(action)

            "com.dfl.knob" -> {
                // A missing frequencyNum reads as 0. Each knob position becomes its own key
                // string, the action with ".<num>" appended; position 3 gives the action plus
                // ".3". That string can be bound to a group or user through
                // onGroupSelectionButtonDown.
                val num = intent.getIntExtra("frequencyNum", 0)
                Ln.i("Knob event com.dfl.knob.$num")
                onGroupSelectionButtonDown("com.dfl.knob.$num")
            }

            "com.ruggear.intent.action.PTT.CHANNEL" -> {
                // Only logged; no channel change happens. The id extra is printed both as an int
                // (-100 when absent or not an int) and as a string.
                Ln.i("Channel event ${intent.extras?.keySet()?.toList()}")
                Ln.i("Channel event parsed ${intent.getIntExtra("id", -100)} ${intent.getStringExtra("id")}")
            }

            "android.intent.action.CHANNELDOWN.down" ->
                if (Build.MODEL == "E120")
                    // On the single model checked, this press steps to the next group. On other
                    // models the branch returns with nothing done and without the abort.
                    onChannelUp()
                else {
                    Ln.i("Ignoring CHANNELDOWN.down on ${Build.MODEL}, it probably sends a CHANNELDOWN.up")
                    return
                }

            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                // A missing state extra reads as -1, which lands in the else branch and is only
                // logged.
                val state: Int = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                when (state) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                        // The service's shared SCO flag is set first. The speakerphone is turned
                        // off only when the bluetoothSpeakerphone preference is off, and SCO is
                        // started only when the bluetoothSCO preference is on.
                        PTTService.setBluetoothSCOAttached(true)

                        if (!PTTPrefs.PREF_bluetoothSpeakerphone.value) {
                            service.setSpeakerPhone(false)
                        }

                        if (PTTPrefs.PREF_bluetoothSCO.value) {
                            service.startSCO(false)
                        }
                    }

                    // Disconnect and error lead to the same steps: SCO is stopped and audio falls
                    // back to the speakerphone.
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                        Ln.d("BTDEBUG State: SCO_AUDIO_STATE_DISCONNECTED, turning on speakerphone")
                        service.stopSCO()
                        service.setSpeakerPhone(true)
                    }

                    AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                        Ln.d("BTDEBUG State: SCO_AUDIO_CONNECTING")
                    }

                    AudioManager.SCO_AUDIO_STATE_ERROR -> {
                        Ln.e("BTDEBUG State: SCO_AUDIO_STATE_ERROR, stopping SCO and turning on speakerphone")
                        service.stopSCO()
                        service.setSpeakerPhone(true)
                        Ln.i("BTDEBUG Ignoring State: %d", state)
                    }

                    else -> {
                        Ln.i("BTDEBUG Ignoring State: $state")
                    }
                }
            }

            Intent.ACTION_HEADSET_PLUG -> {
                // The state extra is 1 for plugged in and 0 for unplugged. A missing extra reads
                // as 0, so it is handled as an unplug and turns the speakerphone on.
                val state = intent.getIntExtra("state", 0)
                Ln.i("ACTION: HEADSET PLUGGED state=$state name=${
                    intent.getStringExtra(
                        "name"
                    )
                } mic=${intent.getIntExtra("microphone", 0)}")
                if (state == 1) {
                    Ln.d("Plugged in, turning off speakerphone")
                    PTTService.setExternalSpeakerPlugged(true)
                    service.setSpeakerPhone(false)
                } else {
                    Ln.d("Plugged out, turning on speakerphone")
                    PTTService.setExternalSpeakerPlugged(false)
                    service.setSpeakerPhone(true)
                }
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // Only fully ON and fully OFF act here. The turning-on and turning-off states and
                // a missing extra (-1) are only logged. When bleScanner is null, the safe calls do
                // nothing.
                val state2 = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                Ln.d("BTDEBUG state changed $state2")
                when (state2) {
                    BluetoothAdapter.STATE_ON -> {
                        service.bleScanner?.startScan()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        service.bleScanner?.resetValues()
                    }
                }
            }

            Intent.ACTION_SCREEN_ON -> {
                // Screen-on may be wanted by other receivers too, so it is never aborted. The BLE
                // scan starts only when the bleScanOnScreenOn preference is set.
                if (PTTPrefs.bleScanOnScreenOn) {
                    service.bleScanner?.startScan()
                }
                abortBroadcast = false
            }

            BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED -> {
                // When the device extra is missing, the branch returns before BTHeadsetModel is
                // touched.
                val bluetoothDevice: BluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return

                val state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)
                // Audio-connected stores the device and starts SCO with the default argument. Any
                // other state, including a missing one (-1), clears the stored device.
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Ln.i("BTDEBUG STATE: STATE_AUDIO_CONNECTED for device ${bluetoothDevice.name}")
                    BTHeadsetModel.device = bluetoothDevice
                    service.startSCO()
                } else {
                    Ln.i("BTDEBUG STATE: $state device ${bluetoothDevice.name}")
                    BTHeadsetModel.device = null
                }
            }

            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)
                // A missing state is logged and the branch returns. The previous state is used
                // only in the log lines below.
                if (state == -1) {
                    Ln.e("BTDEBUG No state")
                    return
                }

                val prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1)
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return

                when (state) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Ln.i("BTDEBUG State Changed $prevState -> $state (CONNECTED) for Device ${device.name}")
                        // Only CONNECTED acts, by starting SCO. Every other state only logs the
                        // transition.
                        service.startSCO(false)
                    }

                    BluetoothProfile.STATE_CONNECTING -> {
                        Ln.i("BTDEBUG State Changed $prevState -> $state (CONNECTING) for Device ${device.name}")
                    }

                    BluetoothProfile.STATE_DISCONNECTING -> {
                        Ln.i("BTDEBUG State Changed $prevState -> $state (DISCONNECTING) for Device ${device.name}")
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Ln.i("BTDEBUG State Changed $prevState -> $state (DISCONNECTED) for Device ${device.name}")
                    }

                    else -> {
                        Ln.i("BTDEBUG State Changed $prevState -> $state for Device ${device.name}")
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device: BluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return

                Ln.i("BTDEBUG connected ${device.name}")
                // Devices whose name BLEScanner recognises get a PTT connection from the scanner.
                // When bleScanner is null, nothing happens.
                if (BLEScanner.isKnownDevice(device.name)) {
                    service.bleScanner?.connectPTT(device)
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device: BluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return

                Ln.i("BTDEBUG disconnected ${device.name}")
            }

            BluetoothDevice.ACTION_FOUND -> {
                // Reading the device extra or its bondState can throw a RuntimeException, for
                // example a SecurityException when a Bluetooth permission is missing. The catch
                // logs it, so the failure ends this branch only.
                try {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        ?: run {
                            Ln.e("Null device"); return
                        }
                    // An unbonded device found during discovery triggers an SCO start. Devices
                    // that are already bonded are only logged.
                    if (device.bondState != BluetoothDevice.BOND_BONDED) {
                        service.startSCO(false)
                    } else {
                        Ln.d("Ignoring FOUND from already bonded device %s", device.name)
                    }
                } catch (e: RuntimeException) {
                    Ln.e(e, "Could not get BluetoothDevice.EXTRA_DEVICE or bonded state")
                }
            }

            BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT -> {
                // Arguments are a command name followed by an integer value
                val args = intent.extras?.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS) as? Array<Any?>
                Ln.d("BTDEBUG args: ${args?.contentToString()}")
                // The args need at least a command and a value. Anything shorter returns, which
                // also skips the abort.
                if (args == null || args.size < 2) return
                try {
                    // A wrong type makes these casts throw ClassCastException, which the catch
                    // below logs. Examples: ["TALK", 1] presses PTT and ["TALK", 0] releases it.
                    // ["CHAN", 0] steps down and any other CHAN value steps up. ["SOS", 1] raises
                    // SOS. Unknown commands and values do nothing.
                    val command = args[0] as String
                    val value = args[1] as Int
                    when (command) {
                        "TALK" ->
                            when (value) {
                                1 -> service.onExternalPTTButtonDown()
                                0 -> service.onExternalPTTButtonUp()
                            }

                        "CHAN" ->
                            when (value) {
                                0 -> onChannelDown()
                                else -> onChannelUp()
                            }

                        "SOS" ->
                            when (value) {
                                1 -> service.onSosButtonPressed()
                            }
                    }
                } catch (e: ClassCastException) {
                    Ln.e(e, "Could not parse vendor arguments")
                }
            }

            "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET" -> {
                // Logs the installer's result state (-100 when absent) and package name, then
                // schedules RestartAppWorker.
                Ln.i("ETERA install response: ${
                    intent.getIntExtra(
                        "com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE",
                        -100
                    )
                } ${intent.getStringExtra("com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_PACKAGE_NAME")}")
                // WorkManager keeps the request, so it still runs about 2 seconds later even if
                // this process ends before then.
                val work = OneTimeWorkRequest.Builder(RestartAppWorker::class.java)
                    .setInitialDelay(2, TimeUnit.SECONDS)
                    .build()
                WorkManager
                    .getInstance(context)
                    .enqueue(work)
            }

            BluetoothDevice.ACTION_UUID -> {
                val device: BluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return

                // Only logs what the device reports. Each element is cast to ParcelUuid, and an
                // element of another type is logged and skipped without stopping the loop.
                val uuids =
                    intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID) ?: run {
                        Ln.e(" UUIDs not found"); return
                    }
                for (uuid in uuids) {
                    try {
                        val u = uuid as ParcelUuid
                        Ln.i(" UUID: ${u.uuid} device: ${device.name}")
                    } catch (e: ClassCastException) {
                        Ln.e(" Not an uuid")
                    }
                }
            }

            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                // Recomputed on every provider change. The setting is written only when the value
                // differs, so an unchanged state causes no write.
                val enabled = isGpsEnabled(context)
                Ln.i("Location PROVIDERS_CHANGED $enabled")
                if (PTTPrefs.AppSettings.locationEnabled.value != enabled) {
                    PTTPrefs.AppSettings.locationEnabled.value = enabled
                }
            }

            // Power state goes to ManagedTakeoverHandler as true when power is connected and false
            // when it is disconnected.
            Intent.ACTION_POWER_CONNECTED ->
                ManagedTakeoverHandler.powerTrigger(true)

            Intent.ACTION_POWER_DISCONNECTED ->
                ManagedTakeoverHandler.powerTrigger(false)

            "android.intent.action.EXT_P2.down" -> {
                // Registered but only logged. When the broadcast is ordered it is still aborted,
                // since this branch does not return.
                Ln.i("Ignoring EXT_P2 broadcast")
            }

            "com.kodiak.intent.action.ROTARY_KNOB" -> {
                Ln.i("Knob event ${intent.extras?.keySet()?.toList()}")
                // Extras are read under these literal keys. A missing position reads as -100 and
                // appears only in the log. Only the presence of the clockwise key matters: present
                // steps down, absent steps up.
                val pos = intent.getIntExtra("Intent.EXTRA_KNOB_POSITION", -100)
                val id = intent.getStringExtra("Intent.EXTRA_KNOB_ID")
                val clockwise = intent.extras?.containsKey("KeyEvent.ACTION_ROTATE_CLOCKWISE") == true
                Ln.i("Knob event parsed id: $id pos: $pos clockwise: $clockwise")
                if (clockwise) {
                    onChannelDown()
                } else {
                    onChannelUp()
                }
            }

            "com.meigsmart.meigkeyaccessibility.onkeyevent" -> {
                // This local action shadows the outer action string. Action 0 is a press and 1 a
                // release. Keycode 132 raises SOS on press only, while 141 and 142 press and
                // release push-to-talk. Other keycodes and a missing keycode (-1) do nothing.
                val action = intent.getIntExtra("action", -1)
                val keycode = intent.getIntExtra("keycode", -1)
                Ln.i("meig action $action keycode $keycode")
                when (keycode) {
                    132 -> if (action == 0) service.onSosButtonPressed()
                    141, 142 ->
                        when (action) {
                            0 -> service.onExternalPTTButtonDown()
                            1 -> service.onExternalPTTButtonUp()
                        }
                }
            }

            "com.android.action.ptt" -> {
                Ln.d("ptt event ${intent.extras} ${intent.extras?.keySet()?.toList()}")
                // ptt_action 0 presses and 1 releases. A missing extra reads as -1 and does
                // nothing.
                val actionVal = intent.getIntExtra("ptt_action", -1)
                Ln.d("actionVal $actionVal")
                when (actionVal) {
                    0 -> service.onExternalPTTButtonDown() //PTT on
                    1 -> service.onExternalPTTButtonUp() //PTT off
                }
            }

            "com.android.action.F8" -> {
                // Only logged. The keyevent_action extra is printed, -1 when absent.
                Ln.d("F8 event ${intent.extras} ${intent.extras?.keySet()?.toList()}")
                Ln.d("actionVal " + intent.getIntExtra("keyevent_action", -1))
            }

            "android.intent.action.PTT" -> {
                // Keycode 1 presses and 3 releases. A missing extra reads as 0 and does nothing,
                // like any other value.
                val keycode = intent.getIntExtra("keycode", 0)
                Ln.i("R60/MT100 keycode $keycode")
                when (keycode) {
                    1 -> service.onExternalPTTButtonDown()
                    3 -> service.onExternalPTTButtonUp()
                }
            }

            "com.blackview.PTT_INTERCOM_ACTION" -> {
                // Only code 131 is handled. Within it only action 1 acts, by releasing
                // push-to-talk; action 0 is only logged.
                val code = intent.getIntExtra("code", -1)
                val action = intent.getIntExtra("action", -1)
                if (code == 131) {
                    when (action) {
                        0 -> Ln.i("Blackview long press down")
                        1 -> {
                            Ln.i("Blackview long press up")
                            service.onExternalPTTButtonUp()
                        }

                        else -> Ln.e("Unknown blackview action $action")
                    }
                } else {
                    Ln.e("Unknown blackview code $code $action")
                }
            }

            "unipro.hotkey.acsw.down" -> {
                // Car switch down: when each preference is set, asks the device to sleep its
                // screen and sets presence to Busy. The flag is cleared so other receivers still
                // get the key.
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_carSwitchScreenToggle)) {
                    service.sendBroadcast(Intent("unipro.screen.sleep"))
                }
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_carSwitchStatusToggle)) {
                    PTTPrefs.setStatus(service, PresenceStatus.Busy)
                }
                abortBroadcast = false
            }

            "unipro.hotkey.acsw.up" -> {
                // Car switch up undoes the down branch in reverse order: presence back to Online,
                // then screen wakeup, each behind the same preference as before.
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_carSwitchStatusToggle)) {
                    PTTPrefs.setStatus(service, PresenceStatus.Online)
                }
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_carSwitchScreenToggle)) {
                    service.sendBroadcast(Intent("unipro.screen.wakeup"))
                }
                abortBroadcast = false
            }

            "fi.wt.ptt.control" -> {
                // Without a command string the branch returns at once. The get_ commands write
                // into the result extras, which reach the sender only when it sent an ordered
                // broadcast with a final receiver. The args are optional and checked per command.
                val command = intent.getStringExtra("command") ?: return
                val args = intent.getStringArrayExtra("args")
                val logMsg = args?.contentToString()
                Ln.d("PTTCONTROL received command $command $logMsg")

                when (command) {
                    "get_groups" ->
                        getResultExtras(true).let {
                            // groupids and groupnames are both mapped in order from
                            // myGroupListExcludingListenOnly, so entries at the same index
                            // describe the same group.
                            it.putStringArray(
                                "groupids",
                                ContactList.myGroupListExcludingListenOnly.map { pttGroup -> pttGroup.id }
                                    .toTypedArray()
                            )
                            it.putStringArray(
                                "groupnames",
                                ContactList.myGroupListExcludingListenOnly.map { pttGroup -> pttGroup.displayName }
                                    .toTypedArray()
                            )
                        }

                    "next_group" -> onChannelUp()
                    "prev_group" -> onChannelDown()
                    "get_version" -> getResultExtras(true).putString("version", "5.16.2")
                    "get_status" -> getResultExtras(true).putString(
                        "status",
                        PTTPrefs.presenceStatus.value.text
                    )

                    "ptt.down" -> service.onExternalPTTButtonDown()
                    "ptt.up" -> service.onExternalPTTButtonUp()
                    "start_group" -> {
                        // args[0] is the group id. An unknown id logs the known ids and returns.
                        if (args == null || args.isEmpty()) {
                            Ln.e("PTTCONTROL too few arguments"); return
                        }
                        val group = ContactList.getGroup(args.first())
                        if (group == null) {
                            Ln.e("PTTCONTROL no group ${args.first()} among ${ContactList.groups.map { it.id }}")
                            return
                        }
                        Ln.d("PTTCONTROL starting group $group")
                        // In one-group-at-a-time mode the basic group model selects the group by
                        // id. Otherwise the group screen is opened from the service context.
                        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
                            service.basicGroupModel!!.selectGroup(group.id)
                            return
                        } else {
                            service.startActivity(group.getGroupIntentOutsideActivity(service))
                        }
                    }

                    "send_group_message" -> {
                        // Needs a group id and the message text. For example, ["g1", "hello"]
                        // sends "hello" to group g1. Any further elements are ignored.
                        if (args == null || args.isEmpty() || args.size < 2) {
                            Ln.e("PTTCONTROL too few arguments"); return
                        }
                        val group = ContactList.getGroup(args.first())
                        if (group == null) {
                            Ln.e("PTTCONTROL no group ${args.first()} among ${ContactList.groups.map { it.id }}")
                            return
                        }
                        service.sendGroupMessage(group.id, args[1])
                    }

                    "set_status" -> {
                        if (args == null || args.isEmpty()) {
                            Ln.e("PTTCONTROL too few arguments"); return
                        }
                        // PresenceStatus.newStatus builds the status from the first argument;
                        // later arguments are ignored.
                        PTTPrefs.setStatus(service, PresenceStatus.newStatus(args.first()))
                    }

                    "get_user" -> getResultExtras(true).let {
                        // Returns the stored user, auth domain and nickname as three result
                        // extras.
                        it.putString("username", PTTPrefs.getString(PTTPrefs.PREF_user))
                        it.putString("domain", PTTPrefs.authDomain)
                        it.putString("nickname", PTTPrefs.AppSettings.nickname)
                    }

                    "reboot" -> service.sendBroadcast(Intent("unipro.power.reboot"))
                    "switch_target" -> PTTListeners.onBroadcastKey("unipro.hotkey.vb.down")
                    "quit" -> service.doQuit()
                    "get_current_group" ->
                        getResultExtras(true).let {
                            // With no current group, empty strings are returned for id and name,
                            // so the sender always finds both keys.
                            val group = service.currentGroup
                            it.putString("id", group?.id ?: "")
                            it.putString("name", group?.displayName ?: "")
                        }

                    "mock_location" -> {
                        // Needs exactly two arguments that parse as doubles other than NaN, passed
                        // to the service as t[0] then t[1]. For example, ["60.1", "24.9"] is sent.
                        // ["60.1", "x"] keeps only one value and shows the bad location toast.
                        if (args == null || args.size != 2) {
                            PTTListeners.showToast("Bad location: ${args?.contentToString()}")
                            return
                        }
                        val t = args.mapNotNull { it.toDoubleOrNull() }.filterNot { it.isNaN() }
                        if (t.size != 2) {
                            PTTListeners.showToast("Bad location: ${args.contentToString()}")
                            return
                        } else {
                            service.locationer.sendMockLocation(t[0], t[1])
                        }
                    }

                    "clear_cache" -> {
                        // Deletes the service's cache directory together with everything in it.
                        service.cacheDir.deleteRecursively()
                    }
                }
            }

            else ->
                Ln.i("Unhandled event $action")
        }

        // The isOrderedBroadcast check limits the abort to ordered broadcasts. Receivers
        // registered below priority 500 then never get this broadcast.
        if (isOrderedBroadcast && abortBroadcast) {
            Ln.i("Aborting broadcast so no other app can process it")
            abortBroadcast()
        }
    }

    /**
     * Steps relative to the current group: function maps its index to a new one, and the result
     * wraps at both ends. With 4 groups and the current at index 3, onChannelUp gives 4, which
     * wraps to 0. At index 0, onChannelDown gives -1, which wraps to 3.
     */
    private fun startGroup(function: (Int) -> Int) {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
            service.basicGroupModel!!.selectGroupRelativeToCurrentGroup(function)
            return
        }
        if (!canStartGroup()) {
            return
        }

        // Single scan steps through every joinable group; other modes step only through joined
        // groups. startGroup(Int) picks its list the same way per mode, so the index refers to the
        // same list there.
        val groups = if (PTTPrefs.groupScan == PTTPrefs.ScanState.SINGLE)
            ContactList.myGroupListExcludingListenOnly // List of all groups user is allowed to join
        else
            ContactList.joinedGroups  // List of all currently active ie. "pinned" groups
        // Returning on an empty list also keeps the wrap below from ever starting index -1.
        if (groups.isEmpty()) {
            Ln.d("No groups")
            return
        }
        val g = service.currentGroup
        // With no active group, or one missing from the list (checked below), index 0 is started.
        val groupIndex = if (g == null) {
            Ln.d("No active group, choose first")
            startGroup(0)
            return
        } else {
            groups.indexOfFirst { it.id == g.id }
        }
        if (groupIndex == -1) {
            Ln.e("XXX Active group ${g.id} not found in groups??")
            startGroup(0)
            return
        }

        val newIndex = function(groupIndex)
        Ln.d("Found active group ${g.id} index $groupIndex")

        if (newIndex < 0) {
            Ln.d("Group index modified to $newIndex, wrapping to last group")
            startGroup(groups.size.minus(1))
        } else if (newIndex >= groups.size) {
            Ln.d("Group index modified to $newIndex, wrapping to first group")
            startGroup(0)
        } else {
            Ln.d("Group index modified to $newIndex")
            startGroup(newIndex)
        }
    }

    /**
     * Activates the group at groupIndex in the list chosen for the current mode. An index past the
     * end of that list returns with nothing changed.
     */
    private fun startGroup(groupIndex: Int) {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
            service.basicGroupModel!!.selectGroup(groupIndex)
            return
        }
        Ln.d("Making group $groupIndex active")
        // Single scan mode keeps one non-emergency group joined. Talking is paused, the active
        // group is cleared, the choice is saved, and every other joined non-emergency group is
        // left before the target is handled.
        if (PTTPrefs.groupScan == PTTPrefs.ScanState.SINGLE) {
            Ln.d("Single scan mode, switching to another group")
            val groupsNotEmergency = ContactList.myGroupListExcludingListenOnly
            val newGoodGroup = groupsNotEmergency.getOrNull(groupIndex) ?: return
            val groupId = newGoodGroup.id

            service.pauseTalking()
            service.setActiveGroup(null)

            PTTPrefs.setLatestActiveGroup(newGoodGroup.id)

            ContactList.joinedNonEmergencyGroups.filter { it.id != groupId }.forEach {
                Ln.d("Leaving group ${it.id}")
                service.leaveGroup(it.id)
            }

            // A group that is already joined is made active and announced at once. Otherwise only
            // the join is requested, and this method does not activate it.
            if (newGoodGroup.isJoined) {
                Ln.d("Group $groupId already joined")
                service.setActiveGroup(newGoodGroup)
                service.speakGroupName(newGoodGroup)
            } else {
                Ln.d("Joining group $groupId")
                service.joinGroup(groupId)
            }
            service.startActivity(
                newGoodGroup.getGroupIntentOutsideActivity(
                    service
                )
            )
        } else {
            // In pinned mode no group is joined or left. The already joined group is announced,
            // made active and shown.
            val newGoodGroup = ContactList.joinedGroups.getOrNull(groupIndex) ?: return
            service.speakGroupName(newGoodGroup)
            service.setActiveGroup(newGoodGroup)
            service.startActivity(
                newGoodGroup.getGroupIntentOutsideActivity(
                    service
                )
            )
        }
    }

    /**
     * Resolves a programmable key in order: listeners first, then a group whose broadcastIntents
     * contain the action, then the unavailable toggle key, then a group bound in preferences, then
     * a bound user. If a listener takes the key while a group also lists it, the
     * keyAlreadyAssignedByAdmin toast is shown and the group is not started.
     */
    private fun onGroupSelectionButtonDown(action: String) {
        val group = ContactList.groups.firstOrNull { group -> group.broadcastIntents?.any { it == action } == true }
        if (PTTListeners.onGroupSelectionButtonDown(action)) {
            if (group != null) {
                Toast.makeText(service, R.string.keyAlreadyAssignedByAdmin, Toast.LENGTH_SHORT).show()
            }
        } else if (group != null) {
            Ln.d("Starting group ${group.id} with intent $action")
            service.startGroup(group.id)
        } else if (PTTPrefs.unavailableKey == action) {
            Ln.d("Unavailable toggle from background")
            PTTPrefs.toggleUnavailable(service)
        } else {
            // A bound group wins over a bound user. When neither is bound, the key does nothing.
            PTTPrefs.getBoundGroup(action)?.let { id ->
                Ln.d("Starting group $id")
                service.startGroup(id)
            } ?: PTTPrefs.getBoundUser(action)?.let { uid ->
                Ln.d("Starting user $uid")
                service.oneToOneModel.openOneToOneWindowByUs(uid)
            }
        }
    }

    /**
     * Moves one list position back; wrapping below zero is done in startGroup(function).
     */
    private fun onChannelDown() {
        startGroup { return@startGroup it - 1 }
    }

    /**
     * Moves one list position forward; wrapping past the end is done in startGroup(function).
     */
    private fun onChannelUp() {
        startGroup { return@startGroup it + 1 }
    }

    /**
     * Time in ms of the last accepted throttled SOS press. Starting at 0 lets the first press
     * through.
     */
    private var rg910Timer = 0L
    /**
     * Owned by this receiver. initMediaSessionListener creates it and releases any earlier one,
     * and onDestroy releases it.
     */
    private var mediaSession: MediaSessionCompat? = null

    /**
     * Nulling the field after release makes a second call, or a later re-init, skip the release of
     * a session that is already gone.
     */
    fun onDestroy() {
        mediaSession?.release()
        mediaSession = null
    }

    fun initMediaSessionListener(applicationContext: Context) {
        // The previous session is released first, so each receiver has at most one live session.
        mediaSession?.release()
        val ms = MediaSessionCompat(applicationContext, "com.wt.poclite.ui.MediaSession")
        ms.setCallback(object : MediaSessionCompat.Callback() {
            // Event time of the last accepted next or previous press. Both keys share it, so a
            // next followed by a previous within 1000 ms acts only once.
            private var prevnextDownTime = 0L

            // Time of the last play/pause down press, used to ignore an up press that follows too soon
            private var pauseDownTime = 0L

            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                Ln.d("MBDEBUG Got media button event $mediaButtonIntent " + mediaButtonIntent.extras)
                // With no KeyEvent, returning false leaves the intent to the default
                // MediaSessionCompat handling.
                val event = mediaButtonIntent.extras?.get(Intent.EXTRA_KEY_EVENT) as? KeyEvent
                when (event) {
                    null -> {
                        return false // continue processing Intent
                    }

                    else -> {
                        Ln.i("MBDEBUG Media button key event $event")
                        // Auto-repeats while a key is held are passed on without being handled.
                        if (event.repeatCount > 0) {
                            return false
                        }

                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                // When DeviceCompat does not map these keys to channels, returning
                                // false leaves them to the default handling. Up events are
                                // consumed without acting.
                                if (DeviceCompat.mediaChangeKeyAsChannelChange) {
                                    if (event.action == KeyEvent.ACTION_DOWN) {
                                        val delta = event.eventTime - prevnextDownTime
                                        // Example: a down at eventTime 5000 after one at 4500
                                        // gives a delta of 500 and is dropped. One at 5600 gives
                                        // 1100, steps up and becomes the new reference.
                                        if (delta >= 1000) {
                                            prevnextDownTime = event.eventTime
                                            onChannelUp()
                                        } else {
                                            Ln.d("MBDEBUG channel change too soon, ${delta}ms since last")
                                        }
                                    }
                                } else {
                                    return false
                                }
                            }

                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                if (DeviceCompat.mediaChangeKeyAsChannelChange) {
                                    if (event.action == KeyEvent.ACTION_DOWN) {
                                        val delta = event.eventTime - prevnextDownTime
                                        if (delta >= 1000) {
                                            prevnextDownTime = event.eventTime
                                            onChannelDown()
                                        } else {
                                            Ln.d("MBDEBUG channel change too soon, ${delta}ms since last")
                                        }
                                    }
                                } else {
                                    return false
                                }
                            }

                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                when (event.action) {
                                    KeyEvent.ACTION_DOWN -> {
                                        // Play/pause works as a push-to-talk key. A down while
                                        // already speaking is consumed, and pauseDownTime is not
                                        // updated.
                                        if (PTTService.isMeSpeaking()) {
                                            Ln.d("MBDEBUG Already speaking, ignoring down press"); return true
                                        }
                                        pauseDownTime = event.eventTime
                                        service.onExternalPTTButtonDown()
                                    }

                                    KeyEvent.ACTION_UP -> {
                                        if (!PTTService.isMeSpeaking()) {
                                            Ln.d("MBDEBUG Not speaking, ignoring up"); return true
                                        }
                                        // An up less than 400 ms after the stored down is
                                        // swallowed. Example: down at 1000 and up at 1250 (delta
                                        // 250) keep talking. The next down is ignored because
                                        // speaking is already on, so its up at 3000 is measured
                                        // from 1000 (delta 2000) and releases.
                                        val delta = event.eventTime - pauseDownTime
                                        if (delta < 400) {
                                            Ln.d("MBDEBUG Ignoring up within 400ms of down press ($delta" + "ms ago)"); return true
                                        }
                                        service.onExternalPTTButtonUp()
                                    }

                                    else -> {}
                                }
                            }

                            else -> {}

                        }
                    }
                }
                // Every key event that reaches this point is consumed, including other key codes
                // and other actions.
                return true // consume Intent
            }

        })

        // Lists play, pause, play/pause and skip as supported actions in a stopped state. Position
        // -1 and speed 0 describe no playback.
        ms.setPlaybackState(
            PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            ).setState(PlaybackStateCompat.STATE_STOPPED, -1L, 0.0f).build()
        )
        ms.addOnActiveChangeListener {
            Ln.i("MBDEBUG isActive changed ${ms.isActive}")
        }
        // The session only gets media button events while it is active; the listener above logs
        // every change.
        ms.isActive = true
        mediaSession = ms
    }

    companion object {
        /** Declared in the manifest at signature level: only apps signed as this one hold it. */
        const val CONTROL_PERMISSION = "com.wt.poclite.ui.permission.PTT_CONTROL"

        /**
         * Returns false, with a log line, only in one-group-at-a-time mode.
         */
        private fun canStartGroup(): Boolean {
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
                Ln.e("Basic UI, not starting group")
                return false
            }
            return true
        }

        /**
         * With the Google location API chosen and Play services unavailable, this shows a toast
         * built from the Play services install text and returns false without asking
         * LocationManager. Otherwise the result is only whether the GPS provider is enabled;
         * network providers are not checked. Because init calls this, the toast can appear when
         * the receiver is built.
         */
        fun isGpsEnabled(context: Context): Boolean {
            if (PTTPrefs.getLocationApi(context) == PTTPrefs.LocationApi.GOOGLE) {
                val errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                if (errorCode != ConnectionResult.SUCCESS) {
                    Ln.e("Google api error, connectionresult $errorCode")
                    val name =
                        context.getString(R.string.LocationApi) + " GOOGLE"
                    val errorString = context.getString(
                        com.google.android.gms.base.R.string.common_google_play_services_install_text,
                        name
                    )
                    PTTListeners.showToast(errorString)
                    return false
                }
            }
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }
}
