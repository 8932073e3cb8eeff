package com.wt.poclite.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.format.Time
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.ListFragment
import com.androidquery.AQuery
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import roboguice.util.Ln

/**
 * List of the group members, marking who spoke last and who is talking now
 */
class LandscapeGroupMembersFragment : ListFragment() {
    
    /**
     * The adapter is built over this same list object, so it is refilled in place rather than
     * replaced, which keeps the adapter's rows in step with it.
     */
    val memberList: MutableList<PTTUser> = ArrayList()
    private var mladapter: MemberlistAdapter? = null
    var lastSpokenTime: Time? = null
        private set
    var lastSpokenUser: String? = null
        private set
    private var skipContact //don't show user who is logged in
            : String? = null
    private var groupuri: String? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // These arguments are set again here because the fields themselves are lost when the
        // system recreates the fragment.
        skipContact = arguments?.getString("skipContact")
        groupuri = arguments?.getString("groupuri")
        mladapter = MemberlistAdapter(requireActivity(), memberList)
        listAdapter = mladapter
        return inflater.inflate(R.layout.listview_members, container, false)
    }

    // Container Activity may implement this to be told about selected users
    interface OnUserSelectedListener {
        fun onUserSelected(user: PTTUser)
    }

    private var mCallback: OnUserSelectedListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // With as?, this stays null when the context does not implement the listener; clicks
            // then only mark the row as checked.
            mCallback = context as? OnUserSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnUserSelectedListener")
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        try {
            // A stale click past the end of the list is logged, and the row is still checked
            // below.
            mCallback?.onUserSelected(memberList[position])    
        } catch (e: IndexOutOfBoundsException) {
            Ln.e("No such user in index %d", position)
        }
        l.setItemChecked(position, true)
    }

    /**
     * Refresh the list with a new memberlist, and tell the adapter to refresh
     * @param pg PTTgroup This has a newly updated member list and it is up the the fragment
     * to repaint
     */
    fun onNewPresence(pg: PTTGroup) {
        memberList.clear()

        // Don't show the logged in guy in the list
        val keepers: MutableCollection<PTTUser> = ArrayList()
        for (pu in pg.memberList) {
            if (pu.uid != skipContact) keepers.add(pu)
        }
        // The list is cleared and refilled with every member except the uid in skipContact.
        memberList.addAll(keepers)
        Ln.i("onNewPresence " + pg.id + " refreshed " + pg.memberList.size + " members")
        // newInstance calls this before any view exists. The list is filled anyway and is picked
        // up when the adapter is created in onCreateView.
        if (this.view == null) {
            Ln.i("No view yet, not processing onNewPresence")
            return
        }
        mladapter?.notifyDataSetChanged()
    }

    /**
     * Runs onNewPresence(pg) on the UI thread of the given activity.
     * @param pg PTTGroup This has a newly updated member list and it is up the the fragment
     * to repaint
     * @param rec Activity whose UI thread does the refresh
     */
    fun onNewPresence(pg: PTTGroup, rec: Activity) {
        // onNewPresence notifies the adapter, so it is posted to the UI thread.
        rec.runOnUiThread {
            this@LandscapeGroupMembersFragment.onNewPresence(
                pg
            )
        }
    }

    /**
     * Repaint the member list when a remote user starts talking
     */
    fun onRemoteStartTalk() {
        mladapter?.notifyDataSetChanged()
    }

    /**
     * Remember who spoke last and when, and repaint the member list.
     * @param pg group holding the last speaker and time
     */
    fun onRemoteEndTalk(pg: PTTGroup) {
        // A fresh Time is created here so the stored value is set from the group's value rather
        // than sharing an object.
        lastSpokenTime = Time()
        lastSpokenTime!!.set(pg.lastSpokenTime)
        lastSpokenUser = pg.lastSpokenUser
        mladapter?.notifyDataSetChanged()
    }

    /**
     * Simple list of the group members
     */
    private inner class MemberlistAdapter(context: Context, apps: List<PTTUser>) :
        ArrayAdapter<PTTUser?>(context, 0, apps) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Check if an existing view is being reused, otherwise inflate the view
            var convertView: View? = convertView
            // Rows are recycled, so every icon and label below is set both visible and gone.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                    R.layout.landscape_group_list_row,
                    parent,
                    false
                )
            }

            // Get the data item for this position
            val pu = memberList[position]

            // Lookup view for data population
            val aq = AQuery(convertView)

            //style for shared location icon
            if (pu.lastLocation != null) aq.id(R.id.imgLocationFound).visible() else aq.id(
                R.id.imgLocationFound
            ).gone()
            if (pu.uid == lastSpokenUser) { //Speaking icons
                // This applies only to the last speaker's row, e.g. "14:05" in 24-hour form.
                aq.id(R.id.lblGroupRowTimestamp).text(lastSpokenTime?.format("%H:%M")).visible()
                aq.id(R.id.imgRedSpeaker).visible()
            } else {
                aq.id(R.id.imgRedSpeaker).gone()
                aq.id(R.id.lblGroupRowTimestamp).gone()
            }

            // Populate the data into the template view using the data object
            aq.id(R.id.lblMemberDisplayName).text(pu.displayName)

            // Presence icon, replaced while the user is talking
            val presenceIcon = convertView.findViewById<ImageView>(R.id.imgMemberOnline)
            pu.setPrescenceImage(presenceIcon)
            // The talking icon must come after the presence image, or the presence image would
            // overwrite it.
            if (pu.isTalking) presenceIcon.setImageResource(R.drawable.ic_baseline_record_voice_over_24)
            return convertView
        }
    }
    companion object {
        /**
         * Group + ContactID to skip
         * @param group group whose members are listed
         * @param skipContact uid left out of the list
         * @return the new fragment
         */
        fun newInstance(group: PTTGroup, skipContact: String): LandscapeGroupMembersFragment {
            val groupmembers = LandscapeGroupMembersFragment()
            val args = Bundle()
            args.putString("skipContact", skipContact)
            args.putString("groupuri", group.id)
            groupmembers.arguments = args
            // Fields are set directly because the onNewPresence call below runs before
            // onCreateView reads the arguments.
            groupmembers.skipContact = skipContact
            groupmembers.groupuri = group.id
            groupmembers.onNewPresence(group)
            return groupmembers
        }
    }
}
