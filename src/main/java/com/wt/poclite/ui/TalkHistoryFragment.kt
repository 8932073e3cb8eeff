/*
 * Shows the talk history as a checkable list that mirrors the activity-scoped
 * TalkHistoryViewModel. onCreateView wires two flows: each new history list replaces the contents
 * of myList, and each play-state pair sets which item counts as playing. Both then call refresh so
 * the adapter redraws. A row click sends the item and its position to the model's itemSelected and
 * checks the row. getView highlights checked rows and shows a progress bar on the playing one.
 */
package com.wt.poclite.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.ListFragment
import androidx.fragment.app.activityViewModels
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.model.TalkHistoryViewModel
import com.wt.poclite.model.TalkHistoryViewModel.HistoryItem
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import roboguice.util.Ln

class TalkHistoryFragment : ListFragment() {
    private val model: TalkHistoryViewModel by activityViewModels()
    private var mladapter: HistoryItemAdapter? = null

    /**
     * The adapter wraps this same list instance, so clearing and refilling it changes the
     * adapter's data in place, but notifyDataSetChanged is still needed before the ListView
     * redraws.
     */
    val myList = mutableListOf<HistoryItem>()
    /**
     * Set to the item whose state is PLAYING, or null when none is. getView compares each row
     * against it.
     */
    var currentlyPlayingItem: HistoryItem? = null

    companion object {
        fun newInstance(): TalkHistoryFragment {
            return TalkHistoryFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val activity = requireActivity()

        mladapter = HistoryItemAdapter(activity, myList)

        setListAdapter(mladapter)

        // The list is replaced wholesale rather than merged, so the rows always match the latest
        // list the model published.
        model.tbList.launchOnEach(this) { list ->
            myList.clear()
            myList.addAll(list)
            refresh()
        }

        model.itemPlayState.launchOnEach(this) { pair ->
            currentlyPlayingItem = if (pair?.second == TalkHistoryViewModel.PlayState.PLAYING) pair.first else null
            refresh()
        }

        return inflater.inflate(R.layout.tblog_listview, container, false)
    }

    override fun onListItemClick(listview: ListView, v: View, position: Int, l: Long) {
        // If the position is no longer in the list, it is logged and no selection is emitted, yet
        // the row is still marked checked below.
        try {
            val item = myList[position]
            model.itemSelected.tryEmit(item to position)
        } catch (ex: IndexOutOfBoundsException) {
            Ln.e("No such item in index $position")
        }
        listview.setItemChecked(position, true)
        refresh()
    }

    fun refresh() {
        mladapter?.notifyDataSetChanged()
    }

    @SuppressLint("ViewHolder")
    private inner class HistoryItemAdapter(
        context: Context,
        list: List<HistoryItem>
    ) : ArrayAdapter<HistoryItem>(context, 0, list) {

        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
            // A recycled row keeps its old contents, so every field below must be set on each call
            // or it would show a previous row's values.
            val view = recycled ?: layoutInflater.inflate(R.layout.tblog_row, parent, false)

            val item = myList[position]

            view.findViewById<ImageView>(R.id.type).also { iv ->
                iv.setImageResource(
                    if (item.talktarget.isGroup) PTTGroup.ic_group_online
                    else PTTUser.ic_user_online
                )
                ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Color.BLACK))
            }

            view.findViewById<TextView>(R.id.talker).also { tv ->
                val pttPrefs = PTTPrefs
                // Rows spoken by this device's own user get the me-talking colour. Other talkers
                // use the standard light-theme text colour.
                val isMe = pttPrefs.myUserID == item.talker.uri

                tv.setTextColor(
                    if (isMe) pttPrefs.getMeTalkingColor(tv.context)
                    else ContextCompat.getColor(tv.context, android.R.color.primary_text_light)
                )

                tv.text = ContactList.getOrCreateUser(tv.context, item.talker.uri).displayName
            }

            view.findViewById<TextView>(R.id.time).text = item.time.format("%a %H:%M")

            // Groups show the group's display name. Users show their contact name, or the Nai's
            // user part if that name is null. Every other target type shows the user part
            // directly.
            view.findViewById<TextView>(R.id.uri).text = when {
                item.talktarget.isGroup -> ContactList.getGroup(item.talktarget.uri())?.displayName
                item.talktarget.isUser -> ContactList.getOrCreateUser(view.context, item.talktarget.uri()).displayName
                    ?: item.talktarget.nai.user
                else -> item.talktarget.nai.user
            }

            // The checked state comes from the ListView and is set in onListItemClick, so the
            // highlight follows positions clicked there.
            if (listView.isItemChecked(position)) {
                view.setBackgroundColor(PTTPrefs.getOtherTalkingColor(view.context))
            } else {
                // Transparent removes a highlight left from a reused checked row.
                view.setBackgroundColor(Color.TRANSPARENT)
            }

            view.findViewById<View>(R.id.progressBar).also { pbar ->
                pbar.visibility = if (currentlyPlayingItem == item) View.VISIBLE else View.GONE
            }
            return view
        }

    }
}
