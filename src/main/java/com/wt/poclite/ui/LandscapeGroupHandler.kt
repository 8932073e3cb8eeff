/*
 * Keeps the landscape screen's action-bar tabs in step with the user's PTT groups and shows the
 * members and chat fragments of whichever group is active. updateGroups and addGroup append to
 * tabGroups and to the tab bar in the same order, so a tab's position is its index in tabGroups.
 * Tab selection, selectGroup, activeGroup and onLoginOrResume all go through setActiveGroup, which
 * tells the bound service and then, on the UI thread, attaches the group's fragments while
 * detaching the previous ones. Fragments are looked up by tags built from the group, so presence
 * and message callbacks reach them without stored references, and clear removes them together with
 * all tabs.
 */
package com.wt.poclite.ui

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentTransaction
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.GroupList
import com.wt.poclite.service.PTTPrefs
import roboguice.util.Ln

class LandscapeGroupHandler ( private val recorder: RecorderLandscape): ActionBar.TabListener {

    /**
     * Groups in tab order; onTabSelected and selectGroup rely on index i here being tab i.
     */
    private val tabGroups = ArrayList<PTTGroup>()
    /**
     * Kept across pauses so onLoginOrResume can show the same group again.
     */
    private var mActiveGroup: PTTGroup? = null
    /**
     * The attached members fragment, remembered so the next switch can detach it instead of
     * leaving two groups' fragments in one container.
     */
    private var activeGroupFrag: LandscapeGroupMembersFragment? = null
    /**
     * Same role as activeGroupFrag, for the chat container.
     */
    private var activeChatFragment: WebChatFragment? = null

    fun onLoginOrResume() {
        Ln.d("onLoginOrResume()")
        // This could be inside a separate GroupHandler
        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_MAP)) {
            // Looked up by tag so the map is added at most once; the immediate commit makes it
            // exist before group fragments are re-attached.
            val fragmentMap = recorder.supportFragmentManager.findFragmentByTag("WTMapFragment")
            if (fragmentMap == null) {
                Ln.i("Making new MapFragment")
                val map = MapFragmentInterface.newInstance(recorder)
                this.recorder.supportFragmentManager.beginTransaction().add(
                        R.id.SWfragment_container, map,
                        "WTMapFragment"
                ).commitNowAllowingStateLoss()
            }
        }
        // Re-running setActiveGroup re-notifies the service and re-attaches this group's fragments
        // after login or resume.
        if (mActiveGroup != null)
            setActiveGroup(mActiveGroup!!)
    }

    /**
     * Returns null only for a null group; otherwise the tagged fragment is reused if the manager
     * still holds it, or created.
     */
    private fun makeActiveGroupFragment(group: PTTGroup?): LandscapeGroupMembersFragment? {
        var fragment: LandscapeGroupMembersFragment? = null
        if (group == null) {
            Ln.e("No group, so no group fragment")
            return fragment
        }

        val tmpf = recorder.supportFragmentManager.findFragmentByTag(group.makeMembersFragmentName())
        if (tmpf is LandscapeGroupMembersFragment) {
            fragment = tmpf
        }
        if (null == fragment) {
            Ln.i("Making new group fragment")
            // Detaching the old fragment and adding the new one share one transaction, and
            // executePendingTransactions applies it right away.
            fragment = LandscapeGroupMembersFragment.newInstance(group, PTTPrefs.getMyUserID())
            val transaction = recorder.supportFragmentManager.beginTransaction()
            if (null != activeGroupFrag) transaction.detach(activeGroupFrag!!)
            transaction.add(
                    R.id.fragment_container, fragment,
                    group.makeMembersFragmentName()
            )
            transaction.commitAllowingStateLoss()
            recorder.supportFragmentManager.executePendingTransactions()
        } else if (fragment.isDetached) {
            val transaction = recorder.supportFragmentManager.beginTransaction()
            // When the detached fragment is itself activeGroupFrag, it must not also be detached
            // in the same transaction as its attach.
            if (activeGroupFrag != fragment) {
                Ln.d("Removing previous groupfragment")
                if (null != activeGroupFrag) transaction.detach(activeGroupFrag!!)
            }
            fragment.onNewPresence(group)
            transaction.attach(fragment)
            transaction.commitAllowingStateLoss()
            recorder.supportFragmentManager.executePendingTransactions()
        }
        activeGroupFrag = fragment
        return fragment
    }

    val currentGroupIndex : Int get() {
        val bar = recorder.supportActionBar

        // -1 when the activity has no support action bar.
        return bar?.selectedNavigationIndex ?: -1
    }

    val isEmpty: Boolean get() {
        return tabGroups.isEmpty()
    }

    fun clear() {
        Ln.i("Clearing group and contacts fragments")
        // One transaction removes both the chat and members fragments of every tabbed group.
        val transaction = recorder.supportFragmentManager.beginTransaction()
        for (group in tabGroups) {
            val cf = recorder.supportFragmentManager.findFragmentByTag(group.makeChatFragmentName())
            val fragment: WebChatFragment? = if (cf is WebChatFragment) {
                cf
            } else {
                null
            }
            if (null != fragment) {
                transaction.remove(fragment)
            }
            val groupFragmentCandidate = recorder.supportFragmentManager.findFragmentByTag(
                    group.makeMembersFragmentName())
            val groupFragment: LandscapeGroupMembersFragment? = if (groupFragmentCandidate is LandscapeGroupMembersFragment) {
                groupFragmentCandidate
            } else {
                null
            }
            if (groupFragment != null) {
                transaction.remove(groupFragment)
            }
        }
        try {
            transaction.commitAllowingStateLoss()
        } catch (ise: IllegalStateException) {
            Ln.e(ise, "Could not clear fragments")
            // If the commit throws, tabs, tabGroups and the active state are all left as they
            // were.
            return
        }
        try {
            recorder.supportFragmentManager.executePendingTransactions()
        } catch (ignore: IllegalStateException) {
            // Ignored, clearing goes on
        }
        // A null group skips the service call, and the queued UI work only logs errors.
        setActiveGroup(null)
        activeGroupFrag = null
        activeChatFragment = null
        // Tabs and tabGroups are emptied together so positions stay aligned for the next
        // updateGroups.
        recorder.supportActionBar?.removeAllTabs()
        tabGroups.clear()
    }

    /**
     * More than one group can be passed switchto=true, and the last one added that way ends up
     * active. Example: groups A,B,C, home group C, startindex 0: A is switched to via startindex,
     * B is not, C is switched to as home, so C ends up active. Hidden groups still increment
     * counter, so startindex counts the source list, not tabs.
     */
    fun updateGroups(startindex: Int = -1) {

        var homegroup = 0
        var counter = 0
        for (group in ContactList.getMyGroupList()) {
            Ln.d("adding group " + group.id)
            if (GroupList.homeGroup == group.id) { // if this is the home group activate this first
                addGroup(group, true)
                homegroup = 1
            } else if (homegroup == 0 && counter == startindex) { // if startindex was set make this active
                addGroup(group, true)
            } else if (counter == 0 && startindex == -1) {// activate the first group
                addGroup(group, true)
            } else {
                addGroup(group, false)
            }
            counter++
        }
    }

    fun addGroup(group: PTTGroup, switchto: Boolean) {
        Ln.d("Adding group ${group.id} switch $switchto")
        val bar = recorder.supportActionBar
        // Hidden groups get neither a tab nor a tabGroups entry, which keeps both lists the same
        // length.
        if (group.shouldHideGroup) {
            Ln.d("Not adding broadcast group when not dispatcher/manager")
            return
        }
        // An existing group only has its tab icon refreshed, found by matching the tab tag to the
        // group id, and is selected if asked.
        if (tabGroups.contains(group)) {
            Ln.d("Already existed")
            val tabCount = bar?.tabCount ?: 0
            for (index in 0 until tabCount) {
                val tab = bar?.getTabAt(index)
                if (group.id == tab?.tag) {
                    tab.setIcon(getPresenceImage(group).drawable)
                    break
                }
            }
            if (switchto) {
                selectGroup(group)
            }
            return
        }
        // Appended before its tab is added, so the new tab's position matches this index.
        tabGroups.add(group)
        if (switchto) {
            setActiveGroup(group)
        }

        // Add a tab for the group
        val actionBar = recorder.supportActionBar
        actionBar?.addTab(
                actionBar.newTab().setText(group.tabName).setTag(group.id)
                        .setTabListener(this).setIcon(getPresenceImage(group).drawable),
                switchto
        )
    }

    /**
     * Icon priority is broadcast, then leave/join fenced, then plain online; joined groups are
     * tinted colorOnPrimary and others light grey. Callers only use the drawable.
     */
    private fun getPresenceImage(group: PTTGroup): ImageView {
        val imageView: ImageView = ImageView(recorder)
        if (group.isBroadcast) {
            imageView.setImageResource(R.drawable.ic_baseline_speaker_phone_24)
        } else if (group.isLeaveJoinFenced) {
            imageView.setImageResource(R.drawable.ic_outline_group_work_24)
        } else {
            imageView.setImageResource(PTTGroup.ic_group_online)
        }
        if (group.isJoined) {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(
                    PTTPrefs.getColorByAttr(
                            recorder,
                            com.google.android.material.R.attr.colorOnPrimary
                    )
            ))
        } else {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(
                    ContextCompat.getColor(
                            recorder, R.color.applenti_lightgrey
                    )
            ))
        }
        return imageView
    }

    fun onLeaveGroup(groupname: String) {
        Ln.d("left group $groupname")
        // Rebuilds from the contact list; groups already tabbed keep their tab and only have their
        // icon refreshed.
        updateGroups()
    }

    /**
     * Reading this has a side effect: with no active group yet, the first tab group is made
     * active.
     */
    val activeGroup: PTTGroup? get() {
        if (mActiveGroup == null && tabGroups.size > 0) {
            setActiveGroup(tabGroups[0])
            Ln.d("Active group is %s", mActiveGroup!!.id)
        }
        return mActiveGroup
    }

    /**
     * Show the Fragments of the group
     */
    private fun setActiveGroup(group: PTTGroup?) {
        // State and service are updated on the calling thread, while the fragment swap is posted
        // to the UI thread.
        mActiveGroup = group
        group?.let {
            recorder.mBoundService?.setActiveGroup(it)
        }
        recorder.runOnUiThread {
            makeActiveGroupFragment(group)
            makeActiveChatFragment(group)
        }
    }

    /**
     * Returns null for a null group, when messaging is hidden, or while a user chat fragment is
     * shown; in those cases activeChatFragment is left unchanged.
     */
    private fun makeActiveChatFragment(group: PTTGroup?) : WebChatFragment? {
        if (null == group) {
            Ln.e("No group, so no group chat fragment")
            return null
        }
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_MESSAGING)) {
            return null
        }
        if (recorder.hasUserChatFragment()) {
            Ln.i("User chat fragment active, let's not show group chat")
            return null
        }
        var fragment: WebChatFragment?
        val tmpf = recorder.supportFragmentManager.findFragmentByTag(group.makeChatFragmentName())
        // Unlike the members fragment, a reused chat fragment is re-attached without any refresh
        // call.
        fragment = if (tmpf is WebChatFragment) {
            tmpf
        } else {
            null
        }
        if (null == fragment) {
            Ln.d("No GroupChatFragment, creating new")
            fragment = WebChatFragment.newInstance(recorder, group, null)
            val transaction = recorder.supportFragmentManager.beginTransaction()
            if (null != activeChatFragment) transaction.detach(activeChatFragment!!)
            transaction.add(R.id.NEfragment_container, fragment, group.makeChatFragmentName())
            transaction.commitAllowingStateLoss()
            recorder.supportFragmentManager.executePendingTransactions()
        } else {
            Ln.d("GroupChatFragment was already there")
            if (fragment.isDetached) {
                val transaction = recorder.supportFragmentManager.beginTransaction()
                if (activeChatFragment != fragment) {
                    Ln.d("Removing previous chatfragment")
                    if (null != activeChatFragment) transaction.detach(activeChatFragment!!)
                }
                transaction.attach(fragment)
                transaction.commitAllowingStateLoss()
                recorder.supportFragmentManager.executePendingTransactions()
            }
        }
        activeChatFragment = fragment
        return fragment
    }

    fun selectGroup(desiredGroup: PTTGroup?) {
        if (null == desiredGroup) return
        val n = tabGroups.size
        var i = 0
        while (i < n) {
            // Matches by identity, so a group equal to a listed one but a different instance
            // selects nothing.
            if (desiredGroup === tabGroups[i]) {
                setActiveGroup(desiredGroup)
                recorder.supportActionBar?.setSelectedNavigationItem(i)
            }
            i++
        }
    }


    override fun onTabReselected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {

    }

    /**
     * The tab position is used directly as an index into tabGroups; a position outside it is only
     * logged.
     */
    override fun onTabSelected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {
        val position = tab.position
        Ln.d("onTabSelected %d", position)
        try {
            val group = tabGroups[position]
            Ln.d("Selected group " + group.id)
            setActiveGroup(group)
        } catch (ioor: IndexOutOfBoundsException) {
            Ln.e(ioor, "Cannot select group %d", position)
        }
    }

    override fun onTabUnselected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {

    }

    fun redrawUsers() {
        Ln.d("PRESDEBUG redrawusers")
        // Only the currently shown members fragment is refreshed.
        if (mActiveGroup != null && activeGroupFrag != null) {
            activeGroupFrag!!.onNewPresence(mActiveGroup!!, recorder)
        }
    }

    fun onGroupMessage(group: PTTGroup) {
        Ln.d("Received group message for %s", group.id)
        // The message reaches the group's chat fragment even when it is detached, as long as the
        // manager still holds it under its tag.
        if (tabGroups.contains(group)) {
            val cf = recorder.supportFragmentManager.findFragmentByTag(group.makeChatFragmentName())
            val chatFragment: WebChatFragment? = if (cf is WebChatFragment) {
                cf
            } else {
                null
            }
            chatFragment?.onNewMessage(recorder, group)
        } else Ln.d("But group doesn't exist")
    }

    fun onGroupPresence(pocgr: PTTGroup) {
        Ln.d("Received group presence for $pocgr")
        // Same lookup as onGroupMessage, but delivering presence to the group's members fragment.
        if (tabGroups.contains(pocgr)) {
            val gf = recorder.supportFragmentManager.findFragmentByTag(pocgr.makeMembersFragmentName())
            val groupFragment: LandscapeGroupMembersFragment? = if (gf is LandscapeGroupMembersFragment) {
                gf
            } else {
                null
            }
            groupFragment?.onNewPresence(pocgr, recorder)
        } else Ln.d("But group doesn't exist")
    }


}
