/*
 * Models a push-to-talk group: join state, member list, current speaker, geofences and the intents
 * that open its screens. setJoined and setJoining write the join state, and a collector started in
 * init clears the talking user whenever the group is not joined. Identity rests on nai: equals,
 * hashCode, toString, getId and the file name all derive from it, and the display name is cut from
 * nai.uri. isWithinFence caches the nearest fence distance, which getPresenceText shows for a
 * leave/join-fenced group that is not joined. Until setIcons runs, ic_group_online stays 0.
 */
package com.wt.poclite.data

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat

import com.wt.poclite.applentiui.BackgroundGroupActivity
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.CircleFence
import com.wt.poclite.service.FenceItem
import com.wt.poclite.service.GroupRole
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PolygonFence
import com.wt.poclite.ui.GroupActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.RecorderLandscape
import com.wt.poclite.ui.TalkTarget
import com.wt.poclite.ui.newPortraitOrLandscapeActivity

import fi.wt.media.PresenceStatus

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import roboguice.util.Ln

class PTTGroup(context: Context, name: String) : Messageable(context, name) {
    enum class JoinState {
        NOT_JOINED,
        JOINING,
        HAS_JOINED
    }
    enum class FenceType {
        LEAVEJOIN, NOTIFICATION;
        companion object {
            /**
             * Null or any unrecognised string yields LEAVEJOIN, the same as "leavejoin".
             */
            fun fromProtocolStr(str: String?) : FenceType {
                return if (str == "leavejoin")
                    LEAVEJOIN
                else if (str == "notification")
                    NOTIFICATION
                else
                    LEAVEJOIN
            }
        }
    }
    /**
     * Only setJoined and setJoining write this; other code reads the read-only joinState view.
     */
    private var _joinState = MutableStateFlow(JoinState.NOT_JOINED)
    val joinState: StateFlow<JoinState> get() = _joinState.asStateFlow()
    /**
     * Null until set; isLeaveJoinFenced treats null as not leave/join.
     */
    var fencetype: FenceType? = null
    // Before init: init's collector on the main thread may run while the constructor still runs
    private val _talkingUser =  MutableStateFlow<PTTUser?>(null)

    init {
        Ln.d("GROUPDEBUG PTTGroup %s created", name)
        // Example: uri "team*abc&x" gives "team", and "team&x" gives "team". The '*' check comes
        // first, so "a&b*c" gives "a&b". A uri with neither character is used whole.
        var displayName = nai.uri
        val starIdx = displayName.indexOf('*')
        displayName = if (starIdx != -1) {
            displayName.substring(0, starIdx)
        }
        else {
            val ampIdx = displayName.indexOf('&')
            if (ampIdx != -1) {
                displayName.substring(0, ampIdx)
            }
            else {
                displayName
            }
        }
        setDisplayName(displayName)
        // Runs on Dispatchers.Main. On NOT_JOINED or JOINING it drops any talking user, so no
        // speaker from an earlier session is shown. A StateFlow delivers its current value, so
        // this also runs once for the initial NOT_JOINED.
        joinState.onEach() { state ->
            Ln.d("GROUPDEBUG PTTGroup $name joinState $state")

            when(state) {
                JoinState.HAS_JOINED -> {
                }
                JoinState.NOT_JOINED -> {
                    _talkingUser.value = null
                }
                JoinState.JOINING -> {
                    _talkingUser.value = null
                }

            }

        }.launchIn(CoroutineScope(Dispatchers.Main))
    }

    /**
     * True only when at least one fence exists and the type is LEAVEJOIN.
     */
    val isLeaveJoinFenced : Boolean get() {
        return !fences.isNullOrEmpty() && fencetype == FenceType.LEAVEJOIN
    }

    val isBroadcast : Boolean get() {
        return groupType == "broadcast"
    }

    fun isJoining() : Boolean {
        return joinState.value == JoinState.JOINING
    }

    val isJoined : Boolean get() {
        return joinState.value == JoinState.HAS_JOINED
    }

    fun setJoined(b: Boolean) {
        if (b)
            _joinState.value = JoinState.HAS_JOINED
        else
            _joinState.value = JoinState.NOT_JOINED
    }
    /** Cached distance to fence */
    private var distanceToFence = 0.0

    /** True only if this group was previously inside the geofence */
    var wasWithinFence: Boolean? = null
    /** Is current position within the group geofences */
    fun isWithinFence(location: Location) : Boolean {
        // Stays at this value when fences is null or empty, and is then cached as distanceToFence.
        var minDistance = 41000000.0
        fences?.forEach {
            when(it) {
                is CircleFence -> {
                    // A negative circle distance counts as inside. The loop returns at the first
                    // such fence, so later fences are not measured.
                    minDistance = min(minDistance, it.distanceTo(location.latitude, location.longitude))
                    if (minDistance < 0) {
                        distanceToFence = minDistance
                        return true
                    }
                }
                is PolygonFence -> {
                    minDistance = min(minDistance, it.distanceTo(location.latitude, location.longitude))
                    // Inside is decided by isWithinPolygon rather than by the sign of the
                    // distance, though this fence's distance is still folded into minDistance
                    // first.
                    if (it.isWithinPolygon(location.latitude, location.longitude)) {
                        distanceToFence = minDistance
                        return true
                    }
                }
            }
        }
        // Reached only when no fence contains the point; the nearest distance is cached for
        // getPresenceText.
        distanceToFence = minDistance
        return false
    }

    var roleInGroup = GroupRole.NORMAL
    /** Broadcast groups are hidden from users who are neither dispatchers nor group managers */
    val shouldHideGroup: Boolean get() {
        if (isBroadcast) {
            // Same role test as getBackgroundGroupIntent uses for listen-only.
            val otherRoles = PTTPrefs.AppSettings.isDispatcher || roleInGroup == GroupRole.GROUPMANAGER
            if (!otherRoles)
                return true
        }

        return false
    }

    var fences: List<FenceItem>? = null

    @Volatile
    var poc_T2 = 30


    var groupType: String = "closed"

    /**
     * Group member list.
     */

    val memberList = CopyOnWriteArrayList<PTTUser>()

    /**
     * Linear scan by uid; returns the first match, or null when none matches.
     */
    fun findUser(uid: String): PTTUser? {
        memberList.forEach {
            if (it.uid == uid)
                return it
        }
        return null
    }

    fun hasUser(user: PTTUser): Boolean {
        // Relies on PTTUser equality, not on uid comparison.
        return memberList.contains(user)
    }

    fun clear() {
        memberList.clear()
    }


    var broadcastIntents: List<String>? = null

    /** Address of the .opus greeting played when the group is joined, from the group list */
    var joingreeting: String? = null

    /**
     * Icon priority is broadcast, then leave/join fence, then the themed icon cached by setIcons.
     * The tint then reflects joined or not joined.
     */
    override fun setPrescenceImage(imageView: ImageView) {
        if (isBroadcast) {
            imageView.setImageResource(R.drawable.ic_baseline_speaker_phone_24)
        }
        else if (isLeaveJoinFenced) {
            imageView.setImageResource(R.drawable.ic_outline_group_work_24)
        }
        else {
            imageView.setImageResource(ic_group_online)
        }
        val context = imageView.context
        ImageViewCompat.setImageTintList(imageView, getPresenceResourceTint(context))
    }
    override fun getPresenceText(context: Context) : String {
        return when(joinState.value) {
            JoinState.HAS_JOINED -> context.getString(R.string.AvailableInGroup1, countOnlineMembers())
            JoinState.JOINING -> context.getString(R.string.JoiningGroup)
            JoinState.NOT_JOINED -> {
                if (isLeaveJoinFenced) {
                    val distance = distanceToFence
                    // 0.0 is the initial cached value, so "N/A" shows before any isWithinFence
                    // call.
                    if (distance == 0.0)
                        context.getString(R.string.geofenceAwayKilometers, "N/A")
                    else {
                        // Example: 750 m gives "0.75"; 12,400 m gives "12" because toInt
                        // truncates. String.format uses the default locale, so the decimal
                        // separator can be a comma.
                        val kilometers = distance / 1000
                        if (kilometers < 1.0)
                            context.getString(
                                R.string.geofenceAwayKilometers,
                                String.format("%.2f", kilometers)
                            )
                        else
                            context.getString(R.string.geofenceAwayKilometers, kilometers.toInt().toString())
                    }
                } else {
                    context.getString(R.string.GroupNotJoined)
                }
            }
        }
    }

    private fun getPresenceResourceTint(context: Context): ColorStateList? {
        return if (!isJoined) {
            PTTUser.getPresenceResourceTint(context, PresenceStatus.Offline)
        }
        else {
            PTTUser.getPresenceResourceTint(context, PresenceStatus.Online)
        }
    }

    private fun countOnlineMembers() : Int {
        val myUserID = PTTPrefs.getMyUserID()
        var cnt = 0
        // Iterates a snapshot of the CopyOnWriteArrayList, so concurrent adds or removes do not
        // throw here.
        memberList.forEach {
            if (it.uid != myUserID && it.isOnline)
                cnt++
        }
        return cnt
    }

    val talkTarget by lazy {
        TalkTarget.newTarget(this)
    }

    /**
     * addIfAbsent keeps the list free of duplicates. The group id is added to the user's groups
     * whether or not the user was already present.
     */
    fun addMember(pu: PTTUser) {
        memberList.addIfAbsent(pu)
        pu.groups.add(id)
    }

    /**
     * Undoes both sides of the link that addMember created.
     */
    fun removeMember(pu: PTTUser) {
        memberList.remove(pu)
        pu.groups.remove(id)
    }

    val talkingUser : StateFlow<PTTUser?> get() = _talkingUser.asStateFlow()

    /** Some group member started talking */
    fun startSpeech(pu: PTTUser) {
        // A speaker not yet in the list is added before becoming talkingUser.
        addMember(pu)
        _talkingUser.value = pu
    }

    // Store timestamp when last speech ended
    var lastSpokenTime : Long = 0
        private set

    // Store the name of the last user that spoke in the group.
    var lastSpokenUser : String? = null
        private set


    fun finishedSpeech(username: String) {
        // Clears the speaker whatever username is passed; the name is only recorded.
        _talkingUser.value = null
        lastSpokenTime = System.currentTimeMillis()
        lastSpokenUser = username
    }

    /**
     * Matches equals, which compares only nai.
     */
    override fun hashCode(): Int {
        return nai.hashCode()
    }

    fun makeMembersFragmentName() : String {
        return id
    }

    fun makeChatFragmentName() : String {
        // Example: id "grp" gives "grp-chat", distinct from the members fragment name, which is
        // the bare id.
        return id + "-chat"
    }

    fun setJoining() {
        _joinState.value = JoinState.JOINING
    }

    fun getGroupIntentOutsideActivity(context: Context): Intent {
        val groupIntent = getGroupIntent(context)
        // NEW_TASK is required when the context is not an activity; CLEAR_TOP reuses an existing
        // instance of the target activity and closes anything above it.
        groupIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return groupIntent
    }
    fun getGroupIntent(context: Context, defaultToChat: Boolean = false): Intent {
        // Landscape opens RecorderLandscape and ignores defaultToChat. Portrait passes 5 for chat
        // or 1 otherwise.
        if (!PTTPrefs.isPortrait(context))
            return RecorderLandscape.newInstance(context, id, getDisplayName())
        return GroupActivity.newInstance(context, id, getDisplayName(), if (defaultToChat) 5 else 1)
    }

    fun getBackgroundGroupIntent(context: Context, audioSource: AudioSource): Intent {
        if (audioSource.isBroadcastGroup) {
            Ln.d("Starting broadcast group")
            // The user may talk only as a dispatcher or as manager of this group; everyone else
            // gets listenOnly.
            val dispatcherRole = PTTPrefs.AppSettings.isDispatcher || roleInGroup == GroupRole.GROUPMANAGER
            val openGroupIntent = Intent(context, newPortraitOrLandscapeActivity(BackgroundGroupActivity::class))
            openGroupIntent.putExtra("groupUri", id)
            openGroupIntent.putExtra("groupDisplayName", getDisplayName())
            openGroupIntent.putExtra("audioSourceId", audioSource.id)
            // Broadcast groups always pass a timer of 0.
            openGroupIntent.putExtra("timer", 0)
            // If not dispatcher, listening is allowed only
            openGroupIntent.putExtra("listenOnly", !dispatcherRole)
            return openGroupIntent
        }
        else {
            val timer = PTTPrefs.getInteger(PTTPrefs.PREF_backgroundGroupTimer)
            // A positive background timer opens the background screen with that timer. Zero or
            // less falls back to the normal group screen.
            if (timer > 0) {
                val openGroupIntent =
                    Intent(context, newPortraitOrLandscapeActivity(BackgroundGroupActivity::class))
                openGroupIntent.putExtra("groupUri", id)
                openGroupIntent.putExtra("groupDisplayName", getDisplayName())
                openGroupIntent.putExtra("audioSourceId", audioSource.id)
                openGroupIntent.putExtra("timer", timer)
                return openGroupIntent
            } else {
                return getGroupIntent(context)
            }
        }
    }

    var homegroupTimerValue: Int = 0

    override fun toString(): String {
        return nai.toString()
    }

    override fun getId(): String {
        return nai.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check rejects null and subclasses; after that only nai is compared.
        if (javaClass != other?.javaClass) return false
        other as PTTGroup
        if (nai != other.nai) return false

        return true
    }

    override fun getFileName(): String {
        // Example: "a*b&c" becomes "a_STAR_b_AMP_c.txt".
        return nai.uri.replace("*", "_STAR_").replace("&", "_AMP_") + ".txt"
    }

    /**
     * Assigned in init through setDisplayName, so it is set before any later getDisplayName call.
     */
    lateinit var tabName: String
        private set

    override fun getDisplayName() : String {
        return tabName
    }

    /** Set name displayed on this group TAB */
    fun setDisplayName(p_displayName: String) {
        tabName = p_displayName
    }

    companion object {
        var ic_group_online = 0
        fun setIcons(context: Context) {
            // Resolves the theme attribute only once; later calls keep the first value even when
            // given a different context.
            if (ic_group_online == 0)
                ic_group_online = PTTPrefs.getResourceId(R.attr.ic_group_36dp, context)
        }
    }
}
