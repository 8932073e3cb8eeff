/*
 * Shows the recorded talk history for one user, one group or neither, chosen by the "uid" or
 * "groupid" intent extra, and offers play, play-all and pause actions in the options menu.
 * onCreate hands both ids to the view model and subscribes to its item selection, item play state
 * and play-all state, and each change invalidates the menu. The visibility of each menu item is
 * then derived from those same values and the current selection. The history fragment is attached
 * only while a service is bound, so setUIState runs both on service connection and on resume.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.model.TalkHistoryViewModel
import com.wt.poclite.model.TalkHistoryViewModel.HistoryItem
import com.wt.poclite.model.TalkHistoryViewModel.PlayState
import com.wt.poclite.service.launchOnEach
import roboguice.util.Ln

open class TalkHistoryActivity : BasePTTActivity() {

    override val contentView: Int = R.layout.talk_history_activity
    private var talkTarget: TalkTarget? = null;
    val model: TalkHistoryViewModel by viewModels()
    /**
     * Read from the "uid" extra, and "groupid" below from its own extra; newInstance sets at most
     * one of them, and both stay null when neither was given.
     */
    private var uid: String? = null
    private var groupid: String? = null

    // Current history item
    private var selectedItem: HistoryItem? = null

    companion object {
        // Opens the portrait or landscape variant of this activity
        fun newInstance(
            context: Context,
            messageable: Messageable? = null
        ): Intent {
            // A PTTUser with id "7" gives an intent carrying uid "7", and a PTTGroup gives groupid
            // instead; null or any other Messageable adds no extra.
            val intent = when (messageable) {
                is PTTUser -> {
                    Intent(context, newPortraitOrLandscapeActivity(TalkHistoryActivity::class))
                        .apply { putExtra("uid", messageable.id) }
                }

                is PTTGroup -> {
                    Intent(context, newPortraitOrLandscapeActivity(TalkHistoryActivity::class))
                        .apply { putExtra("groupid", messageable.id) }
                }

                else -> Intent(context, newPortraitOrLandscapeActivity(TalkHistoryActivity::class))
            }
            // NEW_TASK allows starting from a non-activity context, and SINGLE_TOP reuses an
            // instance already on top instead of stacking another.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    override fun getTalkTarget(): TalkTarget? {
        return talkTarget;
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_talk_history, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // Play shows only with a selection and no play-all running; comparing with true treats a
        // null playingAll as not playing.
        menu.findItem(R.id.mnuPlay).setVisible(
            selectedItem != null && model.playingAll.value != true
        )
        // Pause shows while play-all runs or while the pair's second value reports the item as
        // PLAYING.
        menu.findItem(R.id.mnuPause).setVisible(
            model.playingAll.value == true || model.itemPlayState.value?.second == PlayState.PLAYING
        )
        menu.findItem(R.id.mnuPlayAll).setGone(model.playingAll.value)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handled entries return true to consume the click; any other id falls through to the base
        // class.
        return when (item.itemId) {

            R.id.mnuPlay -> {
                model.startPlaying(selectedItem)
                true
            }

            R.id.mnuPlayAll -> {
                Ln.d("Playing all");
                model.startPlayingAll(selectedItem)
                true
            }

            R.id.mnuPause -> {
                Ln.d("Pause");
                model.pausePlaying()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.subtitle = " "
        uid = intent.getStringExtra("uid")
        groupid = intent.getStringExtra("groupid")
        model.initWith(uid, groupid)
        // Selections are ignored while no service is bound; tapping item A stores it and refreshes
        // the menu, and tapping A again starts playing it.
        model.itemSelected.launchOnEach(this) {
            if (mBoundService == null) return@launchOnEach
            if (it == null) return@launchOnEach
            // Shows the selected item's seconds, replacing the single-space placeholder set above.
            supportActionBar?.subtitle = it.first.strSeconds
            if (selectedItem == it.first) {
                Ln.d("Pressed twice, playing")
                model.startPlaying(it.first)
            } else {
                selectedItem = it.first
                invalidateOptionsMenu()
            }
        }
        model.itemPlayState.launchOnEach(this) {
            // The menu is refreshed before the null check, so a cleared play state still updates
            // Pause.
            invalidateOptionsMenu()
            if (it == null) return@launchOnEach
            Ln.d("itemPlayState ${it.second} ${it.first.file.name}")
        }
        model.playingAll.launchOnEach(this) {
            invalidateOptionsMenu()
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        setUIState()
    }

    override fun onResume() {
        super.onResume()
        setUIState()
    }

    private fun getTalkHistoryFragment(): TalkHistoryFragment? {
        val fragment = supportFragmentManager.findFragmentByTag("TalkburstLogFragment")
        return if (fragment is TalkHistoryFragment) {
            fragment
        } else {
            null
        }
    }

    private fun setUIState() {
        if (mBoundService == null) {
            Ln.d("No service")
            return
        }

        // Looking up by tag first means repeated calls reuse the existing fragment rather than
        // adding a duplicate.
        var talkFragment = getTalkHistoryFragment()
        val transaction = supportFragmentManager.beginTransaction()

        if (talkFragment == null) {
            talkFragment = TalkHistoryFragment.newInstance()
            transaction.add(R.id.container, talkFragment, "TalkburstLogFragment")
        }
        transaction.show(talkFragment)

        // The commit is allowed even after state is saved, and executing it at once attaches the
        // fragment before refresh is called.
        transaction.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        talkFragment.refresh()
    }

    override fun onRecordFileClosed(fileName: String) {
        Ln.d("onRecordFileClosed " + fileName)
        // Hands the closed recording's name to the view model.
        model.onRecordFileClosed(fileName)
    }

}
