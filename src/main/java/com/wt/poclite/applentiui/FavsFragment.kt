/*
 * Shows the user's favourite users and groups, merged with server contacts, as a list whose rows
 * open a popup menu and, for users, a call-alert button, and passes taps and menu choices to the
 * host's Callback. The backing list is rebuilt from PTTPrefs and ContactList on resume and after a
 * favourite is removed. PTT listener events and the talk start and end calls only redraw the
 * existing rows through refresh. A menu-button click stores the row's item in menuTarget, which
 * onMenuItemClick later reads. The row of the current group is tinted according to the meTalking
 * flag.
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
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.BindUserKeyDialogFragment
import com.wt.poclite.fragment.SelectMessageableFragment
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.PeopleListRowBinding
import roboguice.util.Ln

class FavsFragment : SelectMessageableFragment() {

    /**
     * Adds getCurrentGroup, whose result getView compares with each group's id to decide which row
     * to tint.
     */
    interface Callback : SelectMessageableFragment.Callback {
        fun getCurrentGroup() : String?
    }

    companion object {
        fun newInstance() = FavsFragment()
    }

    /**
     * Assigned with as?, so it stays null when the host does not implement Callback; every use
     * goes through ?. for that reason and because onDetach clears it.
     */
    var mCallback: Callback? = null
        private set

    /**
     * The adapter is given this same list and getView reads list[position] directly, so changing
     * the contents and calling notifyDataSetChanged is what updates the screen.
     */
    val list = ArrayList<Messageable>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mladapter = MemberlistAdapter(requireActivity(), list)
        listAdapter = mladapter
        return inflater.inflate(R.layout.fragment_favs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of these events only redraws rows with current presence and colours; none of them
        // re-reads the favourites.
        PTTListeners.updateGroups.launchOnEach(this) { refresh() }
        PTTListeners.joinGroupProgress.launchOnEach(this) { refresh() }
        PTTListeners.joinGroupFailed.launchOnEach(this) { refresh() }
        PTTListeners.leaveGroup.launchOnEach(this) { refresh() }
        PTTListeners.joinGroup.launchOnEach(this) { refresh() }

        PTTListeners.redrawUsers.launchOnEach(this) { refresh() }
    }


    // Reload the favourites every time the fragment becomes visible
    override fun onResume() {
        super.onResume()
        onFavsUpdated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mCallback = context as? Callback
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FavsFragment.Callback")
        }

    }

    private fun onFavsUpdated() {
        list.clear()
        // Drops groups whose shouldHideGroup is true and any item with a null or empty
        // displayName; e.g. [user "Ann", hidden group, user ""] becomes [Ann].
        list.addAll(getFavs().filterNot { (it as? PTTGroup)?.shouldHideGroup == true }.filter { !it.displayName.isNullOrEmpty() })
        mladapter?.notifyDataSetChanged()
    }


    override fun onDetach() {
        super.onDetach()
        mCallback = null
    }

    /**
     * Users and groups go to the same callback; an item of any other type is ignored.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        Ln.d("onListItemClick $position")
        val item = list[position]
        if (item is PTTGroup) {
            Ln.d("Selected group")
            mCallback?.onItemSelected(item)
        } else if (item is PTTUser) {
            mCallback?.onItemSelected(item)
        }
    }

    private inner class MemberlistAdapter(context: Context,
                                          apps: List<Messageable>
    ) : ArrayAdapter<Messageable>(context, 0,
            apps) {

        /**
         * Reuses the binding stored on a recycled row, so every field set below must be set on
         * each call to clear state left from a previous item.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val binding: PeopleListRowBinding? = if (convertView == null) {
                DataBindingUtil.inflate(layoutInflater,
                        R.layout.people_list_row,
                    parent, false)
            } else {
                DataBindingUtil.getBinding(convertView)
            }

            binding!!.setInterfaceScalePercent(PTTPrefs.PREF_interfaceScalePercent.getValue())

            val item = list[position]

            // Reset first because a recycled row may still carry the talk tint of the current
            // group.
            binding.root.setBackgroundColor(Color.TRANSPARENT)

            if (item is PTTUser) {
                // When one-to-one is enabled the button carries the user in its tag, which
                // buttonClickListener reads back.
                if (PTTPrefs.isOneToOneDisabled()) {
                    binding.callAlertButton.visibility = View.GONE
                } else {
                    binding.callAlertButton.tag = item
                    binding.callAlertButton.visibility = View.VISIBLE
                    binding.callAlertButton.setOnClickListener(buttonClickListener)
                }
            } else if (item is PTTGroup) {
                binding.callAlertButton.visibility = View.GONE

                // Only the current group's row is tinted: the me-talking colour while meTalking is
                // true, otherwise the other-talking colour.
                if (item.id == mCallback?.getCurrentGroup()) {
                    if (meTalking) {
                        binding.root.setBackgroundColor(PTTPrefs.getMeTalkingColor(context))
                    } else {
                        binding.root.setBackgroundColor(PTTPrefs.getOtherTalkingColor(context))
                    }
                }
            } else {
                // A Messageable that is neither a user nor a group stops drawing with an
                // exception.
                throw RuntimeException("Unknown member type $item")
            }

            binding.menuButton.tag = item
            binding.menuButton.setOnClickListener(buttonClickListener)

            // The domain is shown only for foreign hosts; a host equal to the auth domain gives an
            // empty label.
            binding.labelDomain.text = if (item.nai.host == PTTPrefs.getAuthDomain()) "" else item.nai.host

            binding.lblMemberDisplayName.text = item.getDisplayName()

            item.setPrescenceImage(binding.imgMemberOnline!!)
            binding.lblMemberAvailable.text = item.getPresenceText(context)

            return binding.root
        }
    }

    /**
     * Serves both row buttons: the view id picks the action and the tag supplies the item, and a
     * view without a Messageable tag does nothing.
     */
    val buttonClickListener = View.OnClickListener { view ->
        Ln.d("Clicked " + view.tag)
        val item = (view.tag as? Messageable) ?: return@OnClickListener
        if (view.id == R.id.callAlertButton) {
            mCallback?.showSendCallalert(item.id)
        }
        else if (view.id == R.id.menuButton) {
            // Kept so the later onMenuItemClick knows which row the popup belongs to.
            menuTarget = item
            // Uses the button's own context when the fragment has no activity.
            val menu = PopupMenu(activity ?: view.context, view)

            if (item is PTTUser) {
                menu.menuInflater.inflate(R.menu.menu_applenti_favs_user, menu.menu)
                PeopleFragment.configureMenu(menu, item.id, view.context)
            } else {
                menu.menuInflater.inflate(R.menu.menu_applenti_favs_group, menu.menu)
                // Call history for groups is hidden when recording is disabled.
                menu.menu.findItem(R.id.menuShowCallHistory).isVisible = !PTTPrefs.isRecordingDisabled()
            }

            menu.setOnMenuItemClickListener(this@FavsFragment)
            menu.show()
        }

    }

    /**
     * Returns true once an action is handled, and also when the fragment has no context. Returns
     * false for unknown ids, for a target of the wrong type, and when no fragment manager is
     * available.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        Ln.d("Clicked menu " + resources.getResourceName(item.itemId) + " for " + menuTarget)
        val ctx = context ?: return true

        when (item.itemId) {
            R.id.mnuOneToOneChat -> {
                val target = menuTarget as? PTTUser
                if (target != null) {
                    target.getOneToOneChatIntent(ctx)?.let { startActivity(it) }
                }
                return true
            }
            R.id.mnuOneToOneCall -> {
                val target = menuTarget as? PTTUser
                if (target != null) {
                    target.getFullDuplexCallInitIntent(ctx)?.let { startActivity(it) }
                }
                return true
            }
            R.id.menuShowCallHistory, R.id.menuShowOneToOneCallHistory-> {
                Ln.d("Show call history")
                // Relies on menuTarget having been set by the menu-button click that opened this
                // popup.
                mCallback?.showCallHistory(menuTarget!!)
                return true
            }
            R.id.menuRemoveFromFav -> {
                Ln.d("Remove from fav")
                when (menuTarget) {
                    is PTTUser -> { PTTPrefs.removeFavUser(menuTarget!!.id) }
                    is PTTGroup -> { PTTPrefs.removeFavGroup(menuTarget!!.id) }
                    else -> { Ln.e("FAVDEBUG Unknown target "+menuTarget); return false }
                }
                // Rebuilds the list at once; a removed favourite can still appear if it is also
                // among the server contacts.
                onFavsUpdated()
                return true
            }
            R.id.mnuEncryptedOneToOne -> {
                val target = menuTarget as? PTTUser ?: return false
                Ln.d("Starting encrypted one to one with $target")
                mCallback?.startEncryptedOneToOneModeRequest(target)
                return true
            }
            R.id.mnuBindUserKey -> {
                val target = menuTarget as? PTTUser ?: return false
                Ln.d("Binding key to target user $target")
                val fm = activity?.supportFragmentManager ?: return false
                BindUserKeyDialogFragment.newInstance(target).show(fm, "BindUserKeyDialogFragment")
                return true
            }
        }
        return false
    }

    /**
     * Redraws on the UI thread without rebuilding the list, and does nothing when there is no
     * activity.
     */
    private fun refresh() {
        activity?.runOnUiThread { mladapter?.notifyDataSetChanged() }
    }

    // Favourite users and groups first, then server contacts, without duplicates
    private fun getFavs(): Collection<Messageable> {
        // With no context the result is empty, so onFavsUpdated then shows an empty list.
        val context = this.context ?: return emptyList()
        return (PTTPrefs.getFavUsers().map {
            ContactList.getOrCreateUser(context, it) } +
               PTTPrefs.getFavGroups().map {
            // union keeps the order of the favourites first, then any server contacts not already
            // present, dropping items that are equal.
            ContactList.getOrCreateGroup(context, it) }) union
                ContactList.serverContacts
    }

    /**
     * getView reads this to pick the current group's tint; the two methods below flip it and
     * redraw.
     */
    private var meTalking = false
    fun onMeStartTalk() {
        meTalking = true
        refresh()
    }

    fun onMeEndTalk() {
        meTalking = false
        refresh()
    }
}
