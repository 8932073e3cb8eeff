/*
 * Shows a single message looked up by id and lets the user delete it. newIntent puts the id into
 * the intent. onCreate loads the message in a lifecycle coroutine, fills the payload, timestamp
 * and title, then marks it read. Delete and the up button both end in goHome, which picks the
 * groups screen or the message list depending on login state.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.MySmsMessage
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.ui.databinding.ShowSmsActivityBinding
import java.util.Date
import kotlinx.coroutines.launch
import roboguice.util.Ln

class ShowSmsActivity: BasePTTActivity() {
    private val dataBindingLazy = lazy {
        DataBindingUtil.setContentView<ShowSmsActivityBinding>(
            this, R.layout.show_sms_activity
        )
    }
    override val dataBinding: ShowSmsActivityBinding by dataBindingLazy
    private val talkTarget = null
    override fun getTalkTarget() = talkTarget

    /**
     * Message id from the "smsid" extra; empty when the extra is missing. Delete uses it again.
     */
    private var smsId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareEdgeToEdge()
        super.onCreate(savedInstanceState)
        smsId = intent.getStringExtra("smsid") ?: ""
        // If no message matches the id, the payload stays empty, the timestamp is blank and the
        // title shows the unknown_error string; the message is marked read only after it has been
        // displayed.
        lifecycleScope.launch {
            val sms = SqliteHelper.getSmsMessageById(smsId)
            dataBinding.payload.text = sms?.message
            dataBinding.timestamp.text = formatTimestamp(sms?.time)
            supportActionBar?.setTitle(sms?.fromuser ?: getString(R.string.unknown_error))
            SqliteHelper.markSmsRead(smsId)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val root = findViewById<View>(R.id.root)
        root.setEdgeToEdgeInsets()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.show_sms_menu, menu)
        return true
    }

    /**
     * Only the delete item is forced visible; the list-wide items of the shared menu are left as
     * the menu resource declares them.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.mnuDelete).isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mnuDelete -> {
                lifecycleScope.launch {
                    SqliteHelper.removeSms(smsId)
                    Ln.d("SMS $smsId deleted")
                    // Navigates away only after removeSms has finished inside the coroutine.
                    goHome()
                }
                return true
            }
            android.R.id.home -> {
                goHome()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun goHome() {
        // Basic clients and anyone not logged in go to MessagesActivity; otherwise the groups
        // screen opens with the messages tab requested through prefer_tab.
        if (!PTTPrefs.isBasicClient && PTTService.clientState.value == ClientState.LOGGED_IN) {
            Ln.d("going back to main since we're logged in")
            val intent = Launcher.getGroupsIntent(this).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("prefer_tab", "messages")
            }
            startActivity(intent)
            return
        }

        Ln.d("going back to messages")
        startActivity(MessagesActivity.newIntent(this))
    }

    private fun formatTimestamp(ts: Long?): String {
        // Null gives an empty string; a time from today shows only the clock time in the device's
        // 12 or 24 hour format, and any other day shows date, time and year.
        return if (ts == null) {
            ""
        } else if (DateUtils.isToday(ts)) {
            val fmt = DateFormat.getTimeFormat(this)
            fmt.format(Date(ts))
        } else {
            DateUtils.formatDateTime(
                this, ts,
                DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_TIME or
                        DateUtils.FORMAT_SHOW_YEAR
            )
        }
    }

    companion object {
        fun newIntent(context: Context, msg: MySmsMessage) = Intent(context, ShowSmsActivity::class.java).apply {
            // Each message opens a screen of its own, also over another message's screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("smsid", msg.id)
        }
    }
}
