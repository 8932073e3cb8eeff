/*
 * Opens a one-to-one talk screen whose target is built by TalkTarget.newEncryptedTarget and kept
 * once it exists.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent

open class EncryptedOneToOneActivity : BasicOneToOneActivity() {

    override val contentView: Int
        get() = R.layout.encrypted_one_to_one_activity

    /**
     * Returns null without a bound service or a selected user. Otherwise the target is built once
     * and then returned from _target while that field is non-null.
     */
    override fun getTalkTarget(): TalkTarget? {
        if (mBoundService == null) {
            return null
        }
        if (_target == null) {
            val user = selectedUser ?: return null
            _target = TalkTarget.newEncryptedTarget(user)
        }
        return _target
    }

    companion object {

        fun newInstance(context: Context): Intent {
            return Intent(context, newPortraitOrLandscapeActivity(EncryptedOneToOneActivity::class))
        }
    }


}
