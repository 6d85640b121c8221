/*
 * Receives posted and removed notifications from the system, logs their fields, and passes the
 * rule store held statically on MainActivity the package name, uid, notification id and a map of
 * title and text. onCreate builds that store if it is still null, so the callbacks can run before
 * the activity has ever opened. onStart takes a partial wake lock, and onDestroy releases it. On
 * the posted path, the title, text and subtext read from the extras are used only for logging.
 */
package cn.ms.toastnotifier.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import cn.ms.toastnotifier.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import unnamed.ConfigStore;
import unnamed.Logger;
import unnamed.RuleStore;

/**
 * Forwards posted and removed notifications to MainActivity.ruleStore, which MainActivity.onCreate
 * sets, or onCreate here when the system binds the listener before the activity was opened.
 */
public class MyNotificationListenService extends NotificationListenerService {
    public static final String TAG = MyNotificationListenService.class.getSimpleName();
    /**
     * Null until the first onStart; a service that is only bound by the system never reaches
     * onStart, which is why onDestroy checks for null.
     */
    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("toastnotifier", "MyNotificationListenService：onCreate");
        // Both stores are built together, using the same "settings" preferences file that
        // MainActivity passes; MainActivity.onCreate later assigns new instances without checking.
        if (MainActivity.ruleStore == null) {
            MainActivity.configStore = new ConfigStore(this);
            MainActivity.ruleStore = new RuleStore(this, MainActivity.configStore, getSharedPreferences("settings", MODE_PRIVATE));
        }

    }

    @Override
    public void onDestroy() {
        Logger.i("toastnotifier", "MyNotificationListenService：onDestroy");
        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        Logger.d(TAG, "onNotificationPosted");

        Notification notify = sbn.getNotification();
        // A posted notification without a Notification object is dropped before anything reaches
        // the rule store.
        if (notify == null) return;
        String msg = "";
        // 代表的是通知栏的内容
        if (notify.tickerText != null) {
            // tickerText feeds only the log line below, where it is printed under the label title.
            msg = notify.tickerText.toString();
            Logger.v(TAG, notify.toString());
        }

        //时间
        long when = notify.when;
        Bundle extras = null;
        // On API 18 the extras field is read by reflection, and on later levels the public field
        // is read directly. A reflection error is printed and leaves extras null.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 我们可以通过反射获得通知栏的信息
            try {
                Field field = Notification.class.getDeclaredField("extras");
                extras = (Bundle) field.get(notify);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extras = notify.extras;
        }
        // 通知栏标题
        String title = extras.getString("android.title");
        // Each of these three lookups falls back to "" when the key is missing. Bundle.getString
        // also returns null when the stored value is a CharSequence that is not a String, so such
        // values log as empty.
        if (title == null) {
            title = "";
        }

        // 通知栏内容
        String text = extras.getString("android.text");
        if (text == null) {
            text = "";
        }
        // 通知栏子内容
        String subText = extras.getString("android.subText");
        if (subText == null) {
            subText = "";
        }

        Logger.w(TAG, "notify msg: title=" + msg + " ,when="
                + when + " ,contentTitle=" + title
                + " ,contentText=" + text + " ,contentSubtext="
                + subText);

        // The values sent to the rule store come from a second lookup with the platform constants
        // and get no default. A missing title or text therefore enters the map as null, which
        // HashMap accepts.
        Bundle extras1 = sbn.getNotification().extras;
        String notificationTitle = extras1.getString(Notification.EXTRA_TITLE);//title
        String notificationText = extras1.getString(Notification.EXTRA_TEXT);//内容
        Logger.v("toastnotifier", "接收通知消息  消息程序：" + sbn.getPackageName() + "   消息头：" + notificationTitle + "  消息内容：" + notificationText);

        Logger.i("toastnotifier", "接收通知消息  getPackageName：" + sbn.getPackageName());
        Logger.i("toastnotifier", "接收通知消息  getId：" + sbn.getId());
        Logger.i("toastnotifier", "接收通知消息  getTag：" + sbn.getTag());
        Logger.i("toastnotifier", "接收通知消息  getKey：" + sbn.getKey());
        Logger.i("toastnotifier", "接收通知消息  getGroupKey：" + sbn.getGroupKey());
        Logger.i("toastnotifier", "接收通知消息  getUid：" + sbn.getUid());
        Logger.i("toastnotifier", "接收通知消息  getOpPkg：" + sbn.getOpPkg());
        Logger.i("toastnotifier", "接收通知消息  getUser：" + sbn.getUser());
        Logger.i("toastnotifier", "接收通知消息  getPostTime：" + sbn.getPostTime());
        // The keys "Title" and "Text" are the field names the rule store receives;
        // onNotificationRemoved builds a map of the same shape.
        Map<String, String> fields = new HashMap<>();
        fields.put("Title", notificationTitle);
        fields.put("Text", notificationText);
        // The notification is identified by package, uid and id. The tag is only logged, so two
        // notifications that share those three values but differ by tag look alike to the rule
        // store.
        MainActivity.ruleStore.notificationPosted(sbn.getPackageName(), sbn.getUid(), sbn.getId(), fields);
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Logger.d(TAG, "onNotificationRemoved");

        // Removal reads extras straight from the notification, without the API-level branch used
        // when a notification is posted.
        Bundle extras = sbn.getNotification().extras;
        String notificationTitle = extras.getString(Notification.EXTRA_TITLE);//title
        String notificationText = extras.getString(Notification.EXTRA_TEXT);//内容
        Logger.v("toastnotifier", "清除通知消息  消息程序：" + sbn.getPackageName() + "   消息头：" + notificationTitle + "  消息内容：" + notificationText);

        Logger.i("toastnotifier", "清除通知消息  getPackageName：" + sbn.getPackageName());
        Logger.i("toastnotifier", "清除通知消息  getId：" + sbn.getId());
        Logger.i("toastnotifier", "清除通知消息  getTag：" + sbn.getTag());
        Logger.i("toastnotifier", "清除通知消息  getKey：" + sbn.getKey());
        Logger.i("toastnotifier", "清除通知消息  getGroupKey：" + sbn.getGroupKey());
        Logger.i("toastnotifier", "清除通知消息  getUid：" + sbn.getUid());
        Logger.i("toastnotifier", "清除通知消息  getOpPkg：" + sbn.getOpPkg());
        Logger.i("toastnotifier", "清除通知消息  getUser：" + sbn.getUser());
        Logger.i("toastnotifier", "清除通知消息  getPostTime：" + sbn.getPostTime());
        Map<String, String> fields = new HashMap<>();
        fields.put("Title", notificationTitle);
        fields.put("Text", notificationText);
        // The rule store receives the same package, uid, id and field map for a removal as for a
        // post.
        MainActivity.ruleStore.notificationRemoved(sbn.getPackageName(), sbn.getUid(), sbn.getId(), fields);
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off; the first onStart acquires it
        // and later ones keep it, so onDestroy releases the only lock.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
            wakeLock.acquire();
        }
        Logger.i("toastnotifier", "MyNotificationListenService：onStart");
    }
}
