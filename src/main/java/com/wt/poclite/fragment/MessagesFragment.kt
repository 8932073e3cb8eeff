package com.wt.poclite.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.MandownMessage
import com.wt.poclite.service.MySmsMessage
import com.wt.poclite.service.SosMessage
import com.wt.poclite.service.SqliteHelper.GroupMessage
import com.wt.poclite.service.SqliteHelper.Message
import com.wt.poclite.service.SqliteHelper.MissedCallMessage
import com.wt.poclite.service.SqliteHelper.OneToOneMessage
import com.wt.poclite.ui.R
import com.wt.poclite.ui.ShowSmsActivity
import java.text.DateFormat
import java.util.Date
import roboguice.util.Ln

/**
 * Lists the stored messages, missed calls, alarms and SMS the host gives it; a tapped SMS opens on
 * its own screen, any other tapped one is handed back to the host through Callback.
 */
class MessagesFragment : ListFragment() {
    interface Callback {
        fun onMessageSelected(message: Message)
    }

    private var mCallback: Callback? = null

    /**
     * The adapter is built over this same list, so it is refilled in place. The host may fill it
     * before the view exists; the adapter made in onCreateView then shows it.
     */
    private val messages = mutableListOf<Message>()
    private var mladapter: MessageAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mladapter = MessageAdapter(requireActivity(), messages)
        listAdapter = mladapter
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is no Callback gets no clicks.
        mCallback = context as? Callback
    }

    override fun onDetach() {
        super.onDetach()
        mCallback = null
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val message = messages.getOrNull(position)
        if (message == null) {
            Ln.e("No such message in index %d", position)
            return
        }
        if (message is MySmsMessage) startActivity(ShowSmsActivity.newIntent(requireContext(), message))
        else mCallback?.onMessageSelected(message)
    }

    fun updateMessages(items: List<Message>) {
        messages.clear()
        messages.addAll(items)
        mladapter?.notifyDataSetChanged()
    }

    private inner class MessageAdapter(context: Context, list: List<Message>) :
        ArrayAdapter<Message>(context, 0, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so every field is set on each call.
            val view = convertView ?: layoutInflater.inflate(R.layout.applenti_messages_list_row, parent, false)
            val message = messages[position]

            val icon: Int
            val brief: String
            val text: String
            when (message) {
                is GroupMessage -> {
                    icon = PTTGroup.ic_group_online
                    brief = getString(R.string.GroupColonName, message.groupdisplayname)
                    text = message.userdisplayname + ": " + message.message
                }
                is OneToOneMessage -> {
                    icon = PTTUser.ic_user_online
                    brief = getString(R.string.OneToOneColonName, message.userdisplayname)
                    text = message.message
                }
                is MissedCallMessage -> {
                    icon = R.drawable.ic_call_missed_black_24dp
                    brief = getString(when (message.type) {
                        "1-1" -> R.string.MissedOnetoonePTT
                        "group" -> R.string.MissedGroupPTT
                        else -> R.string.MissedCall
                    })
                    text = message.userdisplayname
                }
                is MandownMessage -> {
                    icon = R.drawable.ic_info_black_24dp
                    brief = getString(R.string.ManDownMessage)
                    text = message.userdisplayname
                }
                is SosMessage -> {
                    icon = R.drawable.ic_info_black_24dp
                    brief = getString(R.string.SosMessage)
                    text = message.userdisplayname
                }
                else -> {
                    icon = R.drawable.ic_info_black_24dp
                    brief = message.userdisplayname
                    text = message.message
                }
            }
            view.findViewById<ImageView>(R.id.messageType).setImageResource(icon)
            view.findViewById<TextView>(R.id.messageBrief).text = brief
            view.findViewById<TextView>(R.id.txtMessage).text = text
            view.findViewById<TextView>(R.id.txtTime).text = DateFormat.getDateTimeInstance().format(Date(message.time))
            view.findViewById<View>(R.id.textUnread).visibility = if (message.isRead) View.GONE else View.VISIBLE
            return view
        }
    }

    companion object {
        fun newInstance(): MessagesFragment {
            return MessagesFragment()
        }
    }
}
