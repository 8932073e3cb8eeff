/*
 * Runs the receive loop for the TCP connection at urgent-audio priority. Each pass waits until the
 * socket is connected, reads at most 1540 bytes into a TCPDataPackage, and then drains every
 * complete block, dispatching its items to the service. CONNECTED events and stopThisThread both
 * notify the shared lock to wake a waiting pass early. Read errors close the socket and reopen it.
 * Parse errors close it and may schedule a fresh login.
 */
package fi.wt.media

import android.os.Process
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTService
import java.io.IOException
import roboguice.util.Ln

class TLVReaderThread(private val service: PTTService, private val reconnectingsocket: ReconnectingSocket) : Thread(), ConnectionListener {
    /**
     * Set from System.nanoTime on each drain pass, so it only serves for comparing intervals, not
     * as a clock time.
     */
    var lastIncomingPacketTime: Long = 0L
        private set
    @Volatile
    private var isRunning = true
    private val lock = java.lang.Object()
    private var millisecondsToWait = 50

    override fun connectionEvent(lastState: ConnectionListener.ConnectionEvent?, ce: ConnectionListener.ConnectionEvent, e: java.lang.Exception?) {
        if (ce == ConnectionListener.ConnectionEvent.CONNECTED) {
            synchronized(lock) { lock.notifyAll() }
        }
    }

    private fun waitForConnectionToBeReady(): Boolean {
        if (!reconnectingsocket.isConnected) {
            synchronized(lock) {
                try {
                    // Backoff grows by 1000 ms after each wait: 50, 1050, and so on up to 10050
                    // ms. The next value, 11050, exceeds 11000, so from then on every wait is a
                    // fixed 10000 ms. It resets to 50 once connected.
                    if (millisecondsToWait > 11000) {
                        lock.wait(10000)
                    } else {
                        lock.wait(millisecondsToWait.toLong())
                        millisecondsToWait += 1000
                    }
                } catch (e: InterruptedException) {
                    Ln.e(e, "Wait interrupted")
                }
            }
            // After stopThisThread no reconnect is tried, so the loop can end.
            if (isRunning) {
                Ln.d("Opening connection after wait")
                reconnectingsocket.openConnection()
            }
        }
        if (reconnectingsocket.isConnected) {
            millisecondsToWait = 50
        }
        // True means still unconnected; run then loops again and rechecks isRunning.
        return !reconnectingsocket.isConnected
    }

    private fun closeAndClean(dp: DataPackage) {
        dp.clear()
        reconnectingsocket.closeConnectionBlocking()
    }

    override fun run() {
        name = "TLVReaderThread"
        Ln.d("Starting run")
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val incoming = ByteArray(1540)
        var len: Int
        var err: String?
        reconnectingsocket.addListener(this)
        val tcpdp = TCPDataPackage()
        while (isRunning) {
            err = null
            if (waitForConnectionToBeReady()) {
                continue
            }
            try {
                len = reconnectingsocket.read(incoming, 0, incoming.size)
                // A -1 read marks the server close, but the blocks already buffered are still
                // handled below before the socket is reopened.
                if (len == -1) {
                    err = "Server closed the socket!"
                    Ln.e(err)
                } else {
                    tcpdp.acceptData(incoming, len)
                }
            } catch (ex: IOException) {
                Ln.e(ex, "Exception when reading socket")
                err = "Error reading socket " + ex.message
            }
            try {
                handleTLV(tcpdp)
            } catch (ex: Exception) {
                Ln.e(ex, "Error parsing or reading input TLV")
                PTTListeners.showToast("Network error: $ex")
                // After a parse failure the buffer and socket are cleared. Without a read error a
                // delayed relogin is scheduled and the reopen step is skipped. With a read error
                // the reopen block below still runs.
                sleep(3000)
                closeAndClean(tcpdp)
                if (err == null && isRunning) {
                    Ln.d("Relogin after exception")
                    service.doDelayedFreshLogin(5, "TLV_ERROR $ex")
                    continue
                }
            }
            // closeAndClean clears any partial block, so the reopened stream starts again at a
            // length header.
            if (err != null && isRunning) {
                Ln.i("Got error while thread still running, closing socket")
                try {
                    closeAndClean(tcpdp)
                } catch (e: java.lang.Exception) {
                    Ln.e(e, "Exception closing socket")
                } finally {
                    Ln.i("Reopening socket")
                    reconnectingsocket.openConnection()
                    Ln.i("Opened")
                }
            }
        }
        Ln.d("ending run")
        reconnectingsocket.removeListener(this)
    }

    private fun handleTLV(dp: DataPackage) {
        lastIncomingPacketTime = System.nanoTime()
        var tlv = dp.getIncomingTLV()
        while (tlv != null) {
            if (service.isLoggedIn()) {
                // Each item's handler failure is only logged, so later items still run; an invalid
                // item size thrown by the iterator escapes to run instead.
                for (item in tlv) {
                    try {
                        service.handleTLVItem(item)
                    } catch (ex: java.lang.Exception) {
                        Ln.e(ex, "Handler of incoming TLV failed")
                    }
                }
            } else {
                // Blocks are still taken out of the buffer, so data arriving before login is
                // dropped instead of queued.
                Ln.i("Ignoring incoming TLV since we're not logged in")
            }
            tlv = dp.getIncomingTLV()
        }
    }

    fun stopThisThread() {
        synchronized(lock) {
            // Clearing the flag under the lock and notifying makes a pending backoff wait return
            // at once.
            isRunning = false
            lock.notifyAll()
        }
    }
}
