/*
 * Receives posted and removed notifications as package, uid, id and a field map, and checks the
 * posted ones against that package's rules in ConfigStore. The first rule whose title and text
 * patterns both find a match shows a toast and starts a looping ring. The ring is kept under the
 * notification's key until notificationRemoved stops it. It is either the system notification
 * sound or a file in the app's private "music" folder, depending on the ring setting, which
 * setRing changes at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Applies the apps' rules to notifications: a match shows a toast and plays the ring until the
 * notification is removed.
 */
public class RuleStore {
    private final Context context;
    private final ConfigStore configStore;
    /**
     * Either "system" or a file name, without extension, in the music folder.
     */
    private String ring;
    /**
     * Shared by every store, so a ring still stops on removal after the activity made a new store.
     */
    private static final Map<String, MediaPlayer> alerts = new HashMap<>();

    public RuleStore(Context context, ConfigStore configStore, SharedPreferences settings) {
        this.context = context;
        this.configStore = configStore;
        // Falls back to the system sound when no ring was ever saved.
        this.ring = settings.getString("Ring", "system");
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public void notificationPosted(String pkg, int uid, int id, Map<String, String> fields) {
        // A missing title or text counts as empty, so a rule's pattern is tried against ""
        // instead.
        String title = fields.get("Title") == null ? "" : fields.get("Title");
        String text = fields.get("Text") == null ? "" : fields.get("Text");
        JSONArray rules = configStore.getProgramConfig(pkg).optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Rules are tried in stored order, and both patterns must match. find() lets a pattern
            // match anywhere, so an empty pattern matches anything and ^$ matches only an empty
            // field.
            if (Pattern.compile(rule.optString("title")).matcher(title).find()
                    && Pattern.compile(rule.optString("text")).matcher(text).find()) {
                Toast.makeText(context, rule.optString("name") + "\n" + title + "\n" + text, Toast.LENGTH_LONG).show();
                play(key(pkg, uid, id));
                // Stops at the first match, so one notification gives at most one toast and one
                // ring.
                return;
            }
        }
    }

    public void notificationRemoved(String pkg, int uid, int id, Map<String, String> fields) {
        stop(key(pkg, uid, id));
    }

    /**
     * The alert's key: the same (package, uid, id) for a notification's post and its removal.
     */
    private static String key(String pkg, int uid, int id) {
        // For example, package com.shop, uid 10001 and id 7 give "com.shop|10001|7".
        return pkg + "|" + uid + "|" + id;
    }

    private void play(String key) {
        // A repost of the same notification first stops its earlier ring, so each key has at most
        // one player.
        stop(key);
        MediaPlayer player = new MediaPlayer();
        try {
            if ("system".equals(ring)) {
                player.setDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI);
            } else {
                File music = context.getDir("music", Context.MODE_PRIVATE);
                // For example, ring "grab" plays grab.ogg from the music folder.
                player.setDataSource(new File(music, ring + ".ogg").getPath());
            }
            // Loops until stop(), so the ring lasts as long as the notification.
            player.setLooping(true);
            player.prepare();
            player.start();
            // Stored only after start succeeds, so the map holds only players that are playing.
            alerts.put(key, player);
        } catch (IOException | RuntimeException e) {
            Logger.w("toastnotifier", "ring " + ring + " not played: " + e);
            // A player that failed is released and never stored, so nothing is left to stop later.
            player.release();
        }
    }

    private void stop(String key) {
        // The key is removed first, so a second stop for the same key does nothing.
        MediaPlayer player = alerts.remove(key);
        if (player != null) {
            player.stop();
            player.release();
        }
    }
}
