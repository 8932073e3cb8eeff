/*
 * Shows one sensor alarm on a map with its payload text and a relative time as subtitle. newIntent
 * packs the alarm's sender, payload, time and position into extras. onCreate copies them into
 * fields that makeFragment passes to the map fragment, marks the alarm read and fills the payload
 * view. The overflow item opens a popup whose remove entry deletes the alarm by its time and tells
 * listeners to refresh messages.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.SensorAlarmMessage
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.ui.databinding.SensorAlarmActivityBinding
import java.text.DateFormat
import java.util.Date
import org.ocpsoft.prettytime.PrettyTime
import roboguice.util.Ln

class SensorAlarmActivity : PTTMapActivity(), PopupMenu.OnMenuItemClickListener {
    private val dataBindingLazy = lazy {
        DataBindingUtil.setContentView<SensorAlarmActivityBinding>(
            this, R.layout.sensor_alarm_activity
        )
    }
    override val dataBinding: SensorAlarmActivityBinding by dataBindingLazy
    override fun makeFragment(): Fragment = MapFragmentInterface.newInstance(this, lat, lon, uid, 0L, time)

    /**
     * Filled from the intent extras in onCreate; 0.0, an empty string and 0 remain when an extra
     * is missing.
     */
    private var lat = 0.0
    private var lon = 0.0
    private var uid = ""
    private var time = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate because makeFragment reads these fields, so they already hold
        // the intent values if the base class's setup builds the fragment.
        time = intent.getLongExtra("time", 0)
        uid = intent.getStringExtra("uid") ?: ""
        lat = intent.getDoubleExtra("lat", 0.0)
        lon = intent.getDoubleExtra("lon", 0.0)
        this.title = "Sensor Alarm"
        super.onCreate(savedInstanceState)
        val t = intent.getLongExtra("time", 0L)
        // No subtitle is set when the time is missing or not positive. PrettyTime gives a relative
        // phrase such as "5 minutes ago"; if it throws, a long absolute date and time is shown
        // instead.
        if (t > 0) {
            val d = Date()
            d.time = t
            try {
                supportActionBar?.subtitle = PrettyTime().format(d)
            } catch (ex: Exception) {
                Ln.e(ex, "PrettyTime fail")
                supportActionBar?.subtitle = DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.LONG
                ).format(d)
            }
        }
        // The alarm time serves as its key, both here and in removeSensorAlarm.
        SqliteHelper.markSensorAlarmRead(t)
        val tv = findViewById<TextView>(R.id.payload)
        tv.text = intent.getStringExtra("payload") ?: ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mandown_map_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Ln.d("Clicked %s", resources.getResourceName(item.itemId))
        // The overflow entries live in a separate PopupMenu anchored to the overflow view, with
        // this activity as click listener; if that view is not found, the click falls through to
        // the default handling.
        if (item.itemId == R.id.overflow) {
            findViewById<View>(R.id.overflow)?.let { v ->
                PopupMenu(this, v).let { m ->
                    m.setOnMenuItemClickListener(this)
                    m.inflate(R.menu.mandown_map_activity_overflow)
                    m.show()
                }
                return true
            }
            Ln.e("Could not find overflow item")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        Ln.d("Clicked item %s", resources.getResourceName(item.itemId))
        if (item.itemId == R.id.remove) {
            Ln.d("Clicked remove")
            SqliteHelper.removeSensorAlarm(time)
            showToast(R.string.MessageRemoved)
            // Notifies listeners so open message lists reload without the removed alarm; other
            // popup items return false as not handled.
            PTTListeners.onUpdateMessages()
            return true
        }
        return false
    }

    companion object {
        fun newIntent(context: Context, msg: SensorAlarmMessage) =
            Intent(context, SensorAlarmActivity::class.java).apply {
                // NEW_TASK allows starting this from a non-Activity context. CLEAR_TOP replaces
                // an open instance of this screen with a fresh one instead of stacking a duplicate.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // These keys must match the ones read in onCreate; replaceExtras discards any
                // extras set earlier on this intent.
                replaceExtras(Bundle().apply {
                    putString("uid", msg.fromuser)
                    putString("payload", msg.message)
                    putLong("time", msg.time)
                    putDouble("lat", msg.lat)
                    putDouble("lon", msg.lon)
                })
            }
    }
}
