/*
 * Shows the stored message list in one MessagesFragment and offers menu actions over all messages.
 * onCreate attaches or reuses the fragment tagged "messages" and pushes SqliteHelper.messages into
 * it. The archive and mark-read items change the database in a lifecycle coroutine, then push the
 * list again through onUpdateMessages. The up button returns to the groups screen.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.wt.poclite.fragment.MessagesFragment
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.ui.databinding.MessagesActivityBinding
import kotlinx.coroutines.launch
import roboguice.util.Ln

class MessagesActivity : BasePTTActivity() {
    /**
     * setContentView runs only on the first read of dataBinding, so the layout is inflated at that
     * moment rather than when the activity is constructed.
     */
    private val dataBindingLazy = lazy {
        DataBindingUtil.setContentView<MessagesActivityBinding>(
            this, R.layout.messages_activity
        )
    }
    override val dataBinding: MessagesActivityBinding by dataBindingLazy
    /**
     * Typed Nothing?, so getTalkTarget always returns null for this screen.
     */
    private val talkTarget = null
    override fun getTalkTarget() = talkTarget

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareEdgeToEdge()
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.Messages)
        showMessagesFragment()

        val root = findViewById<View>(R.id.root)
        root.setEdgeToEdgeInsets()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.show_sms_menu, menu)
        return true
    }

    /**
     * show_sms_menu is shared with ShowSmsActivity; this screen hides the single-message delete
     * item and shows the list-wide actions.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.mnuDelete).isVisible = false
        menu.findItem(R.id.mnuArchiveMessages).isVisible = true
        menu.findItem(R.id.mnuMarkMessagesRead).isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                Ln.d("going back to main")
                val intent = Launcher.getGroupsIntent(this).apply {
                    // CLEAR_TOP drops the activities stacked above an existing groups screen
                    // instead of adding another copy on top.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
                return true
            }
            R.id.mnuArchiveMessages -> {
                lifecycleScope.launch {
                    SqliteHelper.removeAll()
                    onUpdateMessages()
                }
                return true
            }
            R.id.mnuMarkMessagesRead -> {
                lifecycleScope.launch {
                    SqliteHelper.markMessagesRead()
                    onUpdateMessages()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getMessagesFragment() = supportFragmentManager.findFragmentByTag("messages") as? MessagesFragment

    private fun showMessagesFragment() {
        val existing = getMessagesFragment()
        // A fragment restored by the fragment manager after recreation keeps its tag, so it is
        // reused rather than stacked with a second one; commitAllowingStateLoss avoids an
        // exception if state was already saved.
        val fragment = if (existing == null) {
            MessagesFragment.newInstance().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, it, "messages")
                    .commitAllowingStateLoss()
            }
        } else {
            supportFragmentManager.beginTransaction()
                .show(existing)
                .commitAllowingStateLoss()
            existing
        }

        // The instance is passed directly because the commit runs asynchronously, so a lookup by
        // tag could still return null here.
        onUpdateMessages(fragment)
    }

    override fun onUpdateMessages() {
        onUpdateMessages(getMessagesFragment())
    }

    private fun onUpdateMessages(fragment: MessagesFragment?) {
        // The list is read on the calling thread and only the fragment update is posted to the UI
        // thread; with a null fragment nothing is updated.
        val msgs = SqliteHelper.messages
        runOnUiThread {
            fragment?.updateMessages(msgs)
        }
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, MessagesActivity::class.java)
    }

}
