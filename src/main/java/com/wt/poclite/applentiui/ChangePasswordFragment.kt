package com.wt.poclite.applentiui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.wt.poclite.service.MediaUploader
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.ChangePasswordFragmentBinding
import fi.wt.android.MyPhoneStateListener
import kotlinx.coroutines.launch
import roboguice.util.Ln

/**
 * The login form shown when the account is missing or refused: takes user, domain and password,
 * stores them and logs in again through the host. The arguments carry the login error to show.
 * With ICCID login the user can also request an account for the SIM.
 */
class ChangePasswordFragment : Fragment() {
    private var _binding: ChangePasswordFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ChangePasswordFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An empty stored domain falls back to the flavor default.
        binding.editUser.setText(PTTPrefs.getString(PTTPrefs.PREF_user))
        binding.editDomain.setText(PTTPrefs.getAuthDomain().ifEmpty { FlavorConfigBase.getDefaultDomain() })
        // What is being typed is kept for the ICCID upload (MediaUploader.uploadICCID).
        binding.editUser.doAfterTextChanged { userNameInProgress = it?.toString() }
        binding.editDomain.doAfterTextChanged { domainNameInProgress = it?.toString() }

        binding.btnChangePasswordOK.setOnClickListener { login() }
        binding.btnRequestAccount.visibility =
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN)) View.VISIBLE else View.GONE
        binding.btnRequestAccount.setOnClickListener { requestAccount() }

        showArguments(requireArguments())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        userNameInProgress = null
        domainNameInProgress = null
    }

    /**
     * Shows the error of new arguments on a fragment that is already there, with the form back in
     * place of the progress.
     */
    fun setNewArguments(args: Bundle) {
        if (_binding == null) return
        showArguments(args)
    }

    private fun showArguments(args: Bundle) {
        binding.statusLine.text = args.getString(ARG_ERROR_MESSAGE)
        binding.loginItems.visibility = View.VISIBLE
        binding.fullscreenProgress.root.visibility = View.GONE
    }

    private fun login() {
        // Blank user or password writes nothing.
        val user = binding.editUser.text.toString().trim()
        val domain = binding.editDomain.text.toString().trim()
        val password = binding.editPassword.text.toString()
        if (user.isEmpty() || password.isEmpty()) return
        if (domain.isEmpty()) {
            binding.statusLine.setText(R.string.domain_must_be_given)
            return
        }
        Ln.i("Logging in as $user@$domain")
        PTTPrefs.setManualCredentials(user, domain, password)
        binding.statusLine.text = ""
        binding.loginItems.visibility = View.GONE
        binding.fullscreenProgress.root.visibility = View.VISIBLE
        // A failed login brings the form back through setNewArguments.
        (activity as? BasePTTActivity)?.passwordSet()
    }

    private fun requestAccount() {
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = MediaUploader.uploadICCID(MyPhoneStateListener.iccid.value ?: "", context)
            Ln.i("Account request: $result")
            binding.statusLine.text = result.second
        }
    }

    companion object {
        private const val ARG_ERROR_MESSAGE = "errorMessage"

        /** The user and domain being typed, null while the form is not shown. */
        var userNameInProgress: String? = null
        var domainNameInProgress: String? = null

        fun newArgs(loginError: PTTError): Bundle {
            return bundleOf(ARG_ERROR_MESSAGE to loginError.localizedErrorMessage)
        }

        fun newInstance(args: Bundle): ChangePasswordFragment {
            return ChangePasswordFragment().apply { arguments = args }
        }
    }
}
