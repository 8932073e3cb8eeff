package com.wt.poclite.service

/**
 * TODO: This should probably be moved to viewmodel classes
 */
class AudioSource(val id: Int, private val priority: Int, val e2ee: Boolean) {
    /**
     * This client is currently receiving audio from a group or a user
     */
    val isGroupOrUser: Boolean get() = id > 0
    /**
     * Priority 100 marks a broadcast group and 255 a broadcast. Any other value is neither.
     */
    val isBroadcastGroup: Boolean get() = priority == 100
    val isBroadcast: Boolean get() = priority == 255


    /**
     * Equality and hashCode use id only. Sources that differ only in priority or e2ee collide in
     * sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioSource

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "AudioSource(id=$id, priority=$priority, e2ee=$e2ee)"
    }
}
