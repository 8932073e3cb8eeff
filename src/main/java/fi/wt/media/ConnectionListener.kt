/*
 * Callback receiving connection state changes as an old state, which may be null, a new state and
 * an optional exception.
 */
package fi.wt.media

interface ConnectionListener {
    enum class ConnectionEvent {
        FINISHED, CONNECTING, CONNECTION_ERROR, CONNECTED, DISCONNECTING, DISCONNECTING_ERROR, DISCONNECTED
    }

    fun connectionEvent(oldState: ConnectionEvent?, newState: ConnectionEvent,
                        exception: Exception?)
}
