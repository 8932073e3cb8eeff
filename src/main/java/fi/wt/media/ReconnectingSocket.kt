/*
 * Keeps one TCP or TLS connection to the server and publishes its lifecycle to registered
 * ConnectionListener objects. setNewHost stores the target and starts an async close of any old
 * socket, and openConnection later waits for that close before opening a new socket.
 * openConnection then sends a TLV login initializer and moves the state through CONNECTING to
 * CONNECTED, or through CONNECTION_ERROR to DISCONNECTED on failure. The socket and state fields
 * are shared by read, write and the close paths, and state changes are made under the instance
 * monitor. Once finishingConnection sets FINISHED, no later event changes the state and
 * openConnection refuses to run.
 */
package fi.wt.media

import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SystemNotifications
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R

import fi.wt.android.PTTLocationer
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.network.LegacyHTTP

import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArrayList

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import roboguice.util.Ln

/**
 * Manage keeping the connection open and
 * states once it is created.
 */
class ReconnectingSocket(private val service: PTTService) {
    /**
     * Only openConnection assigns this, and closeConnection sets it back to null, so null means no
     * connection has been opened since the last close.
     */
    @Volatile
    private var socket: Socket? = null
    /**
     * Together with port, this is set only by setNewHost; openConnection does nothing while it is
     * null.
     */
    private var hostname: String? = null
    private var port = 0

    /**
     * This is the state listeners are told about; it is changed only through setCurrentState.
     */
    @Volatile
    private var currentState: ConnectionListener.ConnectionEvent =
        ConnectionListener.ConnectionEvent.DISCONNECTED

    /**
     * This holds the state before the latest change and is replayed to new listeners by
     * addListener.
     */
    @Volatile
    private var lastState: ConnectionListener.ConnectionEvent = currentState

    /**
     * True while a close of the connection is in progress
     */
    @Volatile
    private var isClosingConnection = false
    /**
     * This counts openConnection calls since the last successful initializer send, including calls
     * that return early; it is reset to 0 only on success.
     */
    private var connOpenAttempts = 0

    /**
     * This holds the close launched by the last host change; openConnection joins it, and joining
     * an already finished job returns at once.
     */
    @Volatile
    private var pendingClose: Job? = null

    /**
     * Is there a connection of some kind open
     *
     * @return true if connection
     */
    val isConnected: Boolean
        get() = socket?.isConnected == true

    /**
     * Ignores repeated events. Otherwise it notifies listeners before the FINISHED and
     * DISCONNECTED→DISCONNECTING guards run, so listeners can see an event the stored state never
     * takes. Example: with state FINISHED, CONNECTING is reported as FINISHED→CONNECTING but the
     * state stays FINISHED.
     */
    private fun setState(
        event: ConnectionListener.ConnectionEvent,
        e: Exception? = null
    ) {
        Ln.i("setState $event")
        if (currentState == event) return
        for (l in listeners) l.connectionEvent(currentState, event, e)
        if (currentState == ConnectionListener.ConnectionEvent.FINISHED) return //can't change state if finished!
        if (currentState == ConnectionListener.ConnectionEvent.DISCONNECTED && event == ConnectionListener.ConnectionEvent.DISCONNECTING) {
            return
        }
        setCurrentState(event)
    }

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners from inside connectionEvent
     * without breaking the loop in setState.
     */
    private val listeners: MutableList<ConnectionListener> = CopyOnWriteArrayList<ConnectionListener>()

    /**
     * ADD a listener to listen if the connection state changes
     *
     * @param cli a ConnectionListener
     */
    fun addListener(cli: ConnectionListener) {
        Ln.i("AddListener")
        if (listeners.contains(cli)) return
        listeners.add(cli)
        // A new listener at once receives the last transition, so it learns the current state
        // without waiting for the next change.
        cli.connectionEvent(lastState, currentState, null)
    }

    fun removeListener(cli: ConnectionListener) {
        Ln.i("removeListener")
        listeners.remove(cli)
    }


    /**
     * This is used to set the host and port of the service server
     *
     * @param hostname Hostname of the PoC server
     * @param port Port number of the PoC server
     */
    fun setNewHost(hostname: String, port: Int) {
        Ln.i("setNewHost $hostname:$port")

        // The first call always differs because hostname starts null; the launched close then
        // finds no socket and returns.
        if (hostname != this.hostname || this.port != port) {
            pendingClose = doCloseConnection() //close an old connection
        }

        this.hostname = hostname
        this.port = port
    }

    /**
     * Open a new connection to the current host
     */
    fun openConnection() {
        connOpenAttempts++
        Ln.i("openConnection Request to open connection $connOpenAttempts")
        if (hostname == null) {
            Ln.e("No hostname!")
            return
        }
        val user = PTTPrefs.getMyUserID()
        if (user.isEmpty()) {
            Ln.e("UserID not yet set!")
            return
        }
        // The Pair's first value allows or blocks the connection; the second is the message shown
        // and logged when it is blocked.
        val allowedNetwork = service.bl.isAllowedNetwork()
        if (!allowedNetwork.first) {
            PTTListeners.showInStatusBar(allowedNetwork.second)
            PTTListeners.showToast(allowedNetwork.second)
            Ln.e("openConnection failed: " + allowedNetwork.second)

            // Perform auto sim switch for current sim if enabled
            if (PTTPrefs.PREF_autoSimSwitch.getValue()) {
                // If not allowed, we failed to connect.
                service.autoSimSwitcher.onNetworkTimeoutOrChange()
            }
        } else {
            // This blocks the calling thread until the close started by setNewHost finishes, so
            // that close cannot null or shut the socket opened below.
            pendingClose?.let { runBlocking { it.join() } }
            synchronized(this) {
                if (currentState == ConnectionListener.ConnectionEvent.FINISHED) {
                    Ln.w("Finished - will not open connection!")
                    return
                }
                if (currentState == ConnectionListener.ConnectionEvent.CONNECTING) {
                    Ln.w("Already connecting!")
                    return
                }
                // A CONNECTED state with no live socket falls through, so the stale socket is
                // closed and a fresh connect is attempted.
                if (currentState == ConnectionListener.ConnectionEvent.CONNECTED && socket!=null && socket!!.isConnected
                ) {
                    Ln.i("Open connection called and accepted, but already connected..just return...!")
                    return
                }
                Ln.i("First we close the old connection")
                // If an old socket exists, closing it emits DISCONNECTING and then DISCONNECTED
                // before the state moves to CONNECTING.
                closeConnection() //close old
                setState(ConnectionListener.ConnectionEvent.CONNECTING)
            }
            // This uses equality, so the sound and warning fire once, on the 12th attempt; later
            // failures do not repeat it until a success resets the counter.
            if (connOpenAttempts == 12) {
                Ln.i("Doing a disconnectedWarning")
                service.play(R.raw.error_s16)
                DeviceCompat.disconnectedWarning(service)

                // Perform auto sim switch for current sim if enabled
                if (PTTPrefs.PREF_autoSimSwitch.getValue()) {
                    service.autoSimSwitcher.onNetworkTimeoutOrChange()
                }
            }
            try {
                Ln.i("Open new connection to $hostname:$port")
                if (PTTPrefs.hasUDPAudio()) {
                    UDPMedia.initialize(hostname!!)
                }
                // TLS is chosen only when the port equals the companion value lAudioTLSPort, which
                // starts at 0.
                if (port == lAudioTLSPort) {
                    Ln.i("Connecting as TLS")
                    val tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // TLS trusts only what the managers built from this store accept; passing null
                    // key managers means no client certificate is offered.
                    tmf.init(LegacyHTTP.getLocalTrustStore())
                    val tls = SSLContext.getInstance("TLS")
                    tls.init(null, tmf.trustManagers, null)
                    socket = tls.socketFactory.createSocket(hostname!!, port)
                    val sslsocket = socket as SSLSocket
                    val protocols = sslsocket.supportedProtocols
                    // Example: supported ["TLSv1", "TLSv1.1", "TLSv1.2"] gives 12, so only TLSv1.2
                    // is enabled; with neither 1.2 nor 1.3 listed it stays 11.
                    var hasProtocol = 11
                    if (protocols != null) {
                        val protocols_count = protocols.size
                        for (k in 0 until protocols_count) {
                            val protocol = protocols[k]
                            // keep the highest supported version, whatever the list order
                            if ("TLSv1.3" == protocol)
                                hasProtocol = 13
                            else if ("TLSv1.2" == protocol && hasProtocol < 13)
                                hasProtocol = 12
                        }
                    }
                    when (hasProtocol) {
                        11 -> sslsocket.enabledProtocols = arrayOf("TLSv1.1") // Setting only TLS 1.1 for all devices supporting >=TLSv1.1
                        12 -> sslsocket.enabledProtocols = arrayOf("TLSv1.2") // Setting TLS 1.2 for all devices supporting >=TLSv1.2
                        13 -> sslsocket.enabledProtocols = arrayOf("TLSv1.3", "TLSv1.2") // Setting TLS 1.3 for all devices supporting >=TLSv1.3
                    }
                    // These are logged only; the list is the result of the when above.
                    val protocols_enabled = sslsocket.enabledProtocols
                    if (protocols_enabled != null) {
                        val protocols_enabled_count = protocols_enabled.size
                        for (m in 0 until protocols_enabled_count) {
                            val protocol_enabled = protocols_enabled[m]
                            Ln.d("TLS Enabled protocol: $protocol_enabled")
                        }
                    }
                } else {
                    socket = Socket(hostname!!, port)
                }
                SystemNotifications.startInForeground(service)
                // SO_LINGER 5 makes close wait up to five seconds for unsent data before the
                // socket is dropped.
                socket?.keepAlive = true
                socket?.setSoLinger(true, 5)
            } catch (uhe: UnknownHostException) {
                // UnknownHostException is a subclass of IOException, so it must be caught first.
                // Each handler reports CONNECTION_ERROR with the cause, then DISCONNECTED, leaving
                // connOpenAttempts raised.
                Ln.e(uhe, "UnknownHostException")
                // The two events are paired under the monitor so no other state change can slip
                // between them.
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, uhe)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            } catch (ioe: IOException) {
                Ln.e(ioe, "IOException")
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, ioe)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            } catch (nsae: NoSuchAlgorithmException) {
                Ln.e(nsae, "No algorithm")
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, nsae)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            } catch (kme: KeyManagementException) {
                Ln.e(kme, "Keymanagement exception")
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, kme)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            } catch (kse: KeyStoreException) {
                Ln.e(kse, "Keystore exception")
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, kse)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            } catch (ne: NullPointerException) {
                Ln.e(ne, "XXX Null?")
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, ne)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return
            }

            // Nothing is read back here; the state becomes CONNECTED once the initializer bytes
            // are written and flushed.
            try {
                Ln.i("Obtain input stream and send in initializer!")
                val initTLV = OutgoingTCPTLV()
                // A non-empty login_token selects the combined id-and-token command; an empty one
                // sends only the user id.
                if (login_token.isNotEmpty()) {
                    // authenticate with user id and login token
                    initTLV.putStringArray(
                        StreamCommands.SC_UID_LOGIN_TOKEN,
                        arrayOf(user, login_token)
                    )
                } else {
                    initTLV.putString(StreamCommands.SC_UID, user)
                }
                // protocol version
                initTLV.putShort16(
                    StreamCommands.SC_PROTOCOL_VERSION,
                    31.toShort()
                )
                // The empty SC_SUBSCRIBE_LOCATION entry is sent only when the mapOnly preference
                // is on.
                if (PTTPrefs.PREF_mapOnly.getValue()) //tell the server we are "mapOnly"
                    initTLV.putEmpty(StreamCommands.SC_SUBSCRIBE_LOCATION)

                //Send in current location
                DataPackage.setLocationForced(PTTLocationer.lastUnfilteredLocation.value, initTLV)
                val status = PTTPrefs.presenceStatus.value
                Ln.d("STATUSDEBUG on reconnect $status")
                initTLV.putPresenceStatus(status)

                if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS)) {
                    // subscribe to all contacts of the domain
                    val msg = "*"
                    // The single "*" entry asks for presence of every user rather than a named
                    // list.
                    initTLV.putStringArray(
                        StreamCommands.SC_SUBSCRIBE_PRESENCE,
                        arrayOf(msg)
                    )
                }
                val payload = initTLV.serialize()
                // If serialize returns null nothing is written, but the flush below still runs and
                // the state still becomes CONNECTED.
                if (payload != null) {
                    socket?.apply {
                        getOutputStream()?.apply {
                            write(payload)
                        }
                    }
                }
                socket?.apply {
                    getOutputStream()?.apply {
                        flush()
                    }
                }
                Ln.i("Connection opened")
                // Resetting here means the warning at attempt 12 counts only consecutive failed or
                // early-returning calls.
                connOpenAttempts = 0
            } catch (e: IOException) {
                Ln.e(e, "Connection open error")
                // Closing first emits DISCONNECTING and DISCONNECTED. The CONNECTION_ERROR and
                // DISCONNECTED events below then follow, giving
                // CONNECTING→DISCONNECTING→DISCONNECTED→CONNECTION_ERROR→DISCONNECTED.
                closeConnection()
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, e)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return  //exit if we can't send initializer
            } catch (e: NullPointerException) {
                Ln.e(e, "Connection open null error")
                closeConnection()
                synchronized(this) {
                    setState(ConnectionListener.ConnectionEvent.CONNECTION_ERROR, e)
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
                }
                return  //exit if we can't send initializer
            }
            synchronized(this) {
                setState(ConnectionListener.ConnectionEvent.CONNECTED)
            }
        }
    }

    /**
     * Asynchronously request that the connection will be closed
     */
    fun doCloseConnection(): Job = CoroutineScope(Dispatchers.IO).launch {
        // The coroutine uses a new IO scope tied to no lifecycle; the returned Job is what
        // openConnection joins.
        closeConnection()
    }

    /**
     * This runs the close on the caller's thread and returns once it has finished.
     */
    fun closeConnectionBlocking() {
        closeConnection()
    }


    /**
     * Synchronously request that the connection will be closed
     */
    private fun closeConnection() {
        Ln.i("closeConnection")
        // This flag check happens outside the monitor, so a second caller returns at once instead
        // of waiting for the first close.
        if (isClosingConnection) {
            Ln.i("Someone else already closing connection")
            return
        }
        isClosingConnection = true

        try {
            synchronized(this) {
                if (!isClosingConnection) {
                    Ln.e("No longer need to close connection")
                    return
                }

                // UDP media is closed even when there is no TCP socket, before the null check
                // returns.
                if (PTTPrefs.hasUDPAudio()) {
                    UDPMedia.closeConnection()
                }

                // With no socket no state event is emitted, so the state stays as it was.
                if (socket == null) {
                    Ln.d("No socket to close")
                    return
                }

                // This guard stops a nested or repeated close from emitting DISCONNECTING twice.
                if (currentState == ConnectionListener.ConnectionEvent.DISCONNECTING) {
                    Ln.e("Was already disconnecting")
                    return
                }
                //disconnecting
                setState(ConnectionListener.ConnectionEvent.DISCONNECTING)
                Ln.i("Closing socket (closed? " + socket?.isClosed + ") (connected?: " + socket?.isConnected + ")")
                // Input and output are shut separately so a failure in one still lets the other
                // and close run; each IOException is reported as DISCONNECTING_ERROR but does not
                // stop the close.
                try {
                    socket?.shutdownInput()
                } catch (ioe: IOException) {
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTING_ERROR, ioe)
                } catch (uoe: UnsupportedOperationException) {
                    Ln.d("shutdownInput unsupported")
                }
                try {
                    socket?.shutdownOutput()
                } catch (ioe: IOException) {
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTING_ERROR, ioe)
                } catch (uoe: UnsupportedOperationException) {
                    Ln.d("shutdownOutput unsupported")
                }
                try {
                    socket?.close()
                    Ln.i("Socket closed")
                } catch (e: Exception) {
                    Ln.e(e, "Error Closing socket")
                    setState(ConnectionListener.ConnectionEvent.DISCONNECTING_ERROR, e)
                } finally {
                    // The field is cleared even if close throws, so isConnected, read and write
                    // stop using the old socket.
                    socket = null //just to make sure..
                }
                Ln.i("Connection closed")
                // DISCONNECTED is reported after every close that got past the guards, including
                // ones that reported DISCONNECTING_ERROR.
                setState(ConnectionListener.ConnectionEvent.DISCONNECTED)
            }
        } finally {
            // The flag is cleared on every exit, including the early returns inside the monitor.
            isClosingConnection = false
        }
    }


    /**
     * Tell that this should never try to reconnect
     */
    internal fun finishingConnection() {
        Ln.i("finishingConnection")
        // This bypasses setState, so listeners are not told of FINISHED; from now on setState
        // still notifies them but never changes the state.
        setCurrentState(ConnectionListener.ConnectionEvent.FINISHED)
    }


    /**
     * Delegates to the socket's InputStream, which returns -1 at end of stream; with no socket it
     * throws instead of returning 0.
     */
    @Throws(IOException::class)
    fun read(b: ByteArray, offset: Int, length: Int): Int {
        val inputStream = socket?.getInputStream()
        if (inputStream != null) {
            return inputStream.read(b, offset, length)
        }
        throw IOException("No input stream - not connected")
    }

    /**
     * Each call flushes, so every buffer is pushed to the socket at once rather than batched.
     */
    @Throws(IOException::class)
    internal fun write(buffer: ByteArray, offset: Int, length: Int) {
        val outputStream = socket?.getOutputStream()
        if (outputStream != null) {
            outputStream.write(buffer, offset, length)
            outputStream.flush()
            Ln.d("Written " + length + " bytes")
            return
        }
        throw IOException("No output stream - not connected, cannot write $length")
    }

    /**
     * The old value is saved first so addListener can replay the last transition.
     */
    private fun setCurrentState(currentState: ConnectionListener.ConnectionEvent) {
        Ln.i("setCurrentState: $currentState")
        lastState = this.currentState
        this.currentState = currentState
    }

    companion object {
        /**
         * This is shared by all instances and read on each openConnection to choose the login
         * command.
         */
        var login_token: String = ""
        /**
         * A port equal to this value makes openConnection use TLS; at its default 0 no real port
         * matches.
         */
        var lAudioTLSPort: Int = 0
    }
}
