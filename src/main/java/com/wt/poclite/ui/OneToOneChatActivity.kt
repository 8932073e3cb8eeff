/*
 * Shows a one-to-one chat with a single user and lets the user switch between a chat fragment and
 * a map fragment that share one container. onCreate reads the user id and wires up the buttons.
 * onServiceConnected then resolves selectedUser and shows the chat. Nothing that reads
 * selectedUser may run before the service connects, because a lateinit property throws if it is
 * read before it is set. Opening the map pushes one back stack entry named "WTMapFragment", and
 * showChat pops all entries. onBackStackChanged keeps the button highlight in step with the stack.
 * Location updates are passed to the map fragment, and new messages for this uid are passed to the
 * chat fragment.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.ui.databinding.ActivityOneToOneChatBinding

import java.io.PrintWriter

import roboguice.util.Ln

open class OneToOneChatActivity : BasePTTActivity(), LocationListenerInterface,
    FragmentManager.OnBackStackChangedListener {
    private enum class ViewMode {
        CHAT, MAP
    }

    /**
     * Inflated once on first access; every later read of binding returns the same instance.
     */
    private val inflatedBinding by lazy { ActivityOneToOneChatBinding.inflate(layoutInflater) }

    override val binding: ActivityOneToOneChatBinding
        get() =  inflatedBinding

    /**
     * Stays null until setViewMode runs; setUIState does nothing for null.
     */
    private var activeMode: ViewMode? = null
    /**
     * Creates the target from selectedUser on first call and then caches it, so it needs
     * onServiceConnected to have run first.
     */
    override fun getTalkTarget(): TalkTarget? {
        if (target == null) {
            target = TalkTarget.newTarget(selectedUser)
        }
        return target
    }

    private var target: TalkTarget? = null

    /**
     * We get this passed in
     */
    private lateinit var uid: String

    /**
     * Looked up by tag on each access; it is null if the map was never shown or showChat popped it
     * off the stack.
     */
    private val mapFragment: Fragment?
        get() {
            return supportFragmentManager
                .findFragmentByTag("WTMapFragment")
        }

    private lateinit var selectedUser: PTTUser;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Ln.d("CALLDEBUG onCreate")

        uid = intent.getStringExtra("uid") ?: ""

        binding.chatButton.setOnClickListener(clickListener)
        // Only the visibility changes; the click listener is still attached below.
        if (PTTPrefs.isMapDisabled) {
            val mapButton = binding.mapButton
            mapButton.visibility = View.GONE
        }
        binding.mapButton.setOnClickListener(clickListener)
        binding.micButton.setOnClickListener(clickListener)

        // Only records the mode and highlights the chat button; the chat fragment itself is
        // attached later by setUIState once the service connects.
        setViewMode(ViewMode.CHAT)
        // Lets the back button's pops update the button highlight through onBackStackChanged.
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    private fun setUIState() {
        // Returns early without the service, because showChat needs selectedUser, which is set
        // only in onServiceConnected.
        mBoundService
            ?: run {
                Ln.d("No service")
                return
            }
        if (activeMode == ViewMode.CHAT) {
            showChat()
        } else if (activeMode == ViewMode.MAP) {
            Ln.d("Show map")
        }
    }

    /**
     * Handles clicks on the map, chat and mic buttons.
     */
    private val clickListener = View.OnClickListener { view ->
        Ln.d("Clicked view " + getResources().getResourceName(view.id));
        when (view.id) {
            R.id.mapButton -> {
                showMap()
            }
            R.id.chatButton -> {
                showChat()
            }
            R.id.micButton -> {
                // The model is prepared before the launch; if no intent comes back, nothing is
                // started.
                mBoundService?.oneToOneModel?.initOneToOne(selectedUser)
                val oneToOneIntent = Launcher.getOneToOneIntent(selectedUser, getBaseContext())
                if (oneToOneIntent != null) {
                    startActivity(oneToOneIntent)
                }
            }
            else -> {
                showChat()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_one_to_one_chat, menu)
        return true
    }


    private fun showMap() {
        val fm = supportFragmentManager
        val mapFragment = mapFragment
        var transaction = fm.beginTransaction()
        // On first use the map replaces the current fragment and is pushed as the single
        // "WTMapFragment" entry that onBackStackChanged expects; otherwise the existing fragment
        // is just shown.
        if (mapFragment == null) {
            val frag = MapFragmentInterface.newInstance(this, selectedUser.uid)
            transaction = transaction.replace(R.id.fragment_container, frag, "WTMapFragment")
                .addToBackStack("WTMapFragment")
        } else {
            transaction = transaction.show(mapFragment)
        }
        transaction.commitAllowingStateLoss()
        // Runs the commit at once, so later tag lookups and setViewMode see the new fragment.
        fm.executePendingTransactions()
        setViewMode(ViewMode.MAP)
    }

    /**
     * showChat does the equivalent to switching to the webChatFragment.
     */
    private fun showChat() {
        val fm = supportFragmentManager
        try {
            // Pops every entry, which removes the map and brings back the fragment it replaced; on
            // IllegalStateException the mode is left unchanged.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (E: IllegalStateException) {
            Ln.e(E, "showChat")
            return
        }
        var webChatFragment = fm.findFragmentByTag("chat") as? WebChatFragment
        val transaction = fm.beginTransaction()
        if (webChatFragment == null) {

            val frag = WebChatFragment.newInstance(
                this,
                selectedUser,
                false
            )
            // Not added to the back stack, so the stack stays empty while the chat is showing.
            transaction.replace(R.id.fragment_container, frag, "chat")
        } else {
            transaction.show(webChatFragment)
        }
        transaction.commitAllowingStateLoss()
        fm.executePendingTransactions()
        setViewMode(ViewMode.CHAT)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)

        // The only place selectedUser is assigned; setUIState must come after it.
        selectedUser = ContactList.getOrCreateUser(this, uid)
        setUIState()
        supportActionBar?.setDisplayShowTitleEnabled(true);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = " " + getString(R.string.OneToOneColonName, selectedUser.displayName)
        mBoundService?.addLocationListener(this)
        SqliteHelper.removeOneToOneMsg(uid)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Ln.i("onServiceDisconnected()");
        val ps = mBoundService
        ps?.removeLocationListener(this)
        super.onServiceDisconnected(name)
    }


    /**
     * Paired with onStart so location updates arrive only while the activity is visible; the first
     * registration happens in onServiceConnected, since the service is usually not bound yet at
     * the first onStart.
     */
    override fun onStop() {
        super.onStop()
        val ps = mBoundService
        ps?.removeLocationListener(this)
    }

    override fun onStart() {
        super.onStart()
        val ps = mBoundService
        ps?.addLocationListener(this)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Shows the chat again on each resume when in CHAT mode; in MAP mode it only logs.
        setUIState()
    }

    /**
     * Returns false for messages from other users and true once the message has been posted to
     * this screen's chat.
     */
    override fun onOneToOneMessage(user: PTTUser): Boolean {
        if (uid != user.uid) {
            return false
        }

        // Posted to the UI thread before the fragment lookup and update.
        runOnUiThread {
            val webChatFragment = supportFragmentManager.findFragmentByTag("chat") as? WebChatFragment;
            webChatFragment?.onNewMessage(this, user)
        }
        return true
    }

    companion object {
        /**
         * Only these two buttons get a selected highlight; the mic button is not included.
         */
        private val TOPROW_BUTTONS = intArrayOf(R.id.mapButton, R.id.chatButton)

        /**
         * The "uid" extra that onCreate reads must be added to this Intent.
         */
        fun newInstance(context: Context): Intent {
            return  Intent(
                context,
               newPortraitOrLandscapeActivity(OneToOneChatActivity::class) )
        }

    }

    private fun setViewMode(mode: ViewMode) {
        Ln.d("setViewMode %s", mode)
        activeMode = mode
        // Rebuilds the options menu after each mode change.
        invalidateOptionsMenu()
        if (mode == ViewMode.CHAT) {
            setButtons(R.id.chatButton)
            val titleLabel = findViewById<TextView>(R.id.titleLabel)
            titleLabel.setText(R.string.OneToOneChat)
        } else if (mode == ViewMode.MAP) {
            setButtons(R.id.mapButton)
            val titleLabel = findViewById<TextView>(R.id.titleLabel)
            titleLabel.setText(R.string.Map)
        }
    }

    private fun setButtons(selected: Int) {
        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px.
        val padding = (8 * PTTPrefs.AppSettings.density).toInt()
        val backgroundSelected = PTTPrefs.getResourceId(
            R.attr.imageButtonChosenBackground, this
        )
        val selectedButton = findViewById<ImageButton>(selected)
        selectedButton?.setBackgroundResource(backgroundSelected)
        // Buttons that are not selected go back to the default selector, and both buttons get the
        // same horizontal padding.
        for (id in TOPROW_BUTTONS) {
            val button = findViewById<ImageButton>(id)
            if (id != selected) {
                button.setBackgroundResource(R.drawable.imagebutton_selector)
            }
            button.setPadding(padding, 0, padding, 0)
        }
    }

    override fun updateUsersLocation(user: PTTUser) {
        val frag = mapFragment as? MapFragmentInterface
        frag?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        val frag = mapFragment as? MapFragmentInterface
        frag?.updateUsersLocation(users)
    }

    override fun onBackStackChanged() {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        // An empty stack means the chat is showing. A single entry is only valid if it is the map
        // entry. Any other state is logged, and the fragment manager state is dumped to standard
        // output.
        if (backStackEntryCount == 0) {
            Ln.d("Empty back stack")
            setButtons(R.id.chatButton)
        } else {
            Ln.d("New back stack, size %d", backStackEntryCount)
            if (backStackEntryCount == 1) {
                val entry = supportFragmentManager.getBackStackEntryAt(0)
                if ("WTMapFragment" == entry.getName()) {
                    setButtons(R.id.mapButton)
                    val frag = mapFragment as? MapFragmentInterface
                    if (frag != null) {
                        // The location refresh is skipped when no service is bound, because
                        // selectedUser is only set once the service connects.
                        if (mBoundService != null) {
                            frag.updateUsersLocation(selectedUser)
                        }
                    } else {
                        Ln.e("XXX No map fragment")
                        supportFragmentManager.dump(
                            "com.wt.poclite.ui",
                            null, PrintWriter(System.out, true), null
                        )
                    }
                } else {
                    Ln.e(
                        "XXX unknown back stack entry %s", entry
                    )
                    supportFragmentManager.dump(
                        "com.wt.poclite.ui",
                        null, PrintWriter(System.out, true), null
                    )
                }
            } else {
                Ln.e("XXX unknown back stack entry size %d", backStackEntryCount)
                supportFragmentManager.dump(
                    "com.wt.poclite.ui",
                    null, PrintWriter(System.out, true), null
                )
            }
        }
    }

    override fun applyOverrideConfiguration(
        overrideConfiguration: Configuration) {
        // Below API 25, clear the night mode bits from the override configuration
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Clears only the night bits and keeps the rest; for example, 0x21 (night, normal
            // type) becomes 0x01.
            overrideConfiguration.uiMode = (overrideConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }
}
