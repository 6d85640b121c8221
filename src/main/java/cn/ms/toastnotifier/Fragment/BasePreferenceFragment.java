/*
 * Strips the reserved icon gap from every preference in the settings tree by walking it
 * recursively. The gap is cleared when a screen is attached through setPreferenceScreen and again
 * whenever the adapter reports a hierarchy change, so preferences added after the screen was set
 * lose the gap too. Each time, the flag is changed before the superclass sees the screen or the
 * change.
 */
package cn.ms.toastnotifier.Fragment;

import android.annotation.SuppressLint;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
        // The anonymous adapter subclass is how the fragment hooks hierarchy changes; a null
        // preference skips the reset and goes straight to the superclass.
        return new PreferenceGroupAdapter(screen) {
            @SuppressLint("RestrictedApi")
            @Override
            public void onPreferenceHierarchyChange(Preference preference) {
                if (preference != null)
                    resetIconSpace(preference);
                super.onPreferenceHierarchyChange(preference);
            }
        };
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        if (preferenceScreen != null)
            resetIconSpace(preferenceScreen);
        super.setPreferenceScreen(preferenceScreen);
    }

    // 去掉图标占位，递归处理子项
    public final void resetIconSpace(Preference preference) {
        preference.setIconSpaceReserved(false);
        // Only groups have children, so a leaf ends the recursion once its own flag is cleared.
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0, count = preferenceGroup.getPreferenceCount(); i < count; i++) {
                resetIconSpace(preferenceGroup.getPreference(i));
            }
        }
    }
}
