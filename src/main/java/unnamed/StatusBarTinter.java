/*
 * Darkens a color and applies it to the activity's status bar. Below API 21, where
 * setStatusBarColor does not exist, it does nothing.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar of an activity.
 */
public class StatusBarTinter {
    private final Activity activity;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the status bar to color darkened by alpha (0..255); alpha 0 leaves the color as given.
     */
    public void setColor(int color, int alpha) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // keep is the share of each channel that stays. Alpha 51 gives keep 0.8, so red 200
        // becomes (int)(160 + 0.5) = 160; the +0.5 rounds instead of truncating. The color's own
        // alpha passes through unchanged.
        float keep = 1 - alpha / 255f;
        int tinted = Color.argb(Color.alpha(color), (int) (Color.red(color) * keep + 0.5),
                (int) (Color.green(color) * keep + 0.5), (int) (Color.blue(color) * keep + 0.5));
        Window window = activity.getWindow();
        // Translucent status has to be cleared and system bar backgrounds enabled, or the window
        // ignores setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(tinted);
    }
}
