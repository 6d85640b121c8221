/*
 * Builds the settings screen from R.xml.settings and routes all of its events to the hosting
 * activity. That activity must implement the shared-preference change, preference change and
 * preference click listener interfaces, or the casts here throw. The ring preference's summary
 * shows a label for the stored ring choice, and the version row shows a fixed string.
 */
package cn.ms.toastnotifier.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import cn.ms.toastnotifier.R;

public class MySettingsFragment extends BasePreferenceFragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // The screen's shared preferences report every key change to the host activity.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) getActivity());

        // Reads "Ring" from the "settings" file and defaults to "system". Only the four listed
        // values are mapped to labels; for example "grab" shows as 示例2, while any other stored
        // name is shown as it is.
        SharedPreferences sp = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String ring = sp.getString("Ring", "system");
        if (ring.equals("system")) {
            ring = "系统通知音";
        } else if (ring.equals("answer_incorrect")) {
            ring = "示例1";
        } else if (ring.equals("grab")) {
            ring = "示例2";
        } else if (ring.equals("push_ring_2")) {
            ring = "示例3";
        }
        // findPreference returns null when the XML has no such key, so every key used below must
        // exist in R.xml.settings.
        Preference ringSpinner = findPreference("spinner");
        ringSpinner.setSummary(ring);

        ringSpinner.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());
        Preference version = findPreference("version");
        version.setSummary("1.1");

        version.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        Preference contact = findPreference("Contact");
        contact.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        Preference deleteLog = findPreference("DeleteLog");
        deleteLog.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
    }
}
