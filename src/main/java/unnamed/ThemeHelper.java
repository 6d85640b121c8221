/*
 * Only sets R.style.AppTheme on the given activity and keeps no state, so one instance can serve
 * any activity.
 */
package unnamed;

import android.app.Activity;

import cn.ms.toastnotifier.R;

/**
 * Applies the app's day/night theme to an activity; call it before setContentView.
 */
public class ThemeHelper {
    public void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
