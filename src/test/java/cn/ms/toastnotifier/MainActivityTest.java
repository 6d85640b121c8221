/*
 * Robolectric tests of the main screen: which installed apps it lists and in what order, how the
 * user/system filter works and is remembered, what it copies and toasts on first start, and when
 * it starts the notification listener service. The helpers install fake packages, build a set-up
 * activity, read row labels and grant listener access through the secure setting. The other test
 * classes reuse them.
 */
package cn.ms.toastnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;

import cn.ms.toastnotifier.Service.MyNotificationListenService;
import cn.ms.toastnotifier.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.ProgramInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Flags 0 make a user app and FLAG_SYSTEM a system app; the label comes from
     * nonLocalizedLabel.
     */
    static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the list is
        // filled by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<String> rows(MainActivity activity) {
        // Labels in row order, read from the ProgramInfo items of the list with id Program.
        ListView list = activity.findViewById(R.id.Program);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(((ProgramInfo) list.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    private static void grantListener() {
        // Listing the service's component in enabled_notification_listeners is what granted
        // listener access looks like to the app.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "cn.ms.toastnotifier/" + MyNotificationListenService.class.getName());
    }

    @Test
    public void startShowsUserAppsSortedAndCopiesRings() {
        install("com.zed", "Zed", 0);
        install("com.alpha", "Alpha", 0);
        install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = start();

        // The tinted status bar color set on start.
        assertEquals(0xff008577, activity.getWindow().getStatusBarColor());
        // Only user apps, sorted by label. The system app is left out, and the test app itself
        // appears as ToastNotifier.
        assertEquals(Arrays.asList("Alpha", "ToastNotifier", "Zed"), rows(activity));
        for (String ring : new String[] {"answer_incorrect.ogg", "grab.ogg", "push_ring_2.ogg"}) {
            // Each ring file must exist in the private music folder and must not be empty.
            assertTrue(ring, new File(activity.getDir("music", 0), ring).length() > 0);
        }
        assertTrue(ShadowToast.showedToast("资源文件解压完毕"));
        assertTrue(ShadowToast.showedToast("未授予通知监听权限！"));
        // Without listener access, no service is started.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void startWithListenerPermissionStartsService() {
        grantListener();
        MainActivity activity = start();

        assertEquals(MyNotificationListenService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowToast.showedToast("未授予通知监听权限！"));
    }

    @Test
    public void filterChoiceListsThatKindAndIsRestored() {
        install("com.user", "User", 0);
        install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Idling the main looper lets the selection callback run and rebuild the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sys"), rows(activity));

        // A new activity restores position 1 and lists system apps straight away.
        MainActivity again = start();
        Spinner spinner = again.findViewById(R.id.spinner);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(Arrays.asList("Sys"), rows(again));
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Back at position 0, the user apps are listed again, sorted.
        assertEquals(Arrays.asList("ToastNotifier", "User"), rows(again));
    }

    @Test
    public void monitorButtonAsksForPermissionThenStartsService() {
        MainActivity activity = start();
        // Without access, the switch opens the system listener settings screen.
        activity.findViewById(R.id.monitor_switch).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        grantListener();
        // With access granted, the same click shows a toast and starts the service.
        activity.findViewById(R.id.monitor_switch).performClick();
        assertEquals("监控器开关已打开", ShadowToast.getTextOfLatestToast());
        assertEquals(MyNotificationListenService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
