/*
 * A bottom-sheet dialog that replays the latest talk burst at or before the moment it was created,
 * for a group, a one-to-one user, or any target when none is given. newInstance stores that moment
 * and the target string in the arguments. onCreate saves the current presence status, switches to
 * Busy and points the view model at a user or group uri. onViewCreated scans the history list for
 * the first qualifying item, shows its talker and time, and starts playback, while play-state
 * updates toggle the play button. onDismiss restores the saved status, and onPause dismisses so
 * Busy does not linger.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.model.TalkHistoryViewModel
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import com.wt.poclite.ui.databinding.ReplayDialogBinding
import fi.wt.media.PresenceStatus
import fi.wt.media.StatusWithText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import roboguice.util.Ln

class ReplayDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    /**
     * Implemented by the host context to open a talker's user view from the dialog.
     */
    interface Callback {
        fun replayShowUser(user: PTTUser)
    }

    private val talkHistoryViewModel: TalkHistoryViewModel by viewModels()
    private var target: TalkTarget? = null
    /**
     * Cutoff in epoch milliseconds: history items later than this are skipped.
     */
    private var time: Long = 0
    /**
     * Set once a matching item is found. Later list emissions are then ignored, and the play
     * button replays this item.
     */
    private var latestItem: TalkHistoryViewModel.HistoryItem? = null
    /**
     * Presence status captured before switching to Busy, so onDismiss can put it back.
     */
    private var statusOnStart: StatusWithText? = null

    /**
     * Weekday plus 24-hour time, e.g. a burst on a Tuesday at 14:05 shows as "Tue 14:05" in an
     * English locale.
     */
    private val timeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("EEE HH:mm", Locale.getDefault())
    }


    private var mCallback: Callback? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? yields null for a context that is not a Callback, leaving mCallback null. In that
        // case the goToUser click only dismisses.
        try { mCallback = context as? Callback }
        catch (e: ClassCastException) { // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement javaClass") }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before setStatus below, or the saved value would already be Busy.
        statusOnStart = PTTPrefs.presenceStatus.value
        PTTPrefs.setStatus(requireContext(), PresenceStatus.Busy)
        time = arguments?.getLong("time")
            ?: throw IllegalArgumentException("No time")
        // A null target from newInstance arrives as an empty string, leaving target null so
        // initWith gets two nulls. A missing "target" key throws instead.
        arguments?.getString("target")?.let { targetStr ->
                Ln.d("Replay dialog for target string $targetStr at time $time")
                if (targetStr.isEmpty()) {
                    // Find the most recent activity from any talk target
                    Ln.e("Empty target string, checking most recent any talk target")
                } else {
                    target = TalkTarget.fromString(targetStr)
                    if (target == null) {
                        Ln.e("Invalid target string $targetStr")
                        dismiss()
                    }
                }
                // Group uris go in the second argument, user uris in the first.
                if (target?.isGroup == true) {
                    talkHistoryViewModel.initWith(null, target?.uri())
                } else {
                    talkHistoryViewModel.initWith(target?.uri(), null)
                }
            }
            ?:  throw IllegalArgumentException("No groupId")
    }

    private var _binding: ReplayDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ReplayDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.playButton.setOnClickListener {
            Ln.d("Start playing")
        }

        // Offsets the font preference by 4 sp, e.g. a preference of 12 gives 16 sp text.
        binding.messageText.textSize = 4f + (PTTPrefs.getInteger(PTTPrefs.PREF_chatFontSize))
        binding.playButton.requestFocus()
        binding.goToUser.setOnClickListener {
            Ln.d("Click OK")
            dismiss()
        }

        // Declared before assignment so the collector can cancel its own job once an item is
        // found.
        var findItemJob: Job? = null
        findItemJob = talkHistoryViewModel.tbList.launchOnEach(this) { list ->
            Ln.d("Talk history updated, size=${list.size}")
            if (latestItem != null) {
                Ln.d("Already found replay item")
                return@launchOnEach
            }
            // Takes the first item in list order whose time is at or before the cutoff. With
            // cutoff 1000 and items at 1500, 900, 800, it skips 1500 and picks 900.
            list.forEach { item ->
                Ln.d("Talk history item: $item")
                if (item.time.toMillis(false) <= time) {
                    // Found the right item
                    Ln.d("Found the right replay item")
                    // With no context, this returns without setting latestItem, so a later
                    // emission can try again.
                    val remoteUserName = context?.let { ContactList.getOrCreateUser(it, item.talker.uri).displayName } ?: return@launchOnEach
                    latestItem = item
                    binding.messageText.text = remoteUserName + "\n" + timeFormat.format(Date(item.time.toMillis(false)))
                    // Stops further collection; the chosen item stays fixed for the dialog's
                    // lifetime.
                    findItemJob?.cancel()
                    talkHistoryViewModel.startPlaying(latestItem)
                    if (PTTPrefs.canShowUsers()) {
                        showGoToUser()
                    } else {
                        hideGoToUser()
                    }
                    return@launchOnEach
                } else {
                    Ln.d("Item time ${item.time.toMillis(false)} is after target time $time")
                }
            }
            // No item found - no replay
            binding.messageText.text = getString(R.string.NoTalkbursts)
            hideGoToUser()
        }

        binding.playButton.setOnClickListener {
            // latestItem may still be null here if no qualifying item was found.
            talkHistoryViewModel.startPlaying(latestItem)
        }

        binding.goToUser.setOnClickListener {
            Ln.d("Click OK")
            // Resolves the talker to a user and hands it to the host before closing.
            latestItem?.talker?.let { talker ->
                val user = ContactList.getOrCreateUser(requireContext(), talker.uri)
                mCallback?.replayShowUser(user)
            }
            dismiss()
        }

        talkHistoryViewModel.itemPlayState.launchOnEach(this) {
            // Only the pair's second element matters. A null pair or null state is ignored, and
            // only PLAYING and COMPLETED change the button.
            it?.second?.let { state ->
               Ln.d("Play state updated: $state")
                when(state) {
                    TalkHistoryViewModel.PlayState.PLAYING -> binding.playButton.isEnabled = false
                    TalkHistoryViewModel.PlayState.COMPLETED -> binding.playButton.isEnabled = true
                }
            }
        }

        // A null target is neither group nor user, so it gets the generic talk-burst log title.
        if (target?.isGroup == true) {
            val group = target?.uri()?.let { ContactList.getOrCreateGroup(view.context, it) }
            binding.titleText.text = getString(R.string.GroupHistory) + ": ${group?.displayName}"
        } else if (target?.isUser == true) {
            binding.titleText.setText(R.string.OneToOneHistory)
        } else {
            binding.titleText.setText(R.string.TalkburstLog)
        }

    }

    private fun hideGoToUser() {
        // INVISIBLE keeps the layout space, and clearing the focus links stops D-pad navigation
        // from landing on the hidden button.
        binding.goToUser.visibility = View.INVISIBLE
        // Prevent focus jumping
        binding.playButton.nextFocusRightId = View.NO_ID
        binding.playButton.nextFocusDownId = View.NO_ID
        binding.playButton.nextFocusForwardId = View.NO_ID
    }

    private fun showGoToUser() {
        binding.goToUser.visibility = View.VISIBLE
        // Focus from the play button moves right, down or forward to the visible goToUser button.
        binding.playButton.nextFocusRightId = R.id.goToUser
        binding.playButton.nextFocusDownId = R.id.goToUser
        binding.playButton.nextFocusForwardId = R.id.goToUser
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Dismiss to prevent busy state from getting stuck
        Ln.d("Dismissing replay dialog on pause to prevent busy state from sticking")
        // Closing here makes onDismiss run and restore the pre-dialog status.
        dismiss()
    }

    companion object {

        /**
         * The current time becomes the replay cutoff. A null target is stored as an empty string
         * so onCreate finds the key and does not throw.
         */
        fun newInstance(target: TalkTarget?): ReplayDialogFragment {
            val now = System.currentTimeMillis()
            Ln.d("Showing replay dialog for target $target before time $now")
            return ReplayDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong("time",  now)
                    if (target == null) {
                        Ln.e("Target is null")
                        putString("target", "")
                    } else {
                        putString("target", target.toString())
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Restores both status and text. This is skipped if the fragment has no context.
        statusOnStart?.let { status ->
            context?.let {
                PTTPrefs.setStatus(it, status.status, status.text) }
            }
            Ln.d("onDismiss")
    }
}
