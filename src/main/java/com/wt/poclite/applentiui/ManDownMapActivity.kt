/*
 * Shows a map centred on where a user sent a man-down or SOS alert, and lets the viewer delete
 * that user's alerts. The two newIntent overloads pack the message's position, sender, display
 * name, time and accuracy into extras, and onCreate reads them back into fields that makeFragment
 * passes to the map fragment. Opening the screen marks both alert kinds from that sender as read.
 * The overflow popup's remove action deletes them and tells listeners the message list changed.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.MandownMessage
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.SosMessage
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.ui.PTTMapActivity
import com.wt.poclite.ui.R

import java.text.DateFormat
import java.util.Date

import org.ocpsoft.prettytime.PrettyTime

import roboguice.util.Ln

class ManDownMapActivity : PTTMapActivity(), PopupMenu.OnMenuItemClickListener {
    override val contentView = R.layout.applenti_map_activity

    private var lat = 0.0
    private var lon = 0.0
    private var accuracy = 0L
    private var time = 0L
    private var displayName: String? = null

    /**
     * Reads manDownUser, which is lateinit, so it throws if it runs before onCreate has assigned
     * that field.
     */
    override fun makeFragment(): Fragment {
        return MapFragmentInterface.newInstance(
            this,
            lat,
            lon,
            manDownUser,
            accuracy,
            time
        )
    }

    private lateinit var manDownUser : String

    companion object {
        /**
         * Extra keys written here must match the ones onCreate reads; replaceExtras drops any
         * other extras on the intent, so only these six reach the activity.
         */
        fun newIntent(ctx: Context, msg : SosMessage) : Intent {
            val i = Intent(ctx, ManDownMapActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val b = Bundle()
            b.putDouble("lat", msg.lat)
            b.putDouble("lon", msg.lon)
            b.putString("oneShotUid", msg.fromuser)
            b.putString("displayName", msg.userdisplayname)
            b.putLong("time", msg.time)
            b.putLong("accuracy", msg.accuracy)
            i.replaceExtras(b)

            return i
        }

        /**
         * Same extras as the SosMessage overload, so the activity cannot tell which kind of alert
         * opened it.
         */
        fun newIntent(ctx: Context, msg: MandownMessage) : Intent {
            val i = Intent(ctx, ManDownMapActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val b = Bundle()
            b.putDouble("lat", msg.lat)
            b.putDouble("lon", msg.lon)
            b.putString("oneShotUid", msg.fromuser)
            b.putString("displayName", msg.userdisplayname)
            b.putLong("time", msg.time)
            b.putLong("accuracy", msg.accuracy)
            i.replaceExtras(b)

            return i
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val i = intent
        // A missing sender becomes an empty string, so the lateinit field is always set and the
        // database calls below get a non-null key.
        this.manDownUser = i.getStringExtra("oneShotUid") ?: ""
        lat = i.getDoubleExtra("lat", 0.0)
        lon = i.getDoubleExtra("lon", 0.0)
        accuracy = i.getLongExtra("accuracy", 0)
        time = i.getLongExtra("time", 0)
        displayName = i.getStringExtra("displayName")

        setTitle(R.string.SosMessage)

        // The fields above are filled before the base onCreate, so they are ready if the base
        // class builds the map fragment during that call.
        super.onCreate(savedInstanceState)
        val timestamp = intent.getLongExtra("time", 0)
        // A time of 0 means no timestamp was supplied, and the subtitle is left unset.
        if (timestamp > 0) {
            val date = Date()
            date.time = timestamp
            try {
                // PrettyTime gives a relative text such as "5 minutes ago". If it throws, the
                // subtitle falls back to an absolute date and time in LONG style.
                supportActionBar?.subtitle = PrettyTime().format(date)
            } catch (ex: Exception) {
                Ln.e(ex, "PrettyTime fail")
                val formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
                supportActionBar?.subtitle = formatter.format(date)
            }
        }
        val db = SqliteHelper
        // Both alert kinds are marked read by sender, because either message type opens this same
        // screen.
        db.markMandownRead(this.manDownUser)
        db.markSosRead(this.manDownUser)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mandown_map_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        Ln.d("Clicked %s", resources.getResourceName(item.itemId))
        if (item.itemId == R.id.overflow) {
            // The popup must be anchored to the toolbar view of the overflow item. If that view is
            // not found, the click falls through to the base class.
            val v = this.findViewById<View>(R.id.overflow)
            if (v != null) {
                val menu = PopupMenu(this, v)
                menu.setOnMenuItemClickListener(this)
                menu.inflate(R.menu.mandown_map_activity_overflow)
                menu.show()
                return true
            } else {
                Ln.e("Could not find overflow item")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMenuItemClick(item: MenuItem) : Boolean {
        Ln.d("Clicked item %s", resources.getResourceName(item.itemId))
        if (item.itemId == R.id.remove) {
            Ln.d("Clicked remove")
            val db = SqliteHelper
            // Deletes every man-down and SOS entry stored for this sender, not only the one shown.
            // onUpdateMessages then lets registered listeners refresh their lists.
            db.removeMandown(this.manDownUser)
            db.removeSos(this.manDownUser)
            showToast(R.string.MessageRemoved)
            PTTListeners.onUpdateMessages()
            return true
        }
        return false
    }
}
