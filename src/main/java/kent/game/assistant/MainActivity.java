/*
 * Shows the app's settings screen and starts the float window service. On creation it finishes
 * whatever activity the application class still holds, then puts itself there, so only one of the
 * app's screens stays open. The nested fragment loads the preferences and listens to three of
 * them. The sensitivity slider rewrites its own title, and the two auxiliary fire switches combine
 * into the one visibility flag that ActionController passes to the float window.
 */
package kent.game.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.FloatWindowService;

/**
 * The settings screen that the setup flow ends in. It starts the float window.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GameAssistantApplication.Activity != null) {
            GameAssistantApplication.Activity.finish();
        }
        GameAssistantApplication.Activity = this;

        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
        // Runs on every creation; starting a service that is already running only delivers another
        // start command to it.
        startService(new Intent(this, FloatWindowService.class));
    }

    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference(getString(R.string.setting_soft_mouse_sensitivity)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.setting_auxiliary_fire)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.setting_display_auxiliary_fire)).setOnPreferenceChangeListener(this);
        }

        /**
         * Shows the sensitivity in its title; tells the float window whether auxiliary fire is
         * shown, which needs both settings on.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof SeekBarPreference) {
                if (((SeekBarPreference) preference).mTitleView != null) {
                    ((SeekBarPreference) preference).mTitleView.setText(getString(R.string.setting_title_soft_mouse_sensitivity_value, (Integer) newValue));
                }
                return true;
            }
            String auxiliaryFire = getString(R.string.setting_auxiliary_fire);
            // The changed switch's new value is not yet stored when this runs, so it comes from
            // newValue, while the other switch is read from storage with on as its default. For
            // example, turning auxiliary fire off gives false whatever the display switch holds.
            String other = preference.getKey().equals(auxiliaryFire) ? getString(R.string.setting_display_auxiliary_fire) : auxiliaryFire;
            boolean otherValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(other, true);
            ActionController.getInstance().setAuxiliaryFireDisplay((Boolean) newValue && otherValue);
            return true;
        }
    }
}
