/*
 * Lists server contacts that have a phone number and starts an emergency call to the one the user
 * taps. onCreateView builds the adapter from a filtered copy of ContactList.serverContacts, so
 * later changes to that list show up only when the view is created again. Each row shows the name
 * and phone in the contacts_call_item layout, and a tap passes the stored phone to
 * EmergencyCallModel.startCall.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.EmergencyCallModel
import com.wt.poclite.ui.R
import roboguice.util.Ln

class ContactsCallFragment : ListFragment() {

    companion object

    private data class ContactsCallItem(val name: String, val phone: String)

    private inner class ContactsCallListAdapter(
        context: Context,
        contacts: List<ContactsCallItem>,
    ) : ArrayAdapter<ContactsCallItem>(context, 0, contacts) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given. A new row is inflated without attaching
            // it, because the ListView adds it to the parent itself.
            val view = convertView ?: layoutInflater.inflate(
                R.layout.contacts_call_item,
                parent,
                false,
            )

            val nameView = view.findViewById<TextView>(R.id.contactsCallName)
            val phoneView = view.findViewById<TextView>(R.id.contactsCallPhone)

            // When getItem returns null, the views are left as they are, so a recycled row keeps
            // its previous text.
            getItem(position)?.let { item ->
                nameView?.text = item.name
                phoneView?.text = item.phone
            }

            return view
        }
    }

    /**
     * Contacts whose phone is null, empty or whitespace are dropped here, which means the !! in
     * map cannot throw. For example, phones "123", "  " and null leave only the "123" contact.
     */
    private fun getContacts(): List<ContactsCallItem> = ContactList.serverContacts
        .filter { !it.phone.isNullOrBlank() }
        .map { ContactsCallItem(it.displayName, it.phone!!) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The action bar's themed context gives the rows its styling, and the fragment context is
        // used when there is no action bar. The cast throws if the host activity is not an
        // AppCompatActivity.
        val actionBarContext = (activity as AppCompatActivity).supportActionBar?.themedContext
            ?: requireContext()
        listAdapter = ContactsCallListAdapter(actionBarContext, getContacts())
        return inflater.inflate(R.layout.contacts_call_fragment, container, false)
    }

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        (listAdapter?.getItem(position) as? ContactsCallItem)?.let { contact ->
            Ln.i("Selected contact: ${contact.name}")
            // The as? cast and let skip the call when no item exists at that position or the
            // adapter holds another type.
            EmergencyCallModel.startCall(requireContext(), contact.phone)
        }
    }
}
