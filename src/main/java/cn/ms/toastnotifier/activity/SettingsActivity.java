/*
 * Hosts the settings fragment and acts on its preferences. A ring change is copied into the
 * "settings" file under "Ring" and pushed to MainActivity.ruleStore, so the next alert uses it. A
 * list choice rewrites that list's summary. Clicks on the version, contact and log entries show
 * the version, open a mail app or delete the Logger file. The three listener methods only run once
 * they are registered with the preferences, which this class does not do itself.
 */
package cn.ms.toastnotifier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import cn.ms.toastnotifier.Fragment.MySettingsFragment;
import cn.ms.toastnotifier.R;

import java.io.File;

import unnamed.Logger;

/**
 * The settings screen: ring choice, version, contact and log deletion.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager already restores the fragment, so a new one is made
        // only on first creation; replacing it again would throw away the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MySettingsFragment()).commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the ring list is handled. Its value is copied under "Ring" in the "settings" file,
        // the key RuleStore's constructor reads from the preferences it is given, so a store built
        // later starts with the same ring.
        if ("spinner".equals(key)) {
            String ring = sharedPreferences.getString(key, "system");
            getSharedPreferences("settings", MODE_PRIVATE).edit().putString("Ring", ring).apply();
            // Also updates the live store, so the next alert uses the new ring without a restart;
            // this assumes MainActivity.ruleStore is set.
            MainActivity.ruleStore.setRing(ring);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes this listener is attached only to list preferences. The summary becomes
        // the entry at the index of the chosen value, so a value "grab" shows whatever entry sits
        // at grab's position.
        ListPreference list = (ListPreference) preference;
        preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key; true marks the click as handled, and false for any
        // other key leaves it to default handling.
        switch (preference.getKey()) {
            case "version":
                Toast.makeText(this, versionName(), Toast.LENGTH_SHORT).show();
                return true;
            case "Contact":
                // ACTION_SENDTO with a bare "mailto:" offers only mail apps. The subject carries
                // the app name and version, so a message says which version it comes from.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + versionName());
                startActivity(mail);
                return true;
            case "DeleteLog":
                File log = Logger.getLogFile(this);
                // A null file (no external storage) and a failed delete() both count as nothing
                // deleted.
                boolean deleted = log != null && log.delete();
                Toast.makeText(this, deleted ? "日志已删除" : "没有日志可删除", Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }

    /**
     * The version name of this app's own package, as installed.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
