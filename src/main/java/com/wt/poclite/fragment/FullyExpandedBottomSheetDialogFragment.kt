package com.wt.poclite.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet dialog that opens fully expanded, so its whole content shows at once, also in
 * landscape. Dragged down it closes without stopping half way.
 */
open class FullyExpandedBottomSheetDialogFragment : BottomSheetDialogFragment() {

    // Keys the key binding dialogs leave to the dialog: back closes it, and the d-pad and enter
    // move between and press its buttons on devices without a touch screen.
    protected val ignoreTheseKeys = listOf(
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        return dialog
    }
}
