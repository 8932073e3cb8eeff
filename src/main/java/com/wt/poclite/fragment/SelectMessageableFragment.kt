/*
 * Abstract list-fragment base for choosing a Messageable; subclasses fill mladapter and
 * menuTarget, while the host implements Callback for selection, call alerts, call history and
 * encrypted one-to-one requests.
 */
package com.wt.poclite.fragment

import android.widget.ArrayAdapter
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.ListFragment
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTUser

abstract class SelectMessageableFragment : ListFragment(), PopupMenu.OnMenuItemClickListener {

  /*
     * Interface with containing activity
     */
  interface Callback {
    fun onItemSelected(messageable: Messageable)
    fun showSendCallalert(uid : String)
    fun showCallHistory(messageable: Messageable)
    fun startEncryptedOneToOneModeRequest(user: PTTUser) : Boolean
  }

  protected var mladapter: ArrayAdapter<*>? = null

  protected var menuTarget: Messageable? = null

  override fun onStart() {
    super.onStart()
    // Reattached on every start, so subclasses must set mladapter beforehand; null leaves the list
    // empty.
    listView.adapter = mladapter
  }
}
