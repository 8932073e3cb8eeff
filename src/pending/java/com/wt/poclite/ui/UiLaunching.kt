package com.wt.poclite.ui

import android.content.Context
import android.content.Intent

import com.wt.poclite.applentiui.BackgroundGroupActivity
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.GroupRole
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiModel

import java.util.Random

import roboguice.util.Ln

/**
 * Functions for getting intents for UI elements (only)
 */

@Suppress("UNCHECKED_CAST")
private fun getEncryptedOneToOneIntentForced(uid: String, context: Context): Intent{
    // Does not check the one-to-one or E2EE settings, or whether a public key exists; callers must
    // do that first.
    val intent = EncryptedOneToOneActivity.newInstance(context)
    intent.putExtra("uid", uid)
    // NEW_TASK lets this start from a non-Activity context; SINGLE_TOP reuses an instance already
    // on top instead of stacking another.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    return intent
}

/** Private helper for the public getOneToOneChatIntent(user, context) */
@Suppress("UNCHECKED_CAST")
private fun getOneToOneChatIntent(uid: String, context: Context): Intent{
    val intent: Intent

    // The basic-client check comes before orientation, so a basic client never reaches
    // OneToOneChatActivity, even in portrait.
    when {
        PTTPrefs.isBasicClient() -> {
            //Let's select portrait-landscape
            intent = if(PTTPrefs.isPortrait(context))
                Intent(context, newPortraitOrLandscapeActivity(BasicGroupActivity::class))
            else
                Intent(context, BasicGroupActivityLandscape::class.java)
        }
        PTTPrefs.isPortrait(context) -> {
            intent = OneToOneChatActivity.newInstance(context)
        }
        else -> {
            //One-to-one activity found only from launcher
            intent = Intent(context, Launcher.getDispatcherStyleLandscapeClass())
        }
    }
    intent.putExtra("uid", uid)
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    return intent
}

/** Build a new intent for full duplex call to specified uid */
fun getFullDuplexCallInitIntent(user: PTTUser, context: Context): Intent {

    //Init full duplex call
    return getFullDuplexCallIntent(user, context, Random().nextInt().toString(), false)
}

/** Build a new intent for full duplex call when receiving broadcast for full duplex invitation */
fun getFullDuplexCallAnswerIntent(user: PTTUser, context: Context, sessionId: String): Intent {

    //Answer full duplex call
    return getFullDuplexCallIntent(user, context, sessionId, true)
}

/** Build a new intent for full duplex call to specified uid */
private fun getFullDuplexCallIntent(user: PTTUser, context: Context, sessionId: String, isCallAnswer: Boolean): Intent {
    val intent = if(PTTPrefs.isPortrait(context))
        Intent(context, newPortraitOrLandscapeActivity(FullDuplexCallActivity::class))
    else {
        Intent(context, FullDuplexCallActivityLandscape::class.java)
    }
    // The answering side must pass the inviter's sessionId unchanged so both ends refer to the
    // same call.
    intent.let{
        it.putExtra("uid", user.id)
        it.putExtra("isCallAnswer", isCallAnswer)
        it.putExtra("sessionId", sessionId)
        it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    return intent
}

/** Build a new intent for chat with specified uid */
fun getOneToOneChatIntent(user: PTTUser, context: Context): Intent {
    return getOneToOneChatIntent(user.id, context)
}



/**
 * Build a new intent for chat with specified uid
 * without checking the one-to-one settings
 */
@Suppress("UNCHECKED_CAST")
fun getOneToOneIntentForced(user: PTTUser, context: Context): Intent{
    val intent: Intent
    // Orientation is checked before basic client here, the reverse of getOneToOneChatIntent. A
    // portrait basic client gets BasicOneToOneActivity.
    when {
        PTTPrefs.isPortrait(context) -> {
            intent = BasicOneToOneActivity.newInstance(context)
        }
        PTTPrefs.isBasicClient() -> {
            intent = Intent(context, BasicOneToOneActivityLandscape::class.java)
        }
        else -> {
            intent = Intent(context, Launcher.getDispatcherStyleLandscapeClass())
        }
    }
    intent.putExtra("uid", user.uid)
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    return intent
}

fun getEncryptedOneToOneIntent(user: PTTUser, context: Context): Intent? {
    // Both conditions are required. A null return means no chat should open, so callers must
    // handle null.
    return if(!PTTPrefs.isOneToOneDisabled() && PTTPrefs.hasE2ee())
        getEncryptedOneToOneIntentForced(user.uid, context)
    else {
        Ln.i("encrypted 1-1 disabled by server or build settings")
        null
    }
}

/**
 * Build a new intent for chat with specified uid
 * Checks that one-to-one is enabled
 */
fun getOneToOneIntent(user: PTTUser, context: Context): Intent?{
    if(PTTPrefs.isOneToOneDisabled()){
        Ln.i("1-1 disabled by server or build settings")
        return null
    }
    // With this feature on there is never a fallback to plain one-to-one. A missing key gives a
    // toast and null.
    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE)) {
        Ln.d("ALWAYS_ENCRYPTED_ONETOONE")
        // No public key for the other party, show a toast and return
        if (!PkiModel.hasPublicKey(user.uid)) {
            Ln.e("No public key for ${user.uid}")
            //Toast
            PTTListeners.showToast(R.string.e2ee_not_possible)
            return null
        }
        return getEncryptedOneToOneIntentForced(user.uid, context)
    } else {
        return getOneToOneIntentForced(user, context)
    }
}

/**
 * Build a new intent for selected GROUP WITH extras FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP
 * */
fun getGroupIntentOutsideActivity(group: PTTGroup, context: Context): Intent{

    return getGroupIntent(group, context).apply{
        // Assigning flags replaces any flags set by getGroupIntent rather than adding to them.
        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
}


fun getGroupIntent(group: PTTGroup, context: Context, priority: Boolean = false): Intent{
    //With standard activity
    return if(PTTPrefs.isPortrait(context))
        // Priority maps to 5, otherwise 1. The landscape branch takes no priority at all.
        GroupActivity.newInstance(context, group.id, group.displayName, if(priority) 5 else 1)
    else
        RecorderLandscape.newInstance(context, group.id, group.displayName)
}

/** build background group intent.
 * broadcast groups get timer 0, others use the background group timer preference
 * */
fun getBackgroundGroupIntent(
        group: PTTGroup,
        context: Context,
        audioSource: AudioSource
        ): Intent{

    // Broadcast groups always get timer 0, whatever the background-timer preference says.
    if (audioSource.isBroadcastGroup()) {
        Ln.d("Starting broadcast group")

        // Only dispatchers and group managers may talk in a broadcast group. Everyone else is
        // listen-only.
        val listenOnly = !( PTTPrefs.AppSettings.isDispatcher() || group.roleInGroup == GroupRole.GROUPMANAGER )

        return Intent(context, newPortraitOrLandscapeActivity(BackgroundGroupActivity::class)).apply {
            putExtra("groupUri", group.id)
            putExtra("groupDisplayName", group.displayName)
            putExtra("audioSourceId", audioSource.id)
            putExtra("timer", 0)
            putExtra("listenOnly", listenOnly)
        }
    } else {
        val timer = PTTPrefs.getInteger(PTTPrefs.PREF_backgroundGroupTimer)

        // A timer of 0 or less means no background activity, so the normal group screen opens.
        // That intent carries no audioSourceId.
        return if (timer > 0){
            Intent(context,  newPortraitOrLandscapeActivity(BackgroundGroupActivity::class)).apply {
                putExtra("groupUri", group.id)
                putExtra("groupDisplayName", group.displayName)
                putExtra("audioSourceId", audioSource.id)
                putExtra("timer", timer)
            }
        } else
            getGroupIntent(group, context)
    }
}
