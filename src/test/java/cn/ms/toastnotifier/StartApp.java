/*
 * Runs the app under Robolectric as a launcher, not a check. It installs the packages named in the
 * "apps" system property, then resolves and starts this app's launcher activity. It prints the
 * spinner's selection and every list row, then draws the window into a PNG.
 */
package cn.ms.toastnotifier;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ProgramInfo;

/**
 * The app's start, not a test: does the phone's part under Robolectric. Installs the packages in
 * -Dapps=pkg[=Label],..., starts the launcher activity, prints the screen, writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.trim().isEmpty()) {
                continue;
            }
            // A limit of 2 keeps any later '=' in the label, so "a.b=My=App" gives package "a.b"
            // and label "My=App". An entry with no '=' uses the package name as its label.
            String[] parts = app.trim().split("=", 2);
            MainActivityTest.install(parts[0], parts.length > 1 ? parts[1] : parts[0], 0);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the lookup to this app's own launcher activity.
        ResolveInfo resolved = pm.resolveActivity(launch, 0);
        // An explicit component makes the intent passed to buildActivity point at the resolved
        // class.
        launch.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches and shows the window, so the decor view has a size before it is drawn
        // below.
        Activity activity = Robolectric.buildActivity(type, launch).create().start().resume().visible().get();

        System.out.println("Started " + resolved.activityInfo.name);
        System.out.println("Spinner: " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        ListView list = activity.findViewById(R.id.Program);
        for (int i = 0; i < list.getCount(); i++) {
            // The cast expects the list's adapter to hold ProgramInfo items.
            ProgramInfo row = (ProgramInfo) list.getItemAtPosition(i);
            System.out.println("Row " + i + ": " + row.getLabel() + " (" + row.getPackageName() + ")");
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
