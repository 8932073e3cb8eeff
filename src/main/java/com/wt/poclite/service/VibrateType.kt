/*
 * Lists six vibration events: errors, connection changes, joining a channel and speech start.
 */
package com.wt.poclite.service

enum class VibrateType {
    ERROR,
    CONNECTED,
    DISCONNECTED,
    SPEECH_ERROR,
    JOIN_CHANNEL,
    START_SPEECH,
}
