/*
 * Keeps every app's rules in one in-memory JSON tree. The tree is read once from config.json in
 * the app's files folder when the store is built, and written back whole after each added rule.
 * getProgramConfig hands out the live per-package object, creating an empty one on demand. addRule
 * appends to that object's "rules" array, so anything holding the object sees new rules without
 * rereading. A file that is missing, unreadable or not valid JSON leaves an empty tree, and the
 * next successful addRule overwrites it.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Every app's rules in one JSON document in a private file:
 * {"package": {"rules": [{"name": ..., "title": ..., "text": ...}]}}.
 */
public class ConfigStore {
    private final File file;
    /**
     * Starts empty, so a failed or absent read still leaves a usable tree.
     */
    private JSONObject root = new JSONObject();

    public ConfigStore(Context context) {
        file = new File(context.getFilesDir(), "config.json");
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The whole file is read into one array sized by its length, so readFully either
                // fills it or throws.
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // A bad file is logged, not thrown, so the store still opens, with no rules.
                Logger.w("toastnotifier", "config not read: " + e);
            }
        }
    }

    /**
     * The app's config, the same object that the store holds, so later rules show in it.
     */
    public JSONObject getProgramConfig(String packageName) {
        JSONObject config = root.optJSONObject(packageName);
        // An absent package gets an empty object added to the tree at once, so the caller and a
        // later addRule work on the same instance.
        if (config == null) {
            config = new JSONObject();
            try {
                root.put(packageName, config);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return config;
    }

    /**
     * Stores the rule and writes the file; false, with nothing stored, when a pattern does not
     * compile or the file can't be written.
     */
    public boolean addRule(String id, String name, String titleRegex, String textRegex) {
        try {
            // Both patterns are compiled only to reject bad syntax before anything changes; the
            // compiled results are discarded.
            Pattern.compile(titleRegex);
            Pattern.compile(textRegex);
            JSONObject config = getProgramConfig(id);
            JSONArray rules = config.optJSONArray("rules");
            if (rules == null) {
                rules = new JSONArray();
                // The array is attached to the config before the rule goes in, so the rule lives
                // in the shared tree.
                config.put("rules", rules);
            }
            rules.put(new JSONObject().put("name", name).put("title", titleRegex).put("text", textRegex));
            // Rewrites the whole file, every app's rules included, not just the new one.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Takes the just-appended rule back out, so the tree matches what the file holds
                // after a failed write.
                rules.remove(rules.length() - 1);
                Logger.w("toastnotifier", "config not written: " + e);
                return false;
            }
            return true;
        } catch (PatternSyntaxException | JSONException e) {
            Logger.w("toastnotifier", "rule refused: " + e);
            return false;
        }
    }
}
