/*
 * Holds one remote user's presence, talking state, location and phone data, and turns them into
 * icons, tints, localized text and Android intents for calls and chat. Assigning status stamps
 * lastOnline when the user leaves an online-type status. setTalkingTarget drives both
 * isTalkingTarget and the isTalkingToMe flow. Identity rests only on nai: equals, hashCode and
 * colorHue all derive from it. setIcons has to load the shared icon before setPrescenceImage draws
 * it.
 */
package com.wt.poclite.data

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.core.widget.ImageViewCompat

import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiModel
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FullDuplexCallActivity
import com.wt.poclite.ui.FullDuplexCallActivityLandscape
import com.wt.poclite.ui.R
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.newPortraitOrLandscapeActivity

import fi.wt.media.PresenceStatus

import java.util.Random
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.osmdroid.views.overlay.OverlayItem

import roboguice.util.Ln

class PTTUser(context: Context, userNai: String) : Messageable(context, userNai) {
    var overlay : OverlayItem? = null

    var lastLocation: Location? = null
    var phone: String? = null
        set(value) {
            field = value
        }
    private var mDisplayName : String = userNai

    /**
     * Time when the user last went from an online state to an offline one.
     */
    var lastOnline : Long = 0
        private set

    var status : PresenceStatus = PresenceStatus.Unknown
        set(value) {
            // The stamp is taken only on an online-to-offline edge, so repeated offline updates
            // keep the first time the user dropped.
            if (field.isOnlineType  && value.isOnlineType == false) {
                lastOnline = System.currentTimeMillis()
            }
            field = value
        }

    /**
     * A copy-on-write set, so readers can iterate while other threads add or remove groups.
     */
    val groups = CopyOnWriteArraySet<Any>()

    /**
     * This value tells us which target the user is talking to. Empty string means that he is not talking.
     */
    @Volatile
    var isTalkingTarget : String = ""
        private set

    /**
     * True while the user is talking to me.
     */
    private val _isTalkingToMe : MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isTalkingToMe : StateFlow<Boolean> = _isTalkingToMe.asStateFlow()

    /**
     * Fixed at construction, so later display-name changes never alter the uid used by getId, isMe
     * and the key lookup.
     */
    val uid : String = nai.toString()

    // Hue derived from the hash code, kept within 0..360
    val colorHue : Float = MathUtils.clamp(Math.abs(hashCode() / 2.1474836E9f * 360.0f), 0.0f, 360.0f)

    companion object {
        // Zero means not yet loaded. setPrescenceImage reads this field, so setIcons must have run
        // first.
        var ic_user_online = 0

        fun setIcons(context: Context) {
            // Loads the themed icon only once. Later calls with another context keep the first
            // value.
            if (ic_user_online == 0) {
                ic_user_online = PTTPrefs.getResourceId(R.attr.ic_person, context)
            }
        }

        fun getPresenceResourceTint(context: Context, status: PresenceStatus): ColorStateList {
            // The when lists every status, so a new enum value causes a compile error here until
            // it is mapped.
            val tint = when (status) {
                PresenceStatus.MapOnly -> ContextCompat.getColor(context, R.color.applenti_blue)
                PresenceStatus.Online -> PTTPrefs.getColorByAttr(context, R.attr.colorUserOnline)
                PresenceStatus.Busy -> ContextCompat.getColor(context, R.color.wt_lightorange)
                PresenceStatus.Forced, PresenceStatus.Unavailable -> ContextCompat.getColor(context, R.color.emergency_red)
                PresenceStatus.Unknown, PresenceStatus.Offline -> ContextCompat.getColor(context,R.color.applenti_lightgrey)
            }
            return ColorStateList.valueOf(tint)
        }

        fun getPresenceResourceAndTint(context: Context, status: PresenceStatus): Pair<Int, ColorStateList>  {
            // MapOnly, Unknown and Offline fall to the else branch and get the broken-image icon.
            // The tint still follows the full status mapping.
            val resource: Int = when (status) {
                PresenceStatus.Online -> PTTPrefs.getResourceId(R.attr.ic_person, context)
                PresenceStatus.Forced -> R.drawable.ic_warning_black_24dp
                PresenceStatus.Busy, PresenceStatus.Unavailable -> R.drawable.ic_baseline_person_off_24
                else -> R.drawable.ic_baseline_broken_image_24
            }
            val tint: ColorStateList = getPresenceResourceTint(context, status)
            return Pair(resource, tint)
        }

        fun isAnonymous(uid: String) : Boolean {
            // An exact, case-sensitive match against one fixed address.
            return "anonymous@anonymous.invalid".equals(uid)
        }

    }

    /**
     * The flow is updated before the target, so an observer may briefly see the old target. The
     * sentinel is also stored as the target, so isTalking is then true as well. An empty value
     * clears both.
     */
    fun setTalkingTarget(value: String) {
        // Flag whether the user is talking to me
        _isTalkingToMe.value = value.equals("IS_TALKING_TO_ME")
        isTalkingTarget = value
    }

    val isTalking: Boolean get() {
        return isTalkingTarget.length > 0
    }

    override fun getDisplayName() : String {
        return mDisplayName
    }

    /**
     * For example, null, "" or "  " all store nai as the name, so after this call the display name
     * is never blank.
     */
    fun setDisplayName(s: String?) {
        // Use uid as display name, if name is blank.
        mDisplayName = if (s.isNullOrBlank()) nai.toString() else s
    }

    val name @JvmName("name") get() = getName()
    /**
     * Falls back to uid only when the display name is empty. This can happen only before
     * setDisplayName is called.
     */
    fun getName() : String {
        return if (getDisplayName().length > 0) {
            getDisplayName()
        } else {
            uid
        }
    }

    /**
     * @return true if user is not offline.
     */
    val isOnline: Boolean get() {
        val result = when (status) {
            // Forced and Unavailable count as online even though Unavailable is shown in the red
            // or person-off style.
            PresenceStatus.MapOnly,
            PresenceStatus.Busy,
            PresenceStatus.Online,
            PresenceStatus.Unavailable,
            PresenceStatus.Forced -> true
            PresenceStatus.Offline,
            PresenceStatus.Unknown -> false
        }
        return result
    }

    /**
     * @return true if user is fully online and available.
     */
    val isAvailable: Boolean get() {
        val result = when (status) {
            // Busy, Unavailable and MapOnly are online per isOnline but still not available. Only
            // Online and Forced pass both checks.
            PresenceStatus.Offline,
            PresenceStatus.Unknown,
            PresenceStatus.Unavailable,
            PresenceStatus.Busy,
            PresenceStatus.MapOnly -> false

            PresenceStatus.Forced, PresenceStatus.Online -> true
        }
        return result
    }

    val gsmCallIntent : Intent?
        get () {
            // Returns null when phone is null. Starting ACTION_CALL dials directly, so the app
            // needs the CALL_PHONE permission.
            var result : Intent? = null
            this.phone?.let {
                result = Intent(Intent.ACTION_CALL)
                result!!.data = Uri.parse("tel:$it")
            }
            return result
        }


    override fun getFileName(): String { return "USER_${nai}.txt" }

    override fun getId(): String {
        return uid
    }

    /**
     * Any two PTTUser objects with the same nai are equal, whatever their status or name. This
     * matches hashCode below, so set lookups work by nai.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(javaClass != other?.javaClass) return false
        other as Messageable
        if(nai != other.nai) return false
        return true
    }

    override fun hashCode(): Int {
        return nai.hashCode()
    }

    private fun getPresenceResourceTint(context: Context): ColorStateList {
        return getPresenceResourceTint(context, status)
    }

    /**
     * Returns localized presence text. An online user without a public key is shown as
     * unavailable when one-to-one encryption is always required.
     */
    override fun getPresenceText(context: Context): String {
        var result = ""
        val resource = when (status) {
            PresenceStatus.Offline -> R.string.Offline
            // This return leaves the whole function, so an Unknown user shows no presence text at
            // all.
            PresenceStatus.Unknown -> return ""
            PresenceStatus.MapOnly -> R.string.Map
            PresenceStatus.Online -> {
                // The key check runs on every call for an online user. Each miss logs an error.
                if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE) && PkiModel.hasPublicKey(uid).not()) {
                    Ln.e("No public key for $uid")
                    R.string.Unavailable

                } else {
                    R.string.Available
                }
            }
            PresenceStatus.Unavailable -> R.string.Unavailable
            PresenceStatus.Busy -> R.string.DoNotDisturb
            PresenceStatus.Forced -> R.string.ForcedStatus
        }
        result = context.getString(resource)
        return result
    }

    override fun toString(): String {
        return "${nai}"
    }

    val hasPhone: Boolean get() {
        return phone.isNullOrEmpty().not()
    }

    fun getFullDuplexCallInitIntent(context: Context): Intent {
        // A fresh random Int as text, which may be negative, e.g. "-1234". The answering side
        // passes this same id back through getFullDuplexCallAnswerIntent.
        val sessionId = Random().nextInt().toString()
        return getFullDuplexCallIntent(context, sessionId, false)
    }

    fun getFullDuplexCallAnswerIntent(context: Context, sessionId:String): Intent {
        return getFullDuplexCallIntent(context, sessionId, true)
    }

    /**
     * Create full duplex conversation intent for portrait or landscape screen
     */
    private fun getFullDuplexCallIntent(context: Context, sessionId: String, isCallAnswer: Boolean) : Intent {
        // The portrait preference decides which activity class receives the call. The extras are
        // the same in both cases.
        val intent = if (PTTPrefs.isPortrait(context)) {
            Intent(context, newPortraitOrLandscapeActivity(FullDuplexCallActivity::class))
        } else {
            Intent(context, FullDuplexCallActivityLandscape::class.java)
        }
        intent.apply {
            putExtra("uid", id)
            putExtra("isCallAnswer", isCallAnswer)
            putExtra("sessionId", sessionId)
            // NEW_TASK lets a non-activity context start it. SINGLE_TOP reuses an instance that is
            // already on top rather than stacking a second call screen.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return intent
    }
    fun getOneToOneChatIntent(context: Context): Intent {
        return Launcher.getOneToOneChatIntent(id, context)
    }
    val isMe: Boolean get() {
        // Compares with getId(), which is uid, so the match is on the network identity, not the
        // display name.
        return PTTPrefs.myUserID == id
    }

    override fun setPrescenceImage(imageView: ImageView) {
        // Draws the cached shared icon for every status. Only the tint changes, taken from the
        // current status.
        imageView.setImageResource(ic_user_online)
        val context = imageView.context
        ImageViewCompat.setImageTintList(
            imageView,
            getPresenceResourceTint(context)
        )
    }
}
