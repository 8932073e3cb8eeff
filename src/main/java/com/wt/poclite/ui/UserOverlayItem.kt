/*
 * Map marker for one user. The constructor renders the user's icon once through UserPainter and
 * anchors it at its centre, and getRelativeTime formats the stored date for display.
 */
package com.wt.poclite.ui

import android.content.Context
import android.location.Location
import android.text.format.DateUtils
import com.wt.poclite.data.PTTUser
import java.util.Date
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.OverlayItem

class UserOverlayItem(
    context: Context, point: GeoPoint, title: String, snippet: String,
    val user: PTTUser, val location: Location, private val date: Date
) : OverlayItem(title, snippet, point) {
    init {
        setMarker(UserPainter.paintUser(context, user, location))
        markerHotspot = OverlayItem.HotspotPlace.CENTER
    }

    /**
     * A date of 0 ms counts as unknown and gives an empty string. Otherwise the time reads
     * relative in minute steps, and switches to an absolute date once it is more than a week old.
     */
    fun getRelativeTime(context: Context): CharSequence =
            if (date.time == 0L) ""
            else DateUtils.getRelativeDateTimeString(
                context, date.time,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL
            )
}
