/*
 * Extension functions that turn a user's presence status, or a group's join and fence state, into
 * an icon, a tint and a description text. All tints come from the single companion mapping
 * PTTUser.getPresenceResourceTint(context, status). Groups reuse that mapping by treating joined
 * as Online and not joined as Offline. The setIcons hooks fill the cached icon fields
 * ic_user_online and ic_group_online from theme attributes, and setPrescenceImage reads those
 * fields.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiModel

import fi.wt.media.PresenceStatus

import roboguice.util.Ln

/**
 * Handles all UI/Icon -related functions for groups and users
 */



/** User presence color & icon*/
fun PTTUser.getPresenceResourceTint(context: Context): ColorStateList {
    // Passes the user's current status, so single views and list rows get their colors from one
    // mapping.
    return PTTUser.getPresenceResourceTint(context, status)
}

/** Set resource and tint for presence icon imageview */
fun PTTUser.setPrescenceImage(imageView: ImageView) {

    // The icon is the cached field filled by setIcons, so only the tint changes with status.
    imageView.setImageResource(PTTUser.ic_user_online)
    ImageViewCompat.setImageTintList(imageView, getPresenceResourceTint(imageView.context))
}
/** Set correct tint for presence indicator imageview
 *  Status Map or Status offline -> color
 * */

fun PTTUser.Companion.getPresenceResourceTint(context: Context, status: PresenceStatus): ColorStateList {
    // The when has no else, so it has to cover every PresenceStatus value, and a new value needs a
    // branch here.
    val color: Int = when (status) {
        PresenceStatus.MapOnly ->
            //For map objects, use light blue
            ContextCompat.getColor(context, R.color.applenti_blue)
        // Online is resolved through a theme attribute so it follows the active theme, while the
        // other states use fixed colors.
        PresenceStatus.Online ->
            PTTPrefs.getColorByAttr(context, R.attr.colorUserOnline)
        PresenceStatus.Busy ->
            ContextCompat.getColor( context, R.color.wt_lightorange)
        PresenceStatus.Forced, PresenceStatus.Unavailable ->
            ContextCompat.getColor( context, R.color.emergency_red)
        PresenceStatus.Offline, PresenceStatus.Unknown -> {
            ContextCompat.getColor( context, R.color.applenti_lightgrey)
        }
    }
    // valueOf gives every view state the same single color.
    return ColorStateList.valueOf(color)
}



/** Set correct icon and presence indicator state for listview items.
 *  Status Map or Status offline -> color
 *
 *  Static
 *  */
fun PTTUser.Companion.getPresenceResourceAndTint(context: Context, status: PresenceStatus): Pair<Int, ColorStateList> {
    // Only Online, Forced, Busy and Unavailable get their own icon; MapOnly, Offline and Unknown
    // share the broken-image drawable and differ only by tint, blue for MapOnly and grey for the
    // others.
    val icon: Int = when (status) {
        PresenceStatus.Online ->
            //Get user icon from the theme attribute
            PTTPrefs.getResourceId(R.attr.ic_person, context)
        PresenceStatus.Forced -> R.drawable.ic_warning_black_24dp
        PresenceStatus.Busy, PresenceStatus.Unavailable -> R.drawable.ic_baseline_person_off_24
        else -> R.drawable.ic_baseline_broken_image_24
    }
    return Pair(icon, getPresenceResourceTint(context, status))
}


/** Get a description string for presence status */
fun PTTUser.getPresenceText(context: Context): String {
    // Most branches yield a string id for this getString call, but the Online-without-key branch
    // and the else branch return straight from the function.
    return context.getString(when(status){
        PresenceStatus.Offline -> {
            R.string.Offline
        }
        PresenceStatus.Online -> {
            // With always-encrypted one-to-one, getOneToOneIntent refuses users with no public
            // key, so an online user without a key is shown as Unavailable.
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE) &&
                    !PkiModel.hasPublicKey(uid)) {
                Ln.e("No public key for $uid")
                return context.getString(R.string.Unavailable)
            }
            R.string.Available
        }
        PresenceStatus.Busy -> {
            R.string.DoNotDisturb
        }
        PresenceStatus.Unavailable -> {
            R.string.Unavailable
        }
        PresenceStatus.MapOnly -> {
            R.string.Map
        }
        PresenceStatus.Forced -> {
            R.string.ForcedStatus
        }
        else -> {
            // Every other status has its own branch, so this else covers only Unknown, which gets
            // an empty text.
            return ""
        }
    })
}

/** Hook for user icons */
fun PTTUser.Companion.setIcons(context: Context){
    // Zero means the value is not resolved yet. Once it is set it is never read again from the
    // theme, so a later theme change does not update it.
    if(ic_user_online == 0)
        ic_user_online = PTTPrefs.getResourceId(R.attr.ic_person, context)
}

fun PTTGroup.Companion.setIcons(context: Context){
    if(ic_group_online == 0)
        ic_group_online = PTTPrefs.getResourceId(R.attr.ic_group_36dp, context)
}

/** Set resource and tint for presence icon imageview */
fun PTTGroup.setPrescenceImage(imageView: ImageView) {

    // Broadcast is checked first, so a group that is both broadcast and fenced shows the speaker
    // icon.
    when {
        this.isBroadcast() -> imageView.setImageResource(R.drawable.ic_baseline_speaker_phone_24)
        this.isLeaveJoinFenced() -> imageView.setImageResource(R.drawable.ic_outline_group_work_24)
        else -> imageView.setImageResource(PTTGroup.ic_group_online)
    }
    ImageViewCompat.setImageTintList(imageView, getPresenceResourceTint(imageView.context))
}

/** Set correct tint for presence indicator imageview
 *  Status Map or Status offline -> color
 * */
fun PTTGroup.getPresenceResourceTint(context: Context): ColorStateList {
    return if (!this.isJoined())
        PTTUser.getPresenceResourceTint(context, PresenceStatus.Offline)
    else
        PTTUser.getPresenceResourceTint(context, PresenceStatus.Online)
}


/** Get a description string for group join or fence status */
fun PTTGroup.getPresenceText(context: Context): String {
    return when(joinState.value) {
        PTTGroup.JoinState.NOT_JOINED -> {
            when {
                isLeaveJoinFenced() -> {
                    when {
                        // A distance of exactly 0.0 is treated as unknown and shown as N/A.
                        distanceToFence == 0.0 -> {
                            context.getString(R.string.geofenceAwayKilometers, "N/A")
                        }
                        (distanceToFence / 1000.0) < 1 -> {
                            context.getString(
                                    R.string.geofenceAwayKilometers,
                                    String.format("%.2f", distanceToFence / 1000.0))
                        }
                        else -> {
                            context.getString(
                                    R.string.geofenceAwayKilometers,
                                    (distanceToFence / 1000.0).toInt().toString())
                        }
                    }
                }
                else -> context.getString(R.string.GroupNotJoined)
            }
        }
        PTTGroup.JoinState.JOINING -> {
            context.getString(R.string.JoiningGroup)
        }
        PTTGroup.JoinState.HAS_JOINED -> {
            // The joined text takes the current count of online members as its format argument.
            context.getString(R.string.AvailableInGroup1, countOnlineMembers())
        }
    }
}
