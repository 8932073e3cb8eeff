/*
 * Shows the user's talk groups in a list and lets each row open a popup menu of group actions.
 * updateGroups rebuilds the shared list from ContactList, and the adapter draws rows straight from
 * that list. Group join, leave and update events from PTTListeners trigger a rebuild, while
 * user-redraw and speaking events only repaint rows. Tapping a row's menu button stores the group
 * in menuTarget before the popup opens, and onMenuItemClick then acts on that stored group through
 * PTTPrefs or the host activity. The host activity must implement Callback, which onAttach checks.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.ListFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.value
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.GroupsListRowBinding
import roboguice.util.Ln

class GroupListFragment : ListFragment(), PopupMenu.OnMenuItemClickListener {
    /**
     * The adapter is built on this same ArrayList, so clearing and refilling it and then calling
     * notifyDataSetChanged is enough to update the rows.
     */
    private val list = ArrayList<PTTGroup>()
    private var mCallback: Callback? = null
    /**
     * Stays null until a row's menu button is tapped; onMenuItemClick returns false while it is
     * null.
     */
    private var menuTarget: PTTGroup? = null
    /**
     * Holds the last value from meSpeakingEvent and only changes which highlight colour the
     * current group's row gets.
     */
    private var meTalking = false
    private var mladapter: MemberlistAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the host is not an AppCompatActivity or has no support action bar.
        val themedContext: Context = (activity as AppCompatActivity).supportActionBar!!.themedContext
        mladapter = MemberlistAdapter(themedContext, list)
        listAdapter = mladapter
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // redrawUsers and meSpeakingEvent only repaint the existing rows, while every other event
        // rebuilds the list from ContactList.
        with(PTTListeners) {
            redrawUsers.launchOnEach(this@GroupListFragment) {
                mladapter?.notifyDataSetChanged()
            }
            meSpeakingEvent.launchOnEach(this@GroupListFragment) {
                meTalking = it
                mladapter?.notifyDataSetChanged()
            }
            updateGroups.launchOnEach(this@GroupListFragment) {
                updateGroups()
            }
            joinGroupProgress.launchOnEach(this@GroupListFragment) {
                updateGroups();
            }
            joinGroupFailed.launchOnEach(this@GroupListFragment) {
                updateGroups()
            }
            leaveGroup.launchOnEach(this@GroupListFragment) {
                updateGroups()
            }
            joinGroup.launchOnEach(this@GroupListFragment) {
                Ln.d("onJoinGroup $it")
                updateGroups()
            }
        }
    }

    /**
     * Hidden groups and groups with an empty display name are dropped, so three groups where one
     * is hidden and one has no name give one row.
     */
    private fun updateGroups() {
        Ln.d("UpdateGroups")
        list.clear()
        for (group in ContactList.getMyGroupList()) {
            if (!group.shouldHideGroup && group.displayName.isNotEmpty()) {
                list.add(group)
            }
        }
        mladapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every resume, so the list matches ContactList even if no event arrived.
        updateGroups()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast is rethrown with a message naming the interface the activity must
        // implement.
        mCallback = try {
            activity as Callback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement " + Callback::class.java.name)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // All later callback calls use ?., so after detach they do nothing.
        mCallback = null
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        Ln.d("Clicked menu for target %s", menuTarget)
        val group = menuTarget ?: return false
        return when (menuItem.itemId) {
            R.id.menuShowCallHistory -> {
                mCallback?.showCallHistory(group)
                return true
            }
            R.id.menuAddToFav -> {
                // Favourite changes do not redraw the list; the next popup reads isFavGroup again
                // to pick which item to show.
                PTTPrefs.addFavGroup(group.id)
                return true
            }
            R.id.menuRemoveFromFav -> {
                PTTPrefs.removeFavGroup(group.id)
                return true
            }
            R.id.menuJoinGroup -> {
                // joinNewGroup and leaveGroup get no group argument, so the host must use the
                // group passed to it earlier through onMenuTargetGroupSelected.
                mCallback?.joinNewGroup()
                return true
            }
            R.id.menuLeaveGroup -> {
                mCallback?.leaveGroup()
                return true
            }
            else -> false
        }
    }

    override fun onListItemClick(listview: ListView, v: View, position: Int, id: Long) {
        // A position outside the list is ignored.
        list.getOrNull(position)?.let {
            mCallback?.onItemSelected(it)
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    interface Callback {
        fun getCurrentGroup(): String

        fun onItemSelected(contact: Messageable)
        fun onMenuTargetGroupSelected(group: PTTGroup)
        fun joinNewGroup()
        fun showCallHistory(contact: Messageable)
        fun leaveGroup()
    }

    /**
     * One listener is shared by all rows, and it finds its group through the tag that getView
     * sets.
     */
    private val buttonClickListener: View.OnClickListener = View.OnClickListener { view ->
        if (view.id == R.id.menuButton) {
            val group = view.tag as PTTGroup
            menuTarget = group
            mCallback?.onMenuTargetGroupSelected(group)

            // Falls back to the button's context when the fragment has no activity.
            val popup = PopupMenu(activity ?: view.context, view)
            popup.setOnMenuItemClickListener(this@GroupListFragment)
            popup.inflate(R.menu.menu_applenti_groups)

            // Join and leave are only offered for groups without fences
            val noFences = group.fences.isNullOrEmpty()
            val menu = popup.menu

            // For a joined group with no fences and hideLeaveGroup off, Leave is shown and Join is
            // hidden; for a group with fences, neither is shown.
            menu.findItem(R.id.menuJoinGroup).isVisible = !group.isJoined && noFences
            menu.findItem(R.id.menuLeaveGroup).isVisible = group.isJoined && !PTTPrefs.hideLeaveGroup && noFences

            val isFav = PTTPrefs.isFavGroup(group.id)
            menu.findItem(R.id.menuAddToFav).isVisible = !isFav
            menu.findItem(R.id.menuRemoveFromFav).isVisible = isFav

            // Call history is hidden when recording is disabled.
            menu.findItem(R.id.menuShowCallHistory).isVisible = !PTTPrefs.isRecordingDisabled

            popup.show()
        }
    }

    /**
     * apps is passed to ArrayAdapter, so the row count follows the shared list's size.
     */
    private inner class MemberlistAdapter(context: Context, apps: List<PTTGroup>) : ArrayAdapter<PTTGroup>(context, 0, apps) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val group = this@GroupListFragment.list[position]
            // Check if an existing view is being reused, otherwise inflate the view
            val binding = if (convertView == null) {
                DataBindingUtil.inflate<GroupsListRowBinding>(
                        layoutInflater, R.layout.groups_list_row,
                        parent, false)!!
            } else {
                // Assumes the recycled row was inflated through data binding by this adapter;
                // otherwise !! throws.
                DataBindingUtil.getBinding<GroupsListRowBinding>(convertView)!!
            }
            binding.interfaceScalePercent = PTTPrefs.PREF_interfaceScalePercent.value


            // Populate the data into the template view using the data object
            val menuButton = binding.menuButton
            // The tag is set again on every bind because recycled views may still carry an older
            // group.
            menuButton.tag = group
            menuButton.setOnClickListener(buttonClickListener)

            binding.lblMemberDisplayName.text = group.displayName
            binding.lblMemberAvailable.text = group.getPresenceText(context)
            group.setPrescenceImage(binding.imgMemberOnline)
            // The domain is shown only for groups outside the auth domain; the empty string also
            // clears text left on a recycled row.
            binding.labelDomain.text = if (group.nai.host != PTTPrefs.authDomain) group.nai.host else ""

            // The current group's row uses the me-talking colour while meTalking is true and the
            // other-talking colour otherwise; every other row is reset to transparent because its
            // view may be recycled.
            if (group.id == mCallback?.getCurrentGroup()) {
                if (meTalking) {
                    binding.root.setBackgroundColor(PTTPrefs.getMeTalkingColor(context))
                } else {
                    binding.root.setBackgroundColor(PTTPrefs.getOtherTalkingColor(context))
                }
            } else {
                binding.root.setBackgroundColor(Color.TRANSPARENT)
            }
            return binding.root
        }
    }

    companion object {
        fun newInstance() = GroupListFragment()
    }
}
