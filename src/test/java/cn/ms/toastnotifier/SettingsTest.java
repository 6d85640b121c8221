/*
 * Robolectric tests of the settings screen opened from the main menu. Choosing a ring updates its
 * summary, is saved and is used by the next alert, and the choice survives reopening. The log file
 * can be deleted, the version and contact entries report the installed version, and no preference
 * reserves space for an icon. The helper builds the activity from an intent and returns the
 * fragment placed in its content view.
 */
package cn.ms.toastnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import cn.ms.toastnotifier.activity.MainActivity;
import cn.ms.toastnotifier.activity.SettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.Logger;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragmentCompat settings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void ringChoiceIsAppliedAndKeptAndLogCanBeDeleted() {
        // Reuses AlertTest's setup, so players created here are recorded in AlertTest.players.
        new AlertTest().recordPlayers();
        MainActivity activity = MainActivityTest.start();
        MainActivity.configStore.addRule("com.shop", "order", "订单", "\\d+元");
        shadowOf(activity).clickMenuItem(R.id.item_settings);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        ListPreference ring = (ListPreference) settings(open).findPreference("spinner");
        // Mimics a user choice: the value is stored only if the change listener accepts it, as the
        // preference itself does.
        if (ring.callChangeListener("grab")) {
            ring.setValue("grab");
        }
        // The summary shows the entry for "grab".
        assertEquals("示例2", ring.getSummary());
        // The choice is copied to the "settings" file under "Ring".
        assertEquals("grab", activity.getSharedPreferences("settings", 0).getString("Ring", null));
        AlertTest.service().onNotificationPosted(AlertTest.notification("com.shop", 1, "新订单", "收入12元"));
        // The alert plays grab.ogg from the private music folder, so the live store got the new
        // ring.
        assertEquals(DataSource.toDataSource(new File(activity.getDir("music", 0), "grab.ogg").getPath()),
                AlertTest.players.get(0).getDataSource());

        PreferenceFragmentCompat again = settings(open);
        // A new settings screen shows the saved choice.
        assertEquals("示例2", again.findPreference("spinner").getSummary());

        // One log line creates the file, so there is something to delete.
        Logger.i("toastnotifier", "a line");
        File log = Logger.getLogFile(activity);
        assertTrue(log.exists());
        again.findPreference("DeleteLog").performClick();
        assertFalse(log.exists());
        assertEquals("日志已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionAndContactTellTheInstalledVersion() {
        MainActivity activity = MainActivityTest.start();
        PreferenceFragmentCompat fragment = settings(new Intent(activity, SettingsActivity.class));
        fragment.findPreference("version").performClick();
        // The version toast shows the installed versionName.
        assertEquals("1.1", ShadowToast.getTextOfLatestToast());

        fragment.findPreference("Contact").performClick();
        Intent mail = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The subject joins the app name and the version with a space.
        assertEquals("ToastNotifier 1.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void noPreferenceReservesIconSpaceEvenWhenAddedLater() {
        // An empty intent is enough to build the activity.
        PreferenceFragmentCompat fragment = settings(new Intent());
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference late = new Preference(fragment.getPreferenceManager().getContext());
        // A new preference reserves icon space by default, so the loop shows the screen also
        // clears it for preferences added after it was built.
        assertTrue(late.isIconSpaceReserved());
        screen.addPreference(late);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertFalse(screen.getPreference(i).getKey(), screen.getPreference(i).isIconSpaceReserved());
        }
    }
}
