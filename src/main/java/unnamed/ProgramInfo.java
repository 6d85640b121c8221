/*
 * Holds one installed app's label, package name, icon and rule config object, all fixed at
 * construction. Sorting compares labels with String.compareTo, which is case-sensitive, so
 * upper-case labels sort before lower-case ones.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * An installed app as the main list shows it, with its rule config; ordered by label.
 */
public class ProgramInfo implements Comparable<ProgramInfo> {
    private final String label;
    private final String packageName;
    private final Drawable icon;
    /**
     * When it comes from ConfigStore.getProgramConfig, this is the store's live object, so rules
     * added later show through it.
     */
    private final JSONObject config;

    public ProgramInfo(String label, String packageName, Drawable icon, JSONObject config) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.config = config;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public JSONObject getConfig() {
        return config;
    }

    @Override
    public int compareTo(ProgramInfo other) {
        // Compares labels only, so two apps with the same label compare equal.
        return label.compareTo(other.label);
    }
}
