/*
 * Shows a password form whose domain and user fields come from stored preferences and are locked,
 * so only a new password can be typed. Submitting a non-blank password stores it in preferences,
 * swaps the form for a progress view and passes the password to the host activity through
 * Callback, which onAttach takes from the context.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.androidquery.AQuery
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.setValue
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R

class PasswordResetFragment : Fragment() {
  interface Callback {
    fun passwordReset(password: String)
  }

  private var mCallback: Callback? = null
  private lateinit var aq: AQuery
  private var formattedMessage: String? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.change_password_fragment, container, false)

    aq = AQuery(root)

    aq.id(R.id.labelUser).imageView.background
    val bgColor = resources.getColor(R.color.applenti_red)

    val domain = PTTPrefs.getString(PTTPrefs.PREF_authDomain)
    // An empty stored domain falls back to the flavor's default domain. Both domain and user are
    // disabled, so the password is the only editable field.
    aq.id(R.id.editDomain).text(domain.ifEmpty { FlavorConfigBase.getDefaultDomain() })
      .enabled(false)

    val user = PTTPrefs.getString(PTTPrefs.PREF_user)
    aq.id(R.id.editUser).text(user).enabled(false)

    aq.id(R.id.labelPassword).imageView.setBackgroundColor(bgColor)

    aq.id(R.id.editPassword).editText.setHint(R.string.ChooseNewPassword)
    aq.id(R.id.editPassword).editText.requestFocus()

    aq.id(R.id.titleLabel).text(R.string.ResetPasswordTitle)

    aq.id(R.id.statusLine).text(formattedMessage)

    aq.id(R.id.btnChangePasswordOK).clicked(clickListener).text(R.string.SubmitButton)

    return root
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The safe cast yields null when the host does not implement Callback; the click then still
    // saves the password and swaps the views, but no passwordReset call follows.
    mCallback = try {
      context as? Callback
    } catch (e: ClassCastException) {
      throw ClassCastException("$context must implement ${Callback::class.java}")
    }
  }

  override fun onDetach() {
    super.onDetach()
    mCallback = null
  }

  private val clickListener = View.OnClickListener {
    // Input is trimmed, so whitespace-only input counts as empty and the click does nothing.
    val newPassword = aq.id(R.id.editPassword).text.toString().trim()
    if (newPassword.isNotEmpty()) {
      PTTPrefs.PREF_password.setValue(newPassword)
      // Marks the password as chosen on this device rather than supplied by the server.
      PTTPrefs.PRIV_serverProvidedCredentials.setValue(false)
      aq.id(R.id.statusLine).clear()
      // The form is hidden and progress shown; nothing in this class restores the form afterwards.
      aq.id(R.id.loginItems).gone()
      aq.id(R.id.progressItems).visible()
      mCallback?.passwordReset(newPassword)
    }
  }

  companion object {
    fun newInstance(): PasswordResetFragment {
      return PasswordResetFragment()
    }
  }
}
