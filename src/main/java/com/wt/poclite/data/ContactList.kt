/*
 * Keeps process-wide registries of PTT groups and users and derives the filtered lists used for
 * display and for choosing talk targets. getOrCreateGroup and getOrCreateUser return the stored
 * instance for an id, so callers share one object per id. myGroupList holds the groups the account
 * belongs to, while serverContacts and the domain user list are replaced wholesale from server
 * data. getContacts picks among these sources according to PTTPrefs.showUsers.
 * selectOnlineTargetUser steps through that result and records its choice in the lastTargetUser
 * state flow.
 */
package com.wt.poclite.data

import android.content.Context

import com.wt.poclite.service.ContactListItem
import com.wt.poclite.service.GroupList
import com.wt.poclite.service.GroupRole
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.TalkTarget

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import roboguice.util.Ln

/**
 * Central registry of PTT groups and users.
 */
object ContactList {
    /**
     * Every group ever created; nothing here removes entries, and clear only resets them.
     */
    private val mGroups = CopyOnWriteArrayList<PTTGroup>()
    val groups: List<PTTGroup>
        get() = mGroups
    @get:JvmName("myGroupList")
    val myGroupList = CopyOnWriteArrayList<PTTGroup>()

    private val mDomainUsers = CopyOnWriteArrayList<PTTUser>()

    private val users = ConcurrentHashMap<String, PTTUser>()

    val serverContacts = CopyOnWriteArraySet<PTTUser>()

    /**
     * Uids for which subscribePresence has already returned true.
     */
    private val subscribedUsers = HashSet<String>()

    fun getAllUsers(): Map<String, PTTUser> = users
    val allUsers @JvmName("allUsers") get() = getAllUsers()

    fun getMyGroupList(): List<PTTGroup> = myGroupList

    val myGroupListExcludingListenOnly @JvmName("myGroupListExcludingListenOnly") get() = getMyGroupListExcludingListenOnly()
    /**
     * Broadcast groups are dropped unless the user manages that group or the app runs as a
     * dispatcher.
     */
    fun getMyGroupListExcludingListenOnly(): List<PTTGroup> {
        return myGroupList.filter { g ->
            g.roleInGroup == GroupRole.GROUPMANAGER ||
                    PTTPrefs.AppSettings.isDispatcher ||
                    !g.isBroadcast
        }
    }

    fun getMyGroupListJustBroadcast() = myGroupList.filter { g -> g.isBroadcast }

    val joinedGroups: List<PTTGroup> get() = myGroupList.filter { it.isJoined }

    val joinedNonEmergencyGroups @JvmName("joinedNonEmergencyGroups") get() = getJoinedNonEmergencyGroups()
    fun getJoinedNonEmergencyGroups() =
        myGroupList.filter { it.isJoined && it.id != PTTPrefs.emergencyGroup && !it.isBroadcast }

    fun getNonEmergencyGroups() = myGroupList.filter { it.id != PTTPrefs.emergencyGroup && !it.isBroadcast }

    /**
     * Prefers the home group among joined, non-emergency, non-broadcast groups, else the first
     * such group, else null.
     */
    fun getAnyGroup(): PTTGroup? {
        val joined = getJoinedNonEmergencyGroups()
        return joined.find { it.id == GroupList.homeGroup } ?: joined.firstOrNull()
    }

    fun getFencedGroups(): List<PTTGroup> = myGroupList.filter { !it.fences.isNullOrEmpty() }
    val fencedGroups @JvmName("fencedGroups") get() = getFencedGroups()

    /**
     * With CONTACTS_GROUP and no group, members of every joined non-emergency group are merged,
     * and union removes duplicates. CONTACTS_GROUP_DOMAIN uses the fetched domain users when that
     * feature is on, otherwise every user created so far.
     */
    fun getContacts(pg: PTTGroup? = null): Set<PTTUser> = when(PTTPrefs.showUsers) {
        PTTPrefs.ShowUsers.NONE -> emptySet()
        PTTPrefs.ShowUsers.CONTACTS -> serverContacts
        PTTPrefs.ShowUsers.CONTACTS_GROUP -> if (pg == null) {
            getJoinedNonEmergencyGroups().flatMap { it.memberList }.union(serverContacts)
        } else {
            pg.memberList.union(serverContacts)
        }
        PTTPrefs.ShowUsers.CONTACTS_GROUP_DOMAIN -> if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS))
            mDomainUsers.union(serverContacts)
        else
            users.values.union(serverContacts)
    }

    private val _lastTargetUser = MutableStateFlow<PTTUser?>(null)
    val lastTargetUser = _lastTargetUser.asStateFlow()

    fun updateLastTargetUser(user: PTTUser?) {
        _lastTargetUser.value = user
    }

    fun replaceDomainUsers(newList: ArrayList<PTTUser>) {
        mDomainUsers.clear()
        mDomainUsers.addAll(newList)
    }

    fun contactsWithoutMe(pg: PTTGroup? = null): List<PTTUser> {
        with (PTTPrefs) {
            val domain = authDomain
            val myUid = myUserID
            // Offline users are kept only when they are server contacts from another domain
            return getContacts(pg).filter { it.id != myUid && (it.isOnline || (it.nai.host != domain && it in serverContacts)) }
                .sortedBy { it.displayName }
        }
    }

    /**
     * Example with three contacts: if the last target is at index 2 and indexModifyFun adds 1,
     * index 3 wraps to 0; from index 0, subtracting 1 wraps to 2. A last target not in the list
     * selects the first contact without calling indexModifyFun. An empty list returns null and
     * leaves lastTargetUser unchanged.
     */
    fun selectOnlineTargetUser(pg: PTTGroup?, indexModifyFun: (Int) -> Int): PTTUser? {
        val list = contactsWithoutMe(pg)
        Ln.d("selectOnlineTargetUser: ${PTTPrefs.showUsers} ${list.size}")
        if (list.isEmpty()) return null
        val idx = list.indexOf(lastTargetUser.value)
        if (idx == -1) {
            _lastTargetUser.value = list.first()
        } else {
            val newIdx = indexModifyFun(idx)
            val indexOfTarget = when {
                newIdx < 0 -> list.size - 1
                newIdx < list.size -> newIdx
                else -> 0
            }
            _lastTargetUser.value = list[indexOfTarget]
        }
        return lastTargetUser.value
    }

    fun getOrCreateGroup(context: Context, uri: String): PTTGroup {
        return getGroup(uri) ?: run {
            // Re-reading through getGroup returns the first stored group with this id, so every
            // caller gets the same instance even if another thread added one first.
            mGroups.addIfAbsent(PTTGroup(context, uri))
            getGroup(uri)!!
        }
    }

    fun addGroupMember(pg: PTTGroup, pu: PTTUser) {
        pg.addMember(pu)

    }

    fun getOrCreateUser(context: Context, uid: String): PTTUser {
        if (!users.containsKey(uid)) {
            // putIfAbsent keeps the first PTTUser stored for a uid, and the following get returns
            // that one, so a user built by a thread that lost the race is discarded.
            users.putIfAbsent(uid, PTTUser(context, uid))
        }
        return users.get(uid)!!
    }

    fun findUser(uid: String?): PTTUser? = uid?.let { users[it] }

    /**
     * Groups stay registered but are emptied and marked not joined; only the membership list is
     * dropped.
     */
    fun clear() {
        groups.forEach {
            it.clear()
            it.setJoined(false)
        }
        myGroupList.clear()
    }

    fun addToGrouplist(group: PTTGroup) {
        myGroupList.addIfAbsent(group)
    }

    /**
     * A null list empties the contacts. Otherwise each entry reuses or creates its user, whose
     * display name is set to the nickname before the whole set is replaced.
     */
    fun addServerContacts(context: Context, list: List<ContactListItem>?) {
        if (list == null) {
            serverContacts.clear()
            return
        }
        val sc = list.map {
            val pu = getOrCreateUser(context, it.contact)
            pu.setDisplayName(it.nickname)
            pu
        }
        serverContacts.clear()
        serverContacts.addAll(sc)
    }

    /**
     * True only the first time a uid is seen, and always false when all domain users are fetched.
     */
    fun subscribePresence(uid: String): Boolean {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS)) {
            return false
        }
        return subscribedUsers.add(uid)
    }

    fun getGroup(uri: String?): PTTGroup? {
        uri ?: return null
        return mGroups.find { it.id == uri }
    }

    fun getGroup(target: TalkTarget?): PTTGroup? {
        // A non-group target gives null even if a group with the same uri exists.
        if (target == null || !target.isGroup) {
            return null
        }
        return mGroups.find { it.id == target.uri() }
    }

    fun getUser(uid: String?): PTTUser? {
        // Unlike getOrCreateUser, an unknown or empty uid returns null and creates nothing.
        if (uid.isNullOrEmpty()) return null
        return users.get(uid)
    }
}
