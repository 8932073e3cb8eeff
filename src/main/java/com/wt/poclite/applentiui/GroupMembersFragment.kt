/*
 * Shows the members of a push-to-talk group as a list, with presence, a call-alert button and a
 * popup menu on each row. updateGroupContacts rebuilds contactsList from a PTTGroup, marking each
 * member as joined or not, and notifies the adapter built in onCreateView, which renders each row
 * through data binding. Row buttons, list taps and popup choices go to the host activity through
 * Callback, or are handled here with PTTPrefs and intents. menuUser carries the user whose menu
 * button was tapped over to onMenuItemClick.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.ImageViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.ListFragment

import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.PeopleListRowBinding

import fi.wt.media.PresenceStatus

import roboguice.util.Ln

class GroupMembersFragment : ListFragment(), PopupMenu.OnMenuItemClickListener {

    private var mCallback: Callback? = null
    private var mladapter : MemberlistAdapter? = null
    /**
     * Each entry pairs a member with whether they are both online and in the group; the adapter
     * wraps this same list instance, so in-place changes show after notifyDataSetChanged.
     */
    val contactsList: MutableList<Pair<PTTUser, Boolean>> = ArrayList()
    /**
     * Id of a member left out of the list, such as the local user.
     */
    private var skipContact : String? = null

    fun setSkipContact(contact: String?) {
        skipContact = contact
    }

    interface Callback {
        fun onUserSelected(user: PTTUser)
        fun showCallHistory(user: Messageable)
        fun startEncryptedOneToOneModeRequest(user : PTTUser) : Boolean
        fun sendCallalert(uid: String)
    }

    /**
     * Set by the menu button click and read by onMenuItemClick, because the popup callback only
     * receives the MenuItem.
     */
    private var menuUser : PTTUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reloads the value from arguments, replacing any value set earlier through
        // setSkipContact.
        this.skipContact = arguments?.getString("skipContact")
    }

    companion object {
        /**
         * The message is applied to the empty view in onResume; skipContact goes into both the
         * field and the arguments, so onCreate can restore it after recreation.
         */
        fun newInstance(message: CharSequence, skipContact: String): GroupMembersFragment {
            val fragment = GroupMembersFragment()
            val arguments = Bundle()
            arguments.putCharSequence("emptyListText", message)
            arguments.putString("skipContact", skipContact)
            fragment.setSkipContact(skipContact)
            fragment.setArguments(arguments)
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        val arguments = arguments
        if (arguments != null)
        {
            val emptyListText = arguments.getCharSequence("emptyListText")
            if (emptyListText != null)
            {
                Ln.d("MEMBERDEBUG Setting empty list text %s", emptyListText)
                // The empty view only exists once onCreateView has inflated the layout, and
                // requireView would throw before that.
                if (view != null) {
                    val emptyView = requireView().findViewById<TextView>(android.R.id.empty)
                    emptyView.setText(emptyListText)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new adapter is built each time the view is created, wrapping contactsList, so members
        // added before this appear as soon as the list is shown.
        mladapter = MemberlistAdapter(requireActivity(), contactsList)
        listAdapter = mladapter
        return inflater.inflate(R.layout.fragment_people, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement Callback makes the cast throw, and the exception is
            // rethrown with a clearer message.
            mCallback = activity as Callback?
        } catch (e: ClassCastException) {
            throw ClassCastException("must implement PeopleFragment.Callback")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Later callbacks become no-ops through the safe calls on mCallback.
        mCallback = null
    }

    /**
     * One listener serves both buttons of every row; the adapter stores the row's PTTUser in each
     * button's tag, and it is read back here.
     */
    val buttonClickListener = View.OnClickListener {  view: View ->
        val user = view.tag as PTTUser
        if (view.id == R.id.callAlertButton)
        {
            Ln.d("Clicked call alert $user")
            mCallback?.sendCallalert(user.id)
        }
        else if (view.id == R.id.menuButton)
        {
            Ln.d("Clicked menu $user")
            menuUser = user
            val activity = activity
            // Uses the button's own context when the fragment is not attached to an activity.
            val mctx = if (activity != null) activity else view.context
            val popup = PopupMenu(mctx, view)
            popup.setOnMenuItemClickListener(this)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.menu_people, popup.menu)
            PeopleFragment.configureMenu(popup, user.uid, view.context)
            popup.show()
        }
    }

    fun updateGroupContacts(group : PTTGroup?) {
        // A null group leaves the current list unchanged.
        if (group == null) return
        contactsList.clear()
        Ln.d("CONTACTDEBUG updateGroupContacts %s %s", group.id, group.memberList)
        for (member in group.memberList) {
            if (member.id == skipContact) {
                continue
            }
            // Offline members and members not in this group both get false and are shown as not
            // joined. Example: A online and in the group, B offline, C equal to skipContact gives
            // [(A,true),(B,false)].
            if (!member.isOnline) {
                //display offline member in the member list
                Ln.d("Member not online")
                contactsList.add(Pair.create(member, false))
                continue
            }
            if (!member.groups.contains(group.id )) {
                Ln.d("XXX Member not in group? ${member.groups}")
                contactsList.add(Pair.create(member, false))
                continue
            }
            contactsList.add(Pair.create(member, true))
        }
        // Null before onCreateView; the filled list is shown once the adapter is created.
        mladapter?.notifyDataSetChanged()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        Ln.d("Clicked menu for user ${menuUser?.uid}")
        // Returns false, meaning not handled, if no user was recorded or the fragment is detached.
        val user = menuUser ?: return false
        val ctx = context ?: return false
        val itemId = item.itemId
        if (itemId == R.id.menuShowOneToOneCallHistory) {
            Ln.d("Show call history")
            mCallback?.showCallHistory(user)
            return true
        } else if (itemId == R.id.menuAddToFav) {
            Ln.d("Add to fav")
            PTTPrefs.addFavUser(user.id)
            return true
        } else if (itemId == R.id.menuRemoveFromFav) {
            Ln.d("Remove from fav")
            PTTPrefs.removeFavUser(user.id)
            return true
        } else if (itemId == R.id.mnuOneToOneCall) {
            startActivity(user.getFullDuplexCallInitIntent(ctx))
            return true
        } else if (itemId == R.id.mnuOneToOneChat) {
            startActivity(user.getOneToOneChatIntent(ctx))
            return true
        } else if (itemId == R.id.mnuEncryptedOneToOne) {
            mCallback?.startEncryptedOneToOneModeRequest(user)
            return true
        }
        // Unknown item ids are reported as unhandled.
        return false
    }

    override fun onListItemClick(list: ListView, v: View, position: Int, id: Long) {
        try {
            // The position can fall outside contactsList if the list changed; that case is logged
            // instead of crashing.
            val item = contactsList.get(position)
            mCallback?.onUserSelected(item.first)
        } catch (e: IndexOutOfBoundsException) {
            Ln.e("No such user in index %d", position)
        }
    }


    /**
     * Recycled rows keep their old values, so each branch below sets visibility, text and
     * presence, so that no stale state carries over from another member.
     */
    private inner class MemberlistAdapter(context: Context, val apps: List<Pair<PTTUser, Boolean>>) : ArrayAdapter<Pair<PTTUser, Boolean>>(context, 0, apps) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuse the binding of a recycled row if there is one
            val binding: PeopleListRowBinding = if (convertView == null) {
                // not recycling a view -- inflate a new one
                DataBindingUtil.inflate(
                    layoutInflater,
                    R.layout.people_list_row,
                    parent,
                    false
                )
            } else {
                // convertView is a row this adapter inflated through data binding, so a binding
                // exists; any other view would make the !! throw.
                DataBindingUtil.getBinding(
                    convertView
                )!!
            }
            val prefs = PTTPrefs
            // The scale preference is read on every row render, so a change takes effect at the
            // next redraw.
            binding.interfaceScalePercent =
                prefs.PREF_interfaceScalePercent.getValue()

            val item = apps[position]
            // The call-alert button is hidden when one-to-one calls are disabled; otherwise its
            // tag and listener are refreshed for this row.
            if (prefs.isOneToOneDisabled)
                binding.callAlertButton.visibility = View.GONE
            else {
                binding.callAlertButton.tag = item.first
                binding.callAlertButton.visibility = View.VISIBLE
                binding.callAlertButton.setOnClickListener(buttonClickListener)
            }
            binding.menuButton.tag = item.first
            binding.menuButton.setOnClickListener(buttonClickListener)
            binding.lblMemberDisplayName.text = item.first.displayName
            // false shows the offline tint and the GroupNotJoined text, whatever the member's own
            // presence status.
            if (item.second) {
                item.first.setPrescenceImage(binding.imgMemberOnline)
                binding.lblMemberAvailable.text = item.first.getPresenceText(context)
            } else {
                Ln.e("STATUSDEBUG memberfirst offline")
                ImageViewCompat.setImageTintList(
                    binding.imgMemberOnline,
                    PTTUser.getPresenceResourceTint(context, PresenceStatus.Offline)
                )
                binding.lblMemberAvailable.setText(R.string.GroupNotJoined)
            }

            return binding.root
        }
    }

}
