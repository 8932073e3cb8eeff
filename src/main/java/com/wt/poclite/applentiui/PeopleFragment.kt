/*
 * Shows the contact list as a selectable list of people, leaving out the own contact and an
 * anonymous placeholder, with row buttons for a call alert and a popup menu of one-to-one actions.
 * refresh rebuilds peopleList from ContactList and tells the adapter made in onCreateView; it runs
 * on resume and from the redrawUsers listener. Both row buttons share buttonClickListener, which
 * reads the PTTUser from the view tag. Opening the menu stores that user in menuUser, so
 * onMenuItemClick, which receives only the MenuItem, knows whom to act on. Row taps and menu
 * actions go to the host through the Callback set in onAttach and cleared in onDetach.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.BindUserKeyDialogFragment
import com.wt.poclite.fragment.SelectMessageableFragment
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiModel
import com.wt.poclite.service.getValue
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.PeopleListRowBinding

import roboguice.util.Ln

class PeopleFragment : SelectMessageableFragment() {

    /**
     * Host activity as Callback, or null when detached or when the host does not implement it;
     * every use goes through ?. so those actions then do nothing.
     */
    private var mCallback: Callback? = null
    /**
     * Backing list handed to the adapter, which indexes it directly; refresh clears and refills it
     * in place so the adapter keeps the same reference.
     */
    val peopleList: MutableList<PTTUser> = ArrayList()
    /**
     * User whose popup menu was opened last; onMenuItemClick reads it.
     */
    private var menuUser: PTTUser? = null
    /**
     * Contact ids that refresh leaves out; being a set, the repeated adds from newInstance and
     * onCreate are harmless.
     */
    private val skipContacts: HashSet<String> = HashSet<String>(2)

    companion object {
        // Fills skipContacts at once and also stores skipContact in the arguments, because fields
        // are lost when the system recreates the fragment and onCreate rebuilds the set from the
        // arguments.
        fun newInstance(emptyListText: CharSequence, skipContact: String): PeopleFragment {
            val f = PeopleFragment()
            f.skipContacts.add(skipContact)
            f.skipContacts.add("anonymous@anonymous.invalid")
            val args = Bundle()
            args.putCharSequence("emptyListText", emptyListText)
            args.putString("skipContact", skipContact)
            f.arguments = args
            return f
        }

        // Sets item visibility on a menu inflated from menu_people for user uid, then, when the
        // menu is a MenuBuilder, turns on icons and pads each visible icon on both sides.
        fun configureMenu(popup: PopupMenu, uid: String, context: Context) {
            val menu = popup.menu

            // With one-to-one disabled, call, chat and history are hidden, while the bind-key and
            // encrypted items keep the visibility the menu resource gives them.
            if (PTTPrefs.isOneToOneDisabled()) {
                menu.findItem(R.id.mnuOneToOneCall)?.isVisible = false
                menu.findItem(R.id.mnuOneToOneChat)?.isVisible = false
                menu.findItem(R.id.menuShowOneToOneCallHistory)?.isVisible = false
            } else {
                // Chat needs messaging enabled and the one-to-one chat preference set.
                menu.findItem(R.id.mnuOneToOneChat)?.isVisible = !PTTPrefs.isMessagingDisabled() && PTTPrefs.getBoolean(PTTPrefs.PREF_oneToOneChat)
                menu.findItem(R.id.mnuOneToOneCall)?.isVisible = PTTPrefs.hasFullDuplexCall()

                menu.findItem(R.id.mnuBindUserKey)?.isVisible = true
                // Encrypted one-to-one is offered only with end-to-end encryption on, when the
                // flavor does not already encrypt every one-to-one, and when a public key for uid
                // is known.
                menu.findItem(R.id.mnuEncryptedOneToOne)?.isVisible = PTTPrefs.hasE2ee() && !FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE) && PkiModel.hasPublicKey(uid)
            }

            // Overrides the history visibility set above and also requires recording to be
            // enabled.
            menu.findItem(R.id.menuShowOneToOneCallHistory)?.isVisible = !PTTPrefs.isRecordingDisabled() && !PTTPrefs.isOneToOneDisabled()

            val isFavUser = PTTPrefs.isFavUser(uid)
            menu.findItem(R.id.menuRemoveFromFav)?.isVisible = isFavUser
            menu.findItem(R.id.menuAddToFav)?.isVisible = !isFavUser

            if (popup.menu is MenuBuilder) {
                val menuBuilder = popup.menu as MenuBuilder
                menuBuilder.setOptionalIconsVisible(true)
                for (item in menuBuilder.visibleItems) {
                    // 8 dp turned into pixels for the screen density, e.g. 16 px at density 2.0.
                    val iconMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()
                    if (item.icon != null) {
                        // Above Lollipop the InsetDrawable is used as is; on Lollipop and older
                        // its width is reported as intrinsicHeight plus both margins, so a 24 px
                        // high icon with 16 px margins reports 56 px, treating the icon as square.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            item.icon = InsetDrawable(item.icon, iconMarginPx, 0, iconMarginPx, 0)
                        } else {
                            item.icon = object : InsetDrawable(item.icon, iconMarginPx, 0, iconMarginPx, 0) {
                                override fun getIntrinsicWidth(): Int {
                                    return intrinsicHeight + iconMarginPx + iconMarginPx
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Adapter over peopleList that draws rows through data binding, using the action bar's themed
     * context.
     */
    private inner class MemberlistAdapter(context: Context, apps: List<PTTUser>) : ArrayAdapter<PTTUser>(context, 0, apps) {

        /**
         * Unavailable users are disabled rows, so the list delivers no clicks for them.
         */
        override fun isEnabled(position: Int): Boolean {
            return peopleList[position].isAvailable
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            // Check if an existing view is being reused, otherwise inflate the view
            val binding = if (convertView == null) {
                DataBindingUtil.inflate<PeopleListRowBinding>(layoutInflater, R.layout.people_list_row, parent, false)!!
            } else {
                DataBindingUtil.getBinding<PeopleListRowBinding>(convertView)!!
            }
            // Set on every bind so recycled rows follow the current interface scale preference.
            binding.interfaceScalePercent = getValue(PTTPrefs.PREF_interfaceScalePercent)

            val item = peopleList.getOrNull(position)
            // Returns the row without binding any user data when the position is outside
            // peopleList.
            if (item == null) {
                Ln.e("XXX Could not find member " + position, position)
                return binding.root
            }

            binding.callAlertButton.let {
                // INVISIBLE rather than GONE keeps the row layout unchanged, and the listener and
                // tag are cleared so a recycled row keeps no earlier user.
                if (PTTPrefs.isOneToOneDisabled()) {
                    it.visibility = View.INVISIBLE
                    it.setOnClickListener(null)
                    it.tag = null
                } else {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener(this@PeopleFragment.buttonClickListener)
                    it.tag = item
                }
            }

            // The menu button always carries the row's user as tag, which buttonClickListener
            // casts back to PTTUser.
            with(binding.menuButton) {
                setTag(item)
                setOnClickListener(this@PeopleFragment.buttonClickListener)
            }

            binding.lblMemberDisplayName.text = item.displayName
            item.setPrescenceImage(binding.imgMemberOnline)
            binding.lblMemberAvailable.text = item.getPresenceText(context)

            return binding.root
        }
    }

    /**
     * Shared by the call-alert and menu buttons of every row; it tells them apart by view id and
     * takes the user from the tag set in getView.
     */
    val buttonClickListener = View.OnClickListener { view ->
        val item = view.tag as PTTUser
        if (view.id == R.id.callAlertButton) {
            Ln.d("Clicked call alert " + item)
            mCallback?.showSendCallalert(item.uid)
        } else if (view.id == R.id.menuButton) {
            Ln.d("Clicked menu " + item)
            menuUser = item
            // The same user is also stored in the inherited menuTarget.
            menuTarget = item

            val popupMenu = PopupMenu(requireContext(), view)
            popupMenu.setOnMenuItemClickListener(this@PeopleFragment)
            popupMenu.menuInflater.inflate(R.menu.menu_people, popupMenu.menu)

            // Visibility has to be set after inflating and before show.
            configureMenu(popupMenu, item.uid, view.context)

            popupMenu.show()
        }
    }

    interface Callback : SelectMessageableFragment.Callback {
        fun onUserSelected(user: PTTUser)
    }

    /**
     * Returns true for handled items and also when no user or context is present, so the click
     * counts as consumed; unknown ids return false.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val user = menuUser
        Ln.d("Clicked menu for user %s", user)

        if (user == null) return true

        val context = context

        if (context == null) return true

        when (menuItem.itemId) {
            R.id.menuShowOneToOneCallHistory -> {
                Ln.d("Show call history")
                mCallback?.showCallHistory(user)
            }
            R.id.mnuEncryptedOneToOne -> {
                Ln.d("Starting encrypted one to one with " + user)
                mCallback?.startEncryptedOneToOneModeRequest(user)
            }
            R.id.menuAddToFav -> {
                Ln.d("Add to fav")
                PTTPrefs.addFavUser(user.id)
            }
            R.id.menuRemoveFromFav -> {
                Ln.d("Remove from fav")
                PTTPrefs.removeFavUser(user.id)
            }
            R.id.mnuOneToOneCall -> {
                startActivity(user.getFullDuplexCallInitIntent(context))
            }
            // Returns true once the dialog is shown, false when no activity or fragment manager is
            // there.
            R.id.mnuBindUserKey -> {
                Ln.d("Binding key to target user " + user)
                activity?.let {
                    val fragmentManager = it.supportFragmentManager
                    if (fragmentManager != null) {
                        BindUserKeyDialogFragment.newInstance(user).show(fragmentManager, "BindUserKeyDialogFragment")
                        return true
                    } else return false
                } ?: return false
            }
            R.id.mnuOneToOneChat -> {
                Ln.d("1-1 chat")
                startActivity(user.getOneToOneChatIntent(context))
            }
            else -> return false
        }
        return true
    }


    /**
     * Rebuilds skipContacts from the arguments, which survive recreation unlike the fields set in
     * newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skipContacts.add("anonymous@anonymous.invalid")
        arguments?.apply {
            getString("skipContact")?.let {
                Ln.d("Adding skipContact " + it)
                skipContacts.add(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The empty-list text from the arguments goes into the android.R.id.empty view, if the
        // layout has it as a TextView.
        arguments?.getCharSequence("emptyListText")?.let { txt ->
            (view?.findViewById<View>(android.R.id.empty) as? TextView)?.apply {
                text = txt
            }
        }

        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // initialize members adapter
        val mActionBar = (activity as AppCompatActivity).supportActionBar!!
        // The host must be an AppCompatActivity with a support action bar, or the line above
        // throws; the adapter wraps peopleList itself, so later refreshes only need a notify.
        mladapter = MemberlistAdapter(mActionBar.themedContext, peopleList)
        listAdapter = mladapter

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The block given to launchOnEach for PTTListeners.redrawUsers calls refresh, with this
        // fragment passed as owner.
        PTTListeners.redrawUsers.launchOnEach(this) {
            refresh()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mCallback = context as? Callback
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement PeopleFragment.Callback")
        }

    }

    /**
     * Cleared so the fragment keeps no reference to a detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        mCallback = null
    }

    /**
     * Rebuilds peopleList in ContactList order minus ids in skipContacts, e.g. contacts a, me, b
     * with skipContact me give a, b.
     */
    fun refresh() {

        peopleList.clear()
        ContactList.getContacts().forEach {
            if (!skipContacts.contains(it.id)) peopleList.add(it)
        }
        /*
         * If we have inflated layout/fragment_people, mladapter won't be null, so
         * we can call notifyDataSetChanged() on it
         */
        mladapter?.notifyDataSetChanged()
    }

    /**
     * Unavailable users are only logged; available ones are checked and passed to onUserSelected.
     * IndexOutOfBoundsException is caught in case the position no longer exists after a refresh.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        Ln.d("onListItemClick " + position)
        try {
            val user = peopleList[position]

            if (!user.isAvailable) {
                Ln.i("User not available")
            } else {
                l.setItemChecked(position, true)
                mCallback?.onUserSelected(user)

            }
        } catch (ex: IndexOutOfBoundsException) {
            Ln.e("No such user in index %d", position)
        }
    }

}
