/*
 * Hosts the settings preference fragments and moves between them. onCreate places the root
 * fragment. onPreferenceStartScreen swaps in a fragment rooted at a nested screen and adds a
 * back-stack entry. The Up button either goes back through that stack or opens the groups screen
 * when this activity is the task root. newInstance sets the fragment's preference resource before
 * it builds the launch intent.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

open class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With nothing below this activity in the task, going back would leave the app, so
                // Up opens the groups screen in a task and clears any activities above it.
                if (isTaskRoot) {
                    val intent = Launcher.getGroupsIntent(this)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                else {
                    onBackPressedDispatcher.onBackPressed()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

            setTheme(FlavorConfigBase.SETTINGS_THEME)
            setContentView(R.layout.basic_settings_activity)

            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayUseLogoEnabled(false)
                it.setDisplayShowTitleEnabled(true)
                it.title = "${getString(R.string.Settings)} – ${getString(R.string.app_name)} 5.16.2"
            }

            // On recreation the fragment manager restores the fragment by itself, so adding it
            // again would stack a duplicate.
            if (savedInstanceState == null) {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, MySettingsFragment(), "root_screen")
                    .commit()
            }
    }

    override fun onPreferenceStartScreen(preferenceFragmentCompat: PreferenceFragmentCompat, preferenceScreen: PreferenceScreen): Boolean {
        val fragment = MySettingsFragment().apply {
            arguments = Bundle().apply {
                // PreferenceFragmentCompat reads this key and then shows only the chosen screen's
                // preferences.
                putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.key)
            }
        }

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment, preferenceScreen.key)
            .addToBackStack(preferenceScreen.key)
            .commit()
        // Returning true tells the preference library that the navigation was handled here.
        return true
    }

    companion object {
        fun newInstance(context: Context, xml: Int = R.xml.preferences_main): Intent {
            MySettingsFragment.setPrefsResource(xml)
            return Intent(context, newPortraitOrLandscapeActivity(SettingsActivity::class))
        }
    }
}
