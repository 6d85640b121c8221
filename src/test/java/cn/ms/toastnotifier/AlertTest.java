/*
 * Robolectric tests of the alert path from the notification listener service through the rules. A
 * matching notification must show a toast naming the rule and start a ring that stops on removal,
 * and non-matching ones must not play. Rules kept on disk must still work when the activity's
 * static stores are unset. Every MediaPlayer created is recorded through shadow listeners. A last
 * test checks that the service holds a wake lock only while started.
 */
package cn.ms.toastnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import cn.ms.toastnotifier.Service.MyNotificationListenService;
import cn.ms.toastnotifier.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Static, so SettingsTest can read the players recorded here.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        players.clear();
        // Every data source reports a 1000 ms duration, so prepare() succeeds on the shadow player
        // for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each player created afterwards is recorded in creation order, so players.get(0) is the
        // first ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static StatusBarNotification notification(String pkg, int id, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        // Builds a notification from pkg with uid 10001. Posting and removing the same object
        // therefore give the same alert key.
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, notification, Process.myUserHandle(), null, 0);
    }

    static MyNotificationListenService service() {
        // Only create() runs, so the tests call the service's callbacks directly.
        return Robolectric.buildService(MyNotificationListenService.class).create().get();
    }

    @Test
    public void matchingNotificationAlertsUntilRemoved() {
        MainActivity activity = MainActivityTest.start();
        // The static stores exist only after the activity has started, so the rule is added after
        // start().
        MainActivity.configStore.addRule("com.shop", "order", "订单", "\\d+元");
        MyNotificationListenService service = service();

        StatusBarNotification order = notification("com.shop", 7, "新订单", "收入12元");
        service.onNotificationPosted(order);
        // The toast joins the rule name, title and text with newlines.
        assertEquals("order\n新订单\n收入12元", ShadowToast.getTextOfLatestToast());
        assertEquals(1, players.size());
        // With no ring chosen, the player uses the system notification sound.
        assertEquals(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        service.onNotificationRemoved(order);
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Neither the text without a number (id 8) nor the other package (id 9) matches, so no
        // second player is made.
        service.onNotificationPosted(notification("com.shop", 8, "新订单", "无"));
        service.onNotificationPosted(notification("com.other", 9, "新订单", "收入12元"));
        assertEquals(1, players.size());
    }

    @Test
    public void listenerBoundBeforeTheAppIsOpenedAlerts() {
        // The rule is written straight to the file and the static stores are cleared, as when the
        // service runs before the activity has opened.
        new ConfigStore(RuntimeEnvironment.getApplication()).addRule("com.shop", "order", "订单", "");
        MainActivity.ruleStore = null;
        MainActivity.configStore = null;

        MyNotificationListenService service = service();
        StatusBarNotification order = notification("com.shop", 7, "新订单", "收入12元");
        service.onNotificationPosted(order);
        assertEquals("order\n新订单\n收入12元", ShadowToast.getTextOfLatestToast());

        // Starting the activity makes new stores. The ring still stops because the map of players
        // is shared by every store.
        MainActivityTest.start();
        service.onNotificationRemoved(order);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void firstMatchingRuleWinsAndMissingFieldsCountAsEmpty() {
        MainActivityTest.start();
        MainActivity.configStore.addRule("com.shop", "first", "订单", "元");
        MainActivity.configStore.addRule("com.shop", "empty", "^$", "^$");
        MainActivity.configStore.addRule("com.shop", "any", "", "");

        // All three rules are tried against empty fields. "first" fails because "订单" is not found
        // in "", so "empty" is the first to match and "any" is never reached.
        service().onNotificationPosted(notification("com.shop", 1, null, null));
        // Null title and text became empty strings, so the toast is the rule name followed by two
        // empty lines.
        assertEquals("empty\n\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceHoldsWakeLockWhileStarted() {
        ServiceController<MyNotificationListenService> controller =
                Robolectric.buildService(MyNotificationListenService.class).create().startCommand(0, 1);
        // The test checks that this lock is held while the service runs and released once it is
        // destroyed.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.destroy();
        assertFalse(lock.isHeld());
    }
}
