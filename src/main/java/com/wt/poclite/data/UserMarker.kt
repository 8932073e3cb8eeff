/*
 * Bundles map marker options with a user's position time, accuracy, title, snippet and presence
 * for display on a map. As a data class, equality and copy cover all six constructor values, the
 * private ones too.
 */
package com.wt.poclite.data

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils

import com.google.android.gms.maps.model.MarkerOptions

import fi.wt.media.PresenceStatus

data class UserMarker(val markerOptions: MarkerOptions,
                      private val time: Long,
                      val accuracy: Float,
                      val title: String,
                      val snippet: String,
                      private val status : PresenceStatus) {


    fun getRelativeTime(context: Context) : CharSequence {
        // A time of 0 yields an empty string rather than a date near the epoch.
        return if (time == 0L) {
            ""
        } else {
            // Times are shown with minute resolution. Anything older than a week shows as a date
            // rather than as relative text.
            DateUtils.getRelativeDateTimeString(
                context,
                time,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
            )
        }
    }

    companion object {
        /**
         * Shared by all markers. The alpha is 150 of 255, so the colour is partly transparent.
         */
        val circleColor : Int = Color.argb(150, 154, 196, 234)
    }
}
