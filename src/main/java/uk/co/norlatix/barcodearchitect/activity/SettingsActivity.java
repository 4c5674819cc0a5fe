/*
 * Hosts the settings screen as a PreferenceFragmentCompat placed over the window content. The
 * fragment builds its preferences from XML and hooks the About entry to a dialog fragment.
 */
package uk.co.norlatix.barcodearchitect.activity;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import uk.co.norlatix.barcodearchitect.R;
import uk.co.norlatix.barcodearchitect.dialogue.AboutDialogPreference;

/**
 * Shows R.xml.settings in the theme the settings choose. Its About entry opens the about box.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the fragment, and replacing it again would throw the restored one away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            Preference about = findPreference("about");
            // findPreference gives null when the XML has no "about" key. Returning true marks the
            // click as handled.
            if (about != null) {
                about.setOnPreferenceClickListener(preference -> {
                    AboutDialogPreference.newInstance().show(getParentFragmentManager(), "about");
                    return true;
                });
            }
        }
    }
}
