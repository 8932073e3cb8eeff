package com.wt.poclite.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.wt.poclite.data.ChatMessage
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.db.Database
import com.wt.poclite.model.BackgroundGroupTalkingModel
import com.wt.poclite.model.CallAlertModel
import com.wt.poclite.model.CrashlyticsModel
import com.wt.poclite.model.SosModel
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.applentiui.BroadcastListenActivity
import com.wt.poclite.applentiui.ManDownMapActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import fi.wt.android.GoogleLocationer
import fi.wt.android.LegacyLocationer
import fi.wt.android.MyPhoneStateListener
import fi.wt.android.PTTLocationer
import fi.wt.json.RPC
import fi.wt.media.Codec
import fi.wt.media.ConnectionListener
import fi.wt.media.DataPackage
import fi.wt.media.IncomingTLV
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.Rnnoise
import fi.wt.media.ReconnectingSocket
import fi.wt.media.TCPDataPackage
import fi.wt.media.TLVItem
import fi.wt.media.TLVReaderThread
import fi.wt.media.UDPMedia
import java.io.IOException
import java.text.MessageFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import roboguice.util.Ln

/**
 * The program's central service: keeps the login, the TCP control and audio connection, the
 * groups, talking and playback. PTTBL is its business logic layer.
 */
class PTTService : LifecycleService() {

    inner class LocalBinder : Binder() {
        val service: PTTService get() = this@PTTService
        @JvmName("getBoundService")
        fun getService(): PTTService = this@PTTService
    }

    private val binder = LocalBinder()

    val handler = Handler(Looper.getMainLooper())
    val startTime = System.currentTimeMillis()

    lateinit var bl: PTTBL
    lateinit var oneToOneModel: OneToOneModel
    lateinit var callAlertModel: CallAlertModel
    lateinit var sosModel: SosModel
    lateinit var audioSourceManager: AudioSourceManager
    lateinit var autoSimSwitcher: AutoSimSwitcher
    lateinit var locationer: PTTLocationer
    var basicGroupModel: BasicGroupModel? = null
    var groupModel: GroupModel? = null
    var talkburstMaxLengthModel: TalkburstMaxLengthModel? = null
    var bleScanner: BLEScanner? = null
    var myPhoneStateListener: MyPhoneStateListener? = null
    private lateinit var backgroundGroupTalkingModel: BackgroundGroupTalkingModel
    private lateinit var mandownSensorListener: MandownSensorListener
    lateinit var foregroundBroadcastReceiver: ForegroundBroadcastReceiver
        private set
    private val chatHeadManager by lazy { PTTChatHeadManager(this) }

    private lateinit var tlvHandler: TLVHandler
    private lateinit var reconnectingSocket: ReconnectingSocket
    private lateinit var dataPackage: TCPDataPackage
    private var tlvReader: TLVReaderThread? = null
    private lateinit var audioPlayer: AudioPlayerThread

    /** Every write to the TCP connection runs on this one thread, in order. */
    private val sendExecutor = Executors.newSingleThreadExecutor()
    private val oneToOneSeq = AtomicInteger(0)

    val locationListeners = CopyOnWriteArrayList<LocationListenerInterface>()

    private val _savedTalkTarget = MutableStateFlow<TalkTarget?>(null)
    val savedTalkTarget: StateFlow<TalkTarget?> get() = _savedTalkTarget

    @get:JvmName("currentGroupValue")
    var currentGroup: PTTGroup? = null
        private set

    fun getCurrentGroup(): PTTGroup? = currentGroup

    val currentGroupTalkTarget: TalkTarget? get() = currentGroup?.talkTarget

    @get:JvmName("isLoggedInValue")
    val isLoggedIn: Boolean get() = clientState.value == ClientState.LOGGED_IN
    fun isLoggedIn(): Boolean = isLoggedIn

    val isLoggingIn: Boolean get() = clientState.value == ClientState.LOGIN_PROGRESS
    val isPasswordReset: Boolean get() = clientState.value == ClientState.PASSWORD_RESET
    val isBadAccount: Boolean
        get() = PTTPrefs.getMyUserID().isEmpty() || PTTPrefs.getPassword().isEmpty() || loginError.value.code in BAD_ACCOUNT_CODES

    val isMute: Boolean get() = AudioPlayerThread.isMute

    /** True while ambient audio from another client is being played. */
    @get:JvmName("isAmbientListeningValue")
    var isAmbientListening = false
        private set
    fun isAmbientListening(): Boolean = isAmbientListening

    /** An activity of the app is on the screen (not just the foreground service). */
    val isUserInForeground: Boolean
        get() {
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    override fun onCreate() {
        super.onCreate()
        Ln.i("PTTService onCreate")
        service = this
        isActive = true
        PTTPrefs.onCreate()
        SystemNotifications.startInForeground(this)
        CrashlyticsModel.onCreate(this)
        bl = PTTBL(this)
        tlvHandler = TLVHandler(this)
        reconnectingSocket = ReconnectingSocket(this)
        reconnectingSocket.addListener(connectionListener)
        dataPackage = TCPDataPackage(reconnectingSocket)
        audioSourceManager = AudioSourceManager(this)
        audioPlayer = AudioPlayerThread(this, PTTAudioFormat.audioFormat8k, PTTPrefs.playbackStreamType).apply {
            isDaemon = true
            start()
        }
        // OneToOneModel first: BasicGroupModel's init reads it
        oneToOneModel = if (PTTPrefs.hasFullDuplexCall()) OneToOneFullDuplexModel(this) else OneToOneModel(this)
        callAlertModel = CallAlertModel(this)
        sosModel = SosModel(this)
        if (PTTPrefs.isBasicClient()) {
            basicGroupModel = BasicGroupModel(this)
        } else {
            groupModel = ProGroupModel(this)
        }
        talkburstMaxLengthModel = TalkburstMaxLengthModel(this)
        backgroundGroupTalkingModel = BackgroundGroupTalkingModel(this)
        GroupGreeter(this).start()
        WifiNetworkSuggester(this).start()
        TrackingModel(this).let { if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS)) it.start() }
        autoSimSwitcher = AutoSimSwitcher(this)
        locationer = if (PTTPrefs.getLocationApi(this) == PTTPrefs.LocationApi.GOOGLE) GoogleLocationer(this) else LegacyLocationer(this)
        myPhoneStateListener = MyPhoneStateListener(this).also { it.registerReceiver() }
        BTHeadsetModel(this).start()
        if (getValue(PTTPrefs.PREF_bluetoothEnabled) && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleScanner = BLEScanner(this)
        }
        mandownSensorListener = MandownSensorListener(this)
        foregroundBroadcastReceiver = ForegroundBroadcastReceiver(this)
        foregroundBroadcastReceiver.initMediaSessionListener(applicationContext)
        DeviceCompat.onCreate(this)
        TalkburstRecorder.checkStorage(this)
        SQLDelightHelper.init(AndroidSqliteDriver(Database.schema, this, "chatmessages.db"))
        SQLDelightHelper.housekeep(this)

        lifecycleScope.launch {
            PTTPrefs.presenceStatus.collect { status ->
                if (reconnectingSocket.isConnected) send { setPresence(status) }
            }
        }
        lifecycleScope.launch {
            while (true) {
                delay(PING_INTERVAL_MS)
                if (isLoggedIn && reconnectingSocket.isConnected) {
                    send {
                        val seq = System.currentTimeMillis()
                        Statistics.addPingRequest(seq)
                        cping(seq)
                    }
                }
            }
        }

        if (PTTPrefs.getMyUserID().isNotEmpty()) {
            doManualLogin("SERVICE_START")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        SystemNotifications.startInForeground(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        chatHeadManager.onConfigurationChanged()
    }

    override fun onDestroy() {
        Ln.i("PTTService onDestroy")
        isActive = false
        handler.removeCallbacksAndMessages(null)
        voiceActivation = false
        pauseTalking()
        stopConnection()
        send(flush = false) { close() }
        sendExecutor.shutdown()
        unregisterReceiver(foregroundBroadcastReceiver)
        foregroundBroadcastReceiver.onDestroy()
        locationer.unregisterReceiver()
        myPhoneStateListener?.unregisterReceiver()
        mandownSensorListener.unregisterReceiver()
        bleScanner?.onDestroy()
        DeviceCompat.onDestroy()
        tts?.shutdown()
        super.onDestroy()
    }

    fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    /** Some activity of the app is started and listening to the service. */
    fun hasGui(): Boolean = PTTListeners.hasListeners()

    /** Started at boot with the auto background setting, and the UI came up within 2 seconds. */
    fun shouldAutoBackground(): Boolean =
        getValue(PTTPrefs.PREF_autoBackgroundOnBoot) && PTTPrefs.getStartedAtBoot() && System.currentTimeMillis() - startTime < 2000

    fun goBackground() {
        Ln.i("Going to background")
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun addPTTListener(pi: PTTInterface) = PTTListeners.addListener(pi)
    fun removePTTListener(pi: PTTInterface) = PTTListeners.removeListener(pi)

    fun addLocationListener(l: LocationListenerInterface) {
        locationListeners.addIfAbsent(l)
    }

    fun removeLocationListener(l: LocationListenerInterface) {
        locationListeners.remove(l)
    }

    // ---- TCP connection ----

    /** Queues commands on the data package and sends them, on the send thread. */
    private fun send(flush: Boolean = true, op: DataPackage.() -> Unit) {
        if (sendExecutor.isShutdown) return
        sendExecutor.execute {
            try {
                dataPackage.op()
                if (flush) dataPackage.flush()
            } catch (e: IOException) {
                Ln.e(e, "Could not send")
            }
        }
    }

    private val connectionListener = object : ConnectionListener {
        override fun connectionEvent(oldState: ConnectionListener.ConnectionEvent?, newState: ConnectionListener.ConnectionEvent, exception: Exception?) {
            _audioSocketState.value = newState
            when (newState) {
                ConnectionListener.ConnectionEvent.CONNECTED -> {
                    PTTListeners.onAudioConnected()
                    DeviceCompat.onConnected(true, this@PTTService)
                    if (PTTPrefs.hasUDPAudio()) {
                        try {
                            UDPMedia.openConnection()
                        } catch (e: IOException) {
                            Ln.e(e, "UDPDEBUG could not open UDP")
                        }
                    }
                }
                ConnectionListener.ConnectionEvent.DISCONNECTED -> {
                    if (oldState != ConnectionListener.ConnectionEvent.DISCONNECTED) {
                        PTTListeners.onAudioDisconnected(exception)
                        DeviceCompat.onConnected(false, this@PTTService)
                        runOnUiThread { if (isMeSpeaking) pauseTalking() }
                    }
                }
                else -> {}
            }
        }
    }

    private fun startConnection() {
        val tlsPort = ReconnectingSocket.lAudioTLSPort
        val port = if (tlsPort != 0 && getValue(PTTPrefs.PREF_useTLS) != PTTPrefs.UseTLSValues.FORCE_OFF) tlsPort else PTTPrefs.AppSettings.lAudioPort
        reconnectingSocket.setNewHost(PTTPrefs.AppSettings.lAudioServer, port)
        if (tlvReader == null) {
            tlvReader = TLVReaderThread(this, reconnectingSocket).also {
                it.isDaemon = true
                it.start()
            }
        }
    }

    private fun stopConnection() {
        tlvReader?.stopThisThread()
        tlvReader = null
        reconnectingSocket.doCloseConnection()
    }

    private fun setClientState(state: ClientState) {
        Ln.i("Client state ${_clientState.value} -> $state")
        _clientState.value = state
    }

    // ---- login ----

    private var reloginReason = ""
    private val reloginRunnable = Runnable { freshLogin(reloginReason) }

    private fun freshLogin(reason: String) {
        Ln.i("Fresh login: $reason")
        pauseTalking()
        stopConnection()
        doManualLogin(reason)
    }

    fun doManualLogin(reason: String) {
        Ln.i("Login: $reason")
        handler.removeCallbacks(reloginRunnable)
        _loginError.value = PTTError.NO_ERROR
        setClientState(ClientState.LOGIN_PROGRESS)
        PTTListeners.onLoginProgress()
        bl.loginPermissionRequest(reason)
    }

    fun doDelayedFreshLogin(seconds: Int, reason: String) {
        Ln.i("Fresh login in $seconds s: $reason")
        handler.removeCallbacks(reloginRunnable)
        reloginReason = reason
        handler.postDelayed(reloginRunnable, seconds * 1000L)
    }

    fun stopRelogin() {
        Ln.i("Stopping relogin")
        handler.removeCallbacks(reloginRunnable)
    }

    fun doManualLogout() {
        Ln.i("Logout")
        stopRelogin()
        handler.removeCallbacks(sessionCheckRunnable)
        pauseTalking()
        setClientState(ClientState.LOGOUT_PROGRESS)
        PTTListeners.onLogoutProgress()
        stopConnection()
        bl.cancelGroupJoins()
        bl.stopUpdateXCAP(handler)
        if (bl.rpcServerUri == null) setLoggedOut() else bl.logoutRequest()
    }

    fun doManagedTakeover() {
        Ln.i("Managed takeover")
        bl.forceTakeover = true
        doManualLogin("MANAGED_TAKEOVER")
    }

    fun doQuit() {
        Ln.i("Quit")
        doManualLogout()
        ManagedTakeoverHandler.stopManagedTakeoverMonitor()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private val sessionCheckRunnable = Runnable { if (isLoggedIn) bl.isSessionValidRequest() }

    fun startSessionCheck(seconds: Int) {
        handler.removeCallbacks(sessionCheckRunnable)
        handler.postDelayed(sessionCheckRunnable, seconds * 1000L)
    }

    /** The network changed: tell the server our presence and location again. */
    fun onSendConfigChanged() {
        if (!isLoggedIn || !reconnectingSocket.isConnected) return
        send {
            setPresence(PTTPrefs.presenceStatus.value)
            DataPackage.setLocationForced(PTTLocationer.lastUnfilteredLocation.value, outgoingTLV)
        }
    }

    fun onLoginSuccess(result: RPC.JSONRPCResponse) {
        Ln.i("Login success")
        PTTPrefs.parseLoginResponse(result)
        PTTPrefs.onLogin()
        ManagedTakeoverHandler.stopManagedTakeoverMonitor()
        _loginError.value = PTTError.NO_ERROR
        setClientState(ClientState.LOGGED_IN)
        PTTListeners.onLogin()
        DeviceCompat.onLogin(this)
        startConnection()
        if (PTTPrefs.isMandownEnabled()) mandownSensorListener.registerReceiver()
        if (GroupList.groupsFetched) joinAllGroups()
    }

    fun onLoginError(err: PTTError) = runOnUiThread {
        Ln.e("Login error $err")
        _loginError.value = err
        stopConnection()
        ContactList.getMyGroupList().forEach { it.setJoined(false) }
        when (err.code) {
            PTTError.PASSWORD_RESET -> {
                setClientState(ClientState.PASSWORD_RESET)
                PTTListeners.onPasswordReset(err.code, err.localizedErrorMessage)
            }
            else -> setClientState(ClientState.LOGGED_OUT)
        }
        PTTListeners.onLogout()
        if (err.code == PTTError.MANAGED_TAKEOVER_ERROR) {
            ManagedTakeoverHandler.startManagedTakeoverMonitor()
        } else if (err.code !in BAD_ACCOUNT_CODES && err.code != PTTError.PASSWORD_RESET) {
            doDelayedFreshLogin(RELOGIN_DELAY_S, "LOGIN_ERROR_${err.code}")
        }
    }

    fun onLogoutResponse(result: RPC.JSONRPCResponse) {
        Ln.i("Logout response, error: ${result.error}")
        setLoggedOut()
    }

    private fun setLoggedOut() {
        mandownSensorListener.unregisterReceiver()
        ContactList.getMyGroupList().forEach { it.setJoined(false) }
        setClientState(ClientState.LOGGED_OUT)
        PTTListeners.onLogout()
    }

    fun onIsSessionValidResponse(result: RPC.JSONRPCResponse) {
        if (result.error != null) {
            Ln.e("Session not valid: ${result.error}")
            doDelayedFreshLogin(1, "SESSION_INVALID")
        } else {
            Ln.d("Session valid")
        }
    }

    fun onJoinGroupFailed(group: PTTGroup, error: String?) = runOnUiThread {
        group.setJoined(false)
        val err = PTTError(error ?: "", this)
        PTTListeners.onJoinGroupFailed(group.id, err)
        PTTListeners.showToast(MessageFormat.format(getString(R.string.joinfailed), group.displayName, err.localizedErrorMessage))
    }

    fun onLeaveGroupResponse(groupId: String) {
        ContactList.getGroup(groupId)?.setJoined(false)
        basicGroupModel?.onLeaveGroup(groupId)
        if (basicGroupModel == null && currentGroup?.id == groupId) {
            setActiveGroup(null)
        }
        PTTListeners.onLeaveGroup(groupId)
    }

    // ---- groups ----

    fun setActiveGroup(group: PTTGroup?, audioSource: AudioSource? = null) {
        Ln.d("GROUPDEBUG set active group ${group?.id}")
        currentGroup = group
        audioSourceManager.setActiveGroup(group, audioSource)
        if (savedTalkTarget.value?.isUser != true) {
            setSavedTalkTarget(group?.talkTarget)
        }
        if (group != null) {
            PTTPrefs.setLatestActiveGroup(group.id)
            PTTListeners.onActiveGroupSet(group)
        }
    }

    fun joinGroup(groupId: String?) {
        val id = groupId ?: return
        bl.joinGroupRequest(ContactList.getOrCreateGroup(this, id), false)
    }

    fun joinNewGroup(groupId: String) {
        bl.joinGroupRequest(ContactList.getOrCreateGroup(this, groupId), true)
    }

    fun leaveGroup(groupId: String?) {
        bl.leaveGroupRequest(groupId ?: return)
    }

    fun joinAllGroups() = runOnUiThread {
        Ln.d("GROUPDEBUG join all groups")
        basicGroupModel?.joinAllGroups() ?: groupModel?.joinAllGroups()
    }

    fun startGroup(groupId: String) {
        basicGroupModel?.selectGroup(groupId) ?: groupModel?.selectGroup(groupId)
    }

    fun speakGroupName(group: PTTGroup) {
        if (getValue(PTTPrefs.PREF_ttsGroupName)) speak(group.displayName)
    }

    fun speakNfc(text: String?) {
        if (text != null && PTTPrefs.getBoolean(PTTPrefs.PRIV_nfcSpeak)) speak(text)
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsPending: String? = null

    private fun speak(text: String) {
        val t = tts
        if (t != null && ttsReady) {
            t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "PTT")
            return
        }
        ttsPending = text
        if (t == null) {
            tts = TextToSpeech(this) { status ->
                ttsReady = status == TextToSpeech.SUCCESS
                if (ttsReady) ttsPending?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "PTT") }
                ttsPending = null
            }
        }
    }

    fun stopEmergencyGroup() = sosModel.stopEmergencyGroup()

    // ---- talking ----

    /** Target of the talk burst being started or sent, null when not talking. */
    @Volatile
    private var talkTarget: TalkTarget? = null
    private var talkPriority = 0
    /** The microphone's frames go to the network. */
    @Volatile
    private var sending = false
    @Volatile
    private var voiceActivation = false
    @Volatile
    private var reinitRecorder = false
    private var recorder: Recorder? = null
    private val recorderLock = Any()

    fun setSavedTalkTarget(target: TalkTarget?) {
        _savedTalkTarget.value = target
    }

    fun continueTalking(priority: Int = 0) = continueTalking(savedTalkTarget.value ?: currentGroupTalkTarget, priority)

    fun continueTalking(target: TalkTarget?, priority: Int = 0) {
        if (isMeSpeaking || talkTarget != null) {
            Ln.d("Already talking")
            return
        }
        if (target == null) {
            Ln.e("No talk target")
            play(R.raw.bonk_s16)
            return
        }
        if (!isLoggedIn || !reconnectingSocket.isConnected) {
            PTTListeners.showToast(R.string.CannotTalkNotConnected)
            play(R.raw.bonk_s16)
            return
        }
        if (!audioSourceManager.canStartTalkburst(target, priority)) {
            PTTListeners.showToast(R.string.TalkburstNotAllowed)
            play(R.raw.bonk_s16)
            return
        }
        if (PTTPrefs.status == fi.wt.media.PresenceStatus.Busy) {
            PTTListeners.showToast(R.string.DnDWarning)
        }
        talkTarget = target
        talkPriority = priority
        if (PTTPrefs.getFloorRequestType(target) == PTTPrefs.FloorRequestType.CONFIRMED) {
            Ln.d("FLOORDEBUG requesting floor of ${target.uri()}")
            send(flush = false) { requestGroupFloor(target.uri()) }
            handler.postDelayed(floorTimeout, PTTPrefs.AppSettings.CONFIRMED_TALKBURST_TIMEOUT)
            return
        }
        startTalkburst()
    }

    private val floorTimeout = Runnable {
        Ln.e("FLOORDEBUG no floor response")
        talkTarget = null
        PTTListeners.showToast(R.string.FloorRequestFailed)
        play(R.raw.bonk_s16)
    }

    fun onFloorResponse() = runOnUiThread {
        handler.removeCallbacks(floorTimeout)
        if (talkTarget != null && !isMeSpeaking) startTalkburst()
    }

    private fun startTalkburst() {
        val target = talkTarget ?: return
        val priority = talkPriority
        send {
            if (target.isGroup) startGroupSpeech(target.uri(), priority) else startOnetoone(target.uri(), target.isEncryptedUser)
        }
        _meSpeaking.value = true
        PTTListeners.onMeStartTalk()
        vibrate(VibrateType.START_SPEECH)
        // The microphone opens when the talk sound has played (talkSFXPlayed)
        play(R.raw.talk_s16)
    }

    fun talkSFXPlayed() {
        if (!isMeSpeaking || sending) return
        Ln.d("Talk sound played, recording")
        sending = true
        startRecorder()
    }

    fun pauseTalking() {
        handler.removeCallbacks(floorTimeout)
        talkTarget = null
        if (!isMeSpeaking) return
        sending = false
        send { endSpeech() }
        _meSpeaking.value = false
        PTTListeners.onMeEndTalk()
    }

    fun reinitAudioRecorder() {
        reinitRecorder = true
    }

    fun onExternalPTTButtonDown() {
        if (hasGui()) PTTListeners.onExternalPocButtonDown() else continueTalking()
    }

    fun onExternalPTTButtonUp() {
        if (hasGui()) PTTListeners.onExternalPocButtonUp() else pauseTalking()
    }

    /** The second PTT button talks to the user selected as the one-to-one target. */
    fun onExternalSecondaryPocButtonDown() {
        continueTalking(ContactList.lastTargetUser.value?.let { TalkTarget.newTarget(it) })
    }

    fun onExternalSecondaryPocButtonUp() = pauseTalking()

    fun onSosButtonPressed() = runOnUiThread { sosModel.onSosButtonPressed() }

    fun addVoiceActivation() {
        Ln.i("Voice activation on")
        voiceActivation = true
        startRecorder()
    }

    fun stopVoiceActivation() {
        Ln.i("Voice activation off")
        voiceActivation = false
    }

    private fun startRecorder() = synchronized(recorderLock) {
        if (recorder == null) recorder = Recorder().also { it.start() }
    }

    /**
     * Records while talking or while voice activation listens: the noise canceller the settings
     * choose, 8 kHz for the codec, one 20 ms packet per frame sent and written to the talk burst's
     * record.
     */
    private inner class Recorder : Thread("PTTRecorder") {
        private var codec: Codec? = null
        private var encoder = 0L
        private var encoded = ByteArray(0)
        private var record: TalkburstRecordEntry? = null
        private var burstTarget: TalkTarget? = null
        private var burstStart = 0L
        private var lastProgress = 0L
        private var quietSince = 0L

        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            while (true) {
                try {
                    record()
                } catch (e: RuntimeException) {
                    Ln.e(e, "Recording failed")
                    runOnUiThread { pauseTalking() }
                    voiceActivation = false
                }
                endBurst()
                synchronized(recorderLock) {
                    if (!sending && !voiceActivation) {
                        recorder = null
                        return
                    }
                }
            }
        }

        private fun record() {
            reinitRecorder = false
            val fmt = PTTAudioFormat.recordingAudioFormat
            val channel = PTTAudioFormat.getChannelConstant(true, fmt.channelAmount)
            val size = maxOf(AudioRecord.getMinBufferSize(fmt.sampleRateHz, channel, fmt.audioFormat), fmt.bufferSize() * 2)
            val rec = AudioRecord(PTTPrefs.getMicSource(), fmt.sampleRateHz, channel, fmt.audioFormat, size)
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                throw IllegalStateException("AudioRecord not initialized")
            }
            var agc: AutomaticGainControl? = null
            var aec: AcousticEchoCanceler? = null
            if (getValue(PTTPrefs.PREF_automaticGainControl) && AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(rec.audioSessionId)?.also { it.enabled = true }
            }
            if (PTTPrefs.AppSettings.useEchoCanceler && AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(rec.audioSessionId)?.also { it.enabled = true }
            }
            val canceller = getValue(PTTPrefs.PREF_noiseCanceller)
            val rnnoise = Rnnoise()
            val micGain = getValue(PTTPrefs.PREF_micGain)
            val pcm = ShortArray(fmt.PCMFrameSize)
            val clean = ShortArray(fmt.PCMFrameSize)
            val pcm8k = ShortArray(FRAME_8K)
            val resampler = PTTPrefs.getCodec()
            rec.startRecording()
            try {
                while ((sending || voiceActivation) && !reinitRecorder) {
                    val n = rec.read(pcm, 0, pcm.size)
                    if (n < 0) throw IllegalStateException("AudioRecord read $n")
                    if (n < pcm.size) continue
                    if (micGain != 100) {
                        for (i in pcm.indices) pcm[i] = (pcm[i] * micGain / 100).coerceIn(-32768, 32767).toShort()
                    }
                    when (canceller) {
                        PTTPrefs.NoiseCanceller.RNNOISE1 -> rnnoise.process1(pcm, clean)
                        PTTPrefs.NoiseCanceller.RNNOISE2 -> rnnoise.process2(pcm, clean)
                        else -> pcm.copyInto(clean)
                    }
                    val frame = if (fmt.sampleRateHz == 8000) clean else {
                        resampler.resample48kTo8k(clean, pcm8k)
                        pcm8k
                    }
                    if (voiceActivation) voiceActivity(frame)
                    if (sending) sendFrame(frame) else endBurst()
                }
            } finally {
                rec.stop()
                rec.release()
                agc?.release()
                aec?.release()
            }
        }

        private fun sendFrame(frame: ShortArray) {
            var c = codec
            if (c == null) {
                c = PTTPrefs.getCodec()
                encoder = c.initializeEncoder(8000)
                val bitrate = getValue(PTTPrefs.PREF_opusBitrate)
                if (bitrate > 0) c.setBitrate(bitrate)
                encoded = ByteArray(c.getEncodedFrameSize(FRAME_8K))
                burstTarget = talkTarget ?: savedTalkTarget.value
                record = TalkburstRecordEntry.newEntry(PTTPrefs.getMyUserID(), burstTarget)
                burstStart = System.currentTimeMillis()
                codec = c
            }
            val len = c.encode(frame, FRAME_8K, encoded, 8000)
            if (len <= 0) {
                Ln.e("Encoding failed: $len")
                return
            }
            val packet = encoded.copyOf(len)
            val recipient = burstTarget?.uriIfEncrypted()
            if (PTTPrefs.hasUDPAudio()) {
                sendExecutor.execute {
                    try {
                        UDPMedia.writeEncodedAudioSample(packet, len, c, recipient)
                    } catch (e: IOException) {
                        Ln.e(e, "UDP audio not sent")
                    }
                }
            } else {
                send(flush = false) { writeEncodedAudioSample(packet, 0, len, c, recipient) }
            }
            try {
                record?.write(this@PTTService, c, packet, len)
            } catch (e: IOException) {
                Ln.e(e, "Could not record talk burst")
            }
            val now = System.currentTimeMillis()
            if (now - lastProgress >= 1000) {
                lastProgress = now
                val elapsed = now - burstStart
                val maxSecs = burstTarget?.let { ContactList.getGroup(it)?.poc_T2 } ?: 0
                PTTListeners.onMyTalkProgress(elapsed, (maxSecs - elapsed / 1000).toInt())
            }
        }

        private fun endBurst() {
            val c = codec ?: return
            c.deinitializeEncoder(encoder)
            codec = null
            try {
                record?.close()
            } catch (e: IOException) {
                Ln.e(e, "Could not close talk burst record")
            }
            record = null
        }

        /** Starts talking above the threshold, stops after the end timer below the end threshold. */
        private fun voiceActivity(frame: ShortArray) {
            val peak = frame.maxOf { abs(it.toInt()) }
            if (!isMeSpeaking) {
                quietSince = 0
                if (peak > getValue(PTTPrefs.PREF_voiceActivationThreshold)) handler.post { continueTalking() }
            } else if (peak >= getValue(PTTPrefs.PREF_voiceActivationEndThreshold)) {
                quietSince = 0
            } else if (quietSince == 0L) {
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince > getValue(PTTPrefs.PREF_voiceActivationEndTimer)) {
                quietSince = 0
                handler.post { pauseTalking() }
            }
        }
    }

    // ---- audio ----

    fun play(resId: Int) = audioPlayer.play(resId)

    fun playAmbient(data: ByteArray) {
        // The first ambient audio has the player make its ambient track
        if (!isAmbientListening) audioPlayer.startAmbientListening()
        isAmbientListening = true
        audioPlayer.playAmbient(data)
    }

    fun sendAmbientListenStopRequest() {
        Ln.i("Stopping ambient listening")
        isAmbientListening = false
        audioPlayer.stopAmbientListening()
    }

    fun skipTalkburst() = audioPlayer.skipTalkburst()

    fun vibrate(type: VibrateType) {
        if (!getValue(PTTPrefs.PREF_vibrate)) return
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        val pattern = when (type) {
            VibrateType.ERROR -> longArrayOf(0, 500)
            VibrateType.SPEECH_ERROR -> longArrayOf(0, 300)
            VibrateType.DISCONNECTED -> longArrayOf(0, 100, 100, 100)
            VibrateType.CONNECTED, VibrateType.JOIN_CHANNEL -> longArrayOf(0, 100)
            VibrateType.START_SPEECH -> longArrayOf(0, 50)
        }
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    fun mute() = AudioPlayerThread.mute()
    fun unMute() = AudioPlayerThread.unMute()

    private val audioManager get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun setSpeakerPhone(on: Boolean) {
        Ln.d("Speakerphone $on")
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }

    /** Routes audio to a Bluetooth headset; unless forced, only with the Bluetooth SCO setting on. */
    fun startSCO(force: Boolean = false) {
        if (!force && !getValue(PTTPrefs.PREF_bluetoothSCO)) return
        Ln.d("BTDEBUG starting SCO")
        @Suppress("DEPRECATION")
        audioManager.startBluetoothSco()
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = true
    }

    fun stopSCO() {
        Ln.d("BTDEBUG stopping SCO")
        @Suppress("DEPRECATION")
        audioManager.isBluetoothScoOn = false
        @Suppress("DEPRECATION")
        audioManager.stopBluetoothSco()
        setBluetoothSCOAttached(false)
    }

    fun clearMutes(clearGroups: Boolean = true) = audioSourceManager.clearMutes(clearGroups)
    fun clearExlusiveMute() = audioSourceManager.clearExclusiveMute()
    fun muteAllExcept(audioSourceId: Int) = audioSourceManager.muteAllExcept(audioSourceId, false)
    fun muteAllExceptEmergency(audioSourceId: Int) = audioSourceManager.muteAllExceptEmergency(audioSourceId, true)
    fun muteAllExceptUser(uid: String) = audioSourceManager.muteAllExceptUser(uid)
    fun explicitMute(audioSourceId: Int) = audioSourceManager.explicitMute(audioSourceId)
    fun isExplicitlyMuted(audioSourceId: Int): Boolean = audioSourceManager.isExplicitlyMuted(audioSourceId)
    fun isCurrentlySpeaking(uid: String): Boolean = audioSourceManager.isCurrentlySpeaking(uid)

    // ---- sending ----

    private val me: PTTUser get() = ContactList.getOrCreateUser(this, PTTPrefs.getMyUserID())

    fun sendGroupMessage(groupId: String, message: String) {
        val group = ContactList.getOrCreateGroup(this, groupId)
        val now = System.currentTimeMillis()
        group.addMessage(ChatMessage.newMessage(me, now, message), this)
        // An open chat of the group shows it too
        PTTListeners.onGroupMessage(group)
        Statistics.addOwnGroupMessage(groupId, message)
        DeviceCompat.broadcastGroupMessage(this, message, group, me, now, true)
        send { sendGroupMessage(arrayOf(groupId, message)) }
    }

    fun sendOneToOneMessage(uid: String, message: String) {
        val user = ContactList.getOrCreateUser(this, uid)
        user.addMessage(ChatMessage.newMessage(me, System.currentTimeMillis(), message), this)
        PTTListeners.onOneToOneMessage(user)
        val text = if (PTTPrefs.hasE2ee() && PkiModel.hasPublicKey(uid)) {
            val bytes = message.toByteArray(Charsets.UTF_8)
            PkiModel.encryptBytes(bytes, bytes.size, uid)?.asOneToOneMessage() ?: message
        } else message
        val m = OutgoingMessage.newInstance(uid, oneToOneSeq.incrementAndGet(), text)
        OutgoingMessage.messagesBySeq[m.seq] = m
        send { sendOneToOneMessage(m.args) }
    }

    fun sendOneToOneSystemMessage(uid: String, type: OneToOneSystemMessages, message: String = "") {
        val m = OutgoingMessage.newInstance(uid, type.code, message)
        send { sendOneToOneMessage(m.args) }
    }

    fun sendCallAlert(uid: String, message: String?) {
        send { sendCallAlert(arrayOf(uid, message ?: "")) }
    }

    fun subscribeUser(uid: String) {
        send { sendSubscribePresence(arrayOf(uid)) }
    }

    fun sendLocation(location: Location) {
        if (!reconnectingSocket.isConnected) return
        send { DataPackage.setLocationForced(location, outgoingTLV) }
    }

    /** Tells the group that we moved into or out of its notification fence. */
    fun sendFenceNotificationMessage(group: PTTGroup) {
        val loc = PTTLocationer.lastLocation.value
        sendGroupMessage(group.id, String.format(Locale.ROOT, "WT_FENCE_MESSAGE %s, %f, %f, %d, %d",
            if (group.wasWithinFence == true) "ENTER" else "EXIT", loc?.latitude ?: 0.0, loc?.longitude ?: 0.0,
            loc?.accuracy?.roundToInt() ?: 0, System.currentTimeMillis()))
    }

    fun reportManDown() = runOnUiThread {
        val msg = MandownMessage.newMessageText(PTTLocationer.lastUnfilteredLocation.value)
        Ln.i("MANDEBUG reporting man down to ${ContactList.joinedGroups.size} group(s)")
        for (pg in ContactList.joinedGroups) sendGroupMessage(pg.id, msg)
    }

    fun sendNfcOrQrTag(tag: String, timestamp: Long) = NfcPoster.postCode(tag, timestamp)

    // ---- chat heads ----

    fun showFloatingPTTButton() = chatHeadManager.showFloatingPTTButton()
    fun hideFloatingPTTButton() = chatHeadManager.hideFloatingPTTButton()
    fun initSosChatHead() = chatHeadManager.initSosChatHead()

    // ---- incoming TLV items (reader thread) ----

    private class IncomingTalk(val group: PTTGroup?, val user: PTTUser, val record: TalkburstRecordEntry?) {
        var playing = false
    }

    private val incomingTalks = java.util.concurrent.ConcurrentHashMap<Int, IncomingTalk>()

    fun handleTLVItem(item: TLVItem) = tlvHandler.handleTLVItem(item)

    fun handle_SC_SPEECH_START(arr: Array<String>) =
        handle_SC_SPEECH_START(arr[0], arr[1], AudioSource(arr.getOrNull(2)?.toIntOrNull() ?: 0, 0, false))

    fun handle_SC_SPEECH_START(target: String, user: String, source: AudioSource) {
        val pu = ContactList.getOrCreateUser(this, user)
        val group = ContactList.getGroup(target)
        if (group != null) {
            audioSourceManager.onGroupSpeechStart(target, source, isMeSpeaking)
            group.startSpeech(pu)
        } else if (if (talkTarget?.let { it.isOneToOneCall() && it.uri() == user } == true) audioSourceManager.onOneToOneCallStart(source, user)
                else audioSourceManager.onOneToOneSpeechStart(source, user)) {
            pu.setTalkingTarget("IS_TALKING_TO_ME")
            if (!source.isBroadcast) runOnUiThread { oneToOneModel.onIncomingSpeechStart(pu) }
        } else {
            Ln.i("Not taking 1-1 speech from $user")
            return
        }
        audioSourceManager.onAfterSpeechStart(source, target)
        incomingTalks[source.id] = IncomingTalk(group, pu, TalkburstRecordEntry.newEntry(user, group?.talkTarget ?: TalkTarget.newTarget(pu)))
        audioPlayer.onSpeechStartWhenSkip(source.id)
        // A broadcast has a screen of its own, which takes its talk as started
        if (group == null && source.isBroadcast) return runOnUiThread { startActivity(BroadcastListenActivity.newInstance(this, user)) }
        val text = if (group != null) MessageFormat.format(getString(R.string.speakingingroup), pu.displayName, group.displayName)
            else MessageFormat.format(getString(R.string.speakingonetoone), pu.displayName)
        PTTListeners.onRemoteStartTalk(group, pu, text, source)
    }

    fun handle_SC_SPEECH_END(arr: Array<String>) {
        val id = arr.getOrNull(2)?.toIntOrNull()
            ?: incomingTalks.entries.firstOrNull { it.value.user.id == arr[1] }?.key ?: return
        val talk = incomingTalks.remove(id) ?: return
        audioPlayer.onSpeechEnd(id)
        audioSourceManager.onAfterSpeechEnd(id)
        try {
            talk.record?.close()
        } catch (e: IOException) {
            Ln.e(e, "Could not close talk burst record")
        }
        val pu = talk.user
        val text = if (talk.group != null) {
            talk.group.finishedSpeech(pu.id)
            MessageFormat.format(getString(R.string.spokeingroup), pu.displayName, talk.group.displayName)
        } else {
            pu.setTalkingTarget("")
            runOnUiThread { oneToOneModel.oneToOnePartnerSpeechEnd(pu) }
            MessageFormat.format(getString(R.string.spokeonetoone), pu.displayName)
        }
        PTTListeners.onRemoteEndTalk(talk.group, pu, text, id, AudioPlayerThread.countUnplayedData(id).nbytes)
    }

    fun handle_SC_SPEECH_ERROR(code: Byte) {
        Ln.e("Speech error $code")
        PTTListeners.onTalkError(code)
        runOnUiThread {
            if (isMeSpeaking || talkTarget != null) {
                pauseTalking()
                vibrate(VibrateType.SPEECH_ERROR)
                play(R.raw.bonk_s16)
            }
        }
    }

    private fun playIncoming(audioSourceId: Int, audio: ByteArray, opus: Boolean) {
        val talk = incomingTalks[audioSourceId] ?: return
        try {
            talk.record?.write(this, if (opus) AudioPlayerThread.opusCodec else AudioPlayerThread.amrCodec, audio, audio.size)
        } catch (e: IOException) {
            Ln.e(e, "Could not record talk burst")
        }
        if (!audioSourceManager.canPlayIncomingAudio(audioSourceId, talkTarget, true)) return
        if (opus) audioPlayer.playOpus(audio, audioSourceId) else audioPlayer.play(audio, audioSourceId)
        if (!talk.playing) {
            talk.playing = true
            PTTListeners.onAudioStartedPlaying(audioSourceId)
        }
    }

    fun handle_SC_MEDIA_AUDIO(audioSourceId: Int, audio: ByteArray) = playIncoming(audioSourceId, audio, false)

    fun handle_SC_MEDIA_OPUS_AUDIO(audioSourceId: Int, audio: ByteArray) = playIncoming(audioSourceId, audio, true)

    fun handle_SC_MEDIA_ENDTOOEND(audioSourceId: Int, nonce: ByteArray, audio: ByteArray, command: Byte) {
        val user = incomingTalks[audioSourceId]?.user?.id ?: return
        val decrypted = PkiModel.decryptBytes(audio, nonce, user) ?: return
        playIncoming(audioSourceId, decrypted, command == AudioPlayerThread.opusCodec.streamCommandEncryptedType)
    }

    fun handle_SC_MEDIA_GROUP_TEXT(group: String, user: String, text: String, timestamp: Long) = runOnUiThread {
        val pg = ContactList.getOrCreateGroup(this, group)
        val pu = ContactList.getOrCreateUser(this, user)
        if (pu.isMe) {
            Statistics.receiveOwnGroupMessage(group, text)
            return@runOnUiThread
        }
        val msg = ChatMessage(pu, timestamp, text, null, 0, pg.talkTarget)
        pg.addMessage(msg, this)
        SQLDelightHelper.insertChatMessage(msg)
        DeviceCompat.broadcastGroupMessage(this, text, pg, pu, timestamp, false)
        when {
            text.startsWith("WT_PTT_MESSAGE_EMERGENCY_START") -> sosModel.handleIncomingEmergencyGroupStartMessage(user, group, text)
            text.startsWith("WT_PTT_MESSAGE_EMERGENCY_STOP") -> sosModel.stopEmergencyGroup()
            SosMessage.isSosMessage(text) -> sosModel.handleIncomingSosMessage(pu, text)
            MandownMessage.isMandownMessage(text) -> MandownMessage.newMessage(user, pu.displayName, text, 0)?.let {
                if (SqliteHelper.insertMandown(it)) {
                    play(R.raw.callalert_s16)
                    PTTListeners.onUpdateMessages()
                    if (getValue(PTTPrefs.PREF_mandownPopup)) {
                        startActivity(ManDownMapActivity.newIntent(this, it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            !PTTListeners.onGroupMessage(pg) -> {
                SqliteHelper.insertGroupMsg(user, pu.displayName, group, pg.displayName, text, timestamp)
                PTTListeners.onUpdateMessages()
                play(R.raw.message_s16)
            }
        }
    }

    fun handle_SC_MEDIA_ONETOONE_TEXT(user: String, text: String, timestamp: Long) = runOnUiThread {
        val pu = ContactList.getOrCreateUser(this, user)
        val msg = ChatMessage(pu, timestamp, text, null, 0, TalkTarget.newTarget(pu))
        pu.addMessage(msg, this)
        SQLDelightHelper.insertChatMessage(msg)
        if (!PTTListeners.onOneToOneMessage(pu)) {
            SqliteHelper.insertOneToOneMsg(user, pu.displayName, text, timestamp)
            PTTListeners.onUpdateMessages()
            PTTListeners.showOneToOneMessagePopup(pu, text)
            play(R.raw.message_s16)
        }
    }

    /** The server delivered our one-to-one message. */
    fun handle_SC_MEDIA_ONETOONE_TEXT_RESP(messageId: Int, ttl: Int, arr: Array<String>) {
        val m = OutgoingMessage.messagesBySeq.remove(messageId.toString())
        if (m == null) {
            Ln.e("Response to unknown message $messageId ${arr.contentToString()}")
            return
        }
        Ln.i("Message $messageId to ${m.user} delivered, ttl $ttl, took ${Statistics.logRTT(m.sendTime) / 1000000} ms")
    }

    fun handle_SC_CALL_ALERT(user: String, message: String) {
        if (!audioSourceManager.canHandleCallAlert(user)) return
        // Tells the sender that the alert arrived
        send { sendCallalertResponse(arrayOf(user)) }
        runOnUiThread { callAlertModel.handleIncomingAlert(user, message) }
    }

    fun handle_SC_CALL_ALERT_RESPONSE(user: String) {
        Ln.i("Call alert delivered to $user")
        play(R.raw.alertsendok_s16)
        PTTListeners.showToast(getString(R.string.CallAlertDelivered))
    }

    /** Ambient listening of this device is not supported, so a request is only logged. */
    fun handle_SC_AMBIENT_LISTENING_REQUEST(user: String) {
        Ln.e("Ambient listening request from $user not supported on this device")
    }

    fun handle_SC_LOCATION_FINE(loc: IncomingTLV.PoCLocation) {
        val u = ContactList.getOrCreateUser(this, loc.user)
        u.lastLocation = loc.lastLocation
        val changed = listOf(u)
        locationListeners.forEach { it.updateUsersLocation(changed) }
        PTTListeners.onRedrawUsers()
    }

    companion object {
        private val BAD_ACCOUNT_CODES = setOf(2, 3, 4, 5, 10, 11, 12, 14)
        private const val FRAME_8K = 160
        private const val PING_INTERVAL_MS = 30_000L
        private const val RELOGIN_DELAY_S = 10

        lateinit var service: PTTService
            private set

        @Volatile
        var isActive = false
            private set

        private val _meSpeaking = MutableStateFlow(false)
        val meSpeaking: StateFlow<Boolean> get() = _meSpeaking

        @get:JvmName("meSpeakingValue")
        val isMeSpeaking: Boolean get() = _meSpeaking.value
        fun isMeSpeaking(): Boolean = isMeSpeaking

        private val _loginError = MutableStateFlow(PTTError.NO_ERROR)
        val loginError: StateFlow<PTTError> get() = _loginError

        private val _clientState = MutableStateFlow(ClientState.LOGGED_OUT)
        val clientState: StateFlow<ClientState> get() = _clientState

        private val _audioSocketState = MutableStateFlow(ConnectionListener.ConnectionEvent.DISCONNECTED)
        val audioSocketState: StateFlow<ConnectionListener.ConnectionEvent> get() = _audioSocketState

        @Volatile
        private var externalSpeakerPlugged = false
        @Volatile
        private var bluetoothSCOAttached = false

        fun setExternalSpeakerPlugged(plugged: Boolean) {
            externalSpeakerPlugged = plugged
        }

        fun isExternalSpeakerPlugged(): Boolean = externalSpeakerPlugged

        fun setBluetoothSCOAttached(attached: Boolean) {
            bluetoothSCOAttached = attached
        }

        fun isHeadsetPlugged(): Boolean = externalSpeakerPlugged || bluetoothSCOAttached
    }
}
