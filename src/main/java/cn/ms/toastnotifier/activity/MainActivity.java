/*
 * Hosts the main screen: a spinner that chooses between user and system apps, a list of installed
 * apps built by loadPrograms with each app's stored configuration, and controls for the
 * notification-listener permission. onCreate creates the shared ConfigStore and RuleStore, copies
 * the bundled ring tones out of assets when needed, restores the saved spinner position and starts
 * the listener service if permission is granted. Clicking an app opens a ProgramDialog, whose new
 * rules come back through onRuleAdded into the config store.
 */
package cn.ms.toastnotifier.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.ms.toastnotifier.R;
import cn.ms.toastnotifier.Service.MyNotificationListenService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import unnamed.ConfigStore;
import unnamed.ProgramAdapter;
import unnamed.ProgramDialog;
import unnamed.ProgramInfo;
import unnamed.RuleListener;
import unnamed.RuleStore;
import unnamed.Logger;
import unnamed.StatusBarTinter;
import unnamed.ThemeHelper;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, RuleListener {

    public SharedPreferences settings;
    public ProgramAdapter programAdapter;
    /**
     * Static so MyNotificationListenService can reach them; null until the first onCreate here or
     * in that service.
     */
    public static RuleStore ruleStore;
    public static ConfigStore configStore;

    /**
     * Scans at most 30 running services returned by ActivityManager and matches on the full class
     * name; the caller here passes MyNotificationListenService.class.getName().
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
        if (runningService.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏着色
        new StatusBarTinter(this).setColor(0xff008577, Color.alpha(0));
        new ThemeHelper().apply(this);

        setContentView(R.layout.activity_main);

        Spinner spinner = findViewById(R.id.spinner);
        ListView listView = findViewById(R.id.Program);


        programAdapter = new ProgramAdapter(this);

        listView.setAdapter(programAdapter);
        listView.setOnItemClickListener(this);

        // grab.ogg alone serves as the marker. If it exists, nothing is copied. If it is missing,
        // every file in assets/music is visited, and files already present with a non-zero length
        // are left as they are.
        File copyPath = new File(getDir("music", Context.MODE_PRIVATE) + File.separator + "grab.ogg");
        if (!copyPath.exists()) {
            copyMusicAssets();
        }

        settings = getSharedPreferences("settings", MODE_PRIVATE);

        // Position 0 lists user apps and position 1 lists system apps, as in loadPrograms;
        // onItemSelected writes the saved value.
        int position = settings.getInt("ProgramChange_position", 0);
        spinner.setSelection(position, true);

        this.getExternalFilesDir("");

        // These replace any stores that MyNotificationListenService created in its own onCreate.
        // They are set before the listener service is started and before loadPrograms, which reads
        // configStore.
        configStore = new ConfigStore(this);
        ruleStore = new RuleStore(this, configStore, settings);

        // 程序启动log
        Logger.i("toastnotifier", "Activity：onCreate");
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startNotificationService();

        spinner.setOnItemSelectedListener(this);

        // The list is loaded here once for the restored position; later reloads come through
        // onItemSelected.
        programAdapter.setData(loadPrograms(configStore, position));
        programAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_settings) {
            SettingsActivity.start(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every adapter item is a ProgramInfo, as built by loadPrograms.
        ProgramInfo item = (ProgramInfo) parent.getItemAtPosition(position);
        Logger.d("toastnotifier", "list点击监听:" + item.getPackageName());
        ProgramDialog addDialog = new ProgramDialog(this, item);
        // Registering this activity lets onRuleAdded receive the rule that the dialog produces.
        addDialog.setOnRuleAddedListener(this);
        addDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        Logger.i("toastnotifier", "Spinner->onItemSelected:" + item);
        // Only these two labels trigger a reload, and both branches save the position and reload.
        // The spinner's item order must therefore match loadPrograms, where 0 means user apps and
        // 1 means system apps. Any other label changes nothing.
        if (item.equals("用户应用")) {
            settings.edit().putInt("ProgramChange_position", position).apply();
            programAdapter.setData(loadPrograms(configStore, position));
            programAdapter.notifyDataSetChanged();
        } else if (item.equals("系统应用")) {
            settings.edit().putInt("ProgramChange_position", position).apply();
            programAdapter.setData(loadPrograms(configStore, position));
            programAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 未授予通知监听权限时打开设置页，否则确保监听服务已启动
     */
    public void settingsNotice(View view) {
        // When the permission is missing on API 18 or later, the system's listener settings page
        // opens; otherwise the toast shows, and the service starts if isServiceRunning does not
        // find it. Below API 18 the settings page never opens. isNotificationListenerEnabled runs
        // first in every case, along with its component toggle.
        if (!isNotificationListenerEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        } else {
            Toast.makeText(this, "监控器开关已打开", Toast.LENGTH_SHORT).show();
            if (!isServiceRunning(this, MyNotificationListenService.class.getName())) {
                Intent intent = new Intent(MainActivity.this, MyNotificationListenService.class);
                startService(intent);
            }
        }
    }

    /**
     * FLAG_SYSTEM is bit 0x1, so an app with flags 0x81 masks to 1 and is listed only at position
     * 1, while flags 0x80 mask to 0 and are listed only at position 0. Any other position returns
     * an empty list. The sort relies on ProgramInfo's natural ordering, so ProgramInfo must
     * implement Comparable.
     */
    public final List<ProgramInfo> loadPrograms(ConfigStore configStore, int position) {
        List<ProgramInfo> programs = new ArrayList<>();

        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo p : packages) {
            ApplicationInfo ai = p.applicationInfo;
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && position == 0) {
                String name = ai.loadLabel(pm).toString();
                String packageName = p.packageName;
                Drawable icon = p.applicationInfo.loadIcon(pm);
                JSONObject config = configStore.getProgramConfig(packageName);

                ProgramInfo pi = new ProgramInfo(name, packageName, icon, config);
                programs.add(pi);
            } else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM && position == 1) {
                String name = ai.loadLabel(pm).toString();
                String packageName = p.packageName;
                Drawable icon = p.applicationInfo.loadIcon(pm);
                JSONObject config = configStore.getProgramConfig(packageName);

                ProgramInfo pi = new ProgramInfo(name, packageName, icon, config);
                programs.add(pi);
            }
        }

        Collections.sort(programs);
        return programs;
    }

    // 判断通知监听权限是否已打开
    public final boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        // The secure setting holds colon-separated flattened component names. Any component whose
        // package is this app counts as a match, whichever class it names. Entries that fail to
        // parse give null and are skipped.
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        // On a match, the listener component is disabled and then re-enabled with
                        // DONT_KILL_APP before true is returned, so every call cycles the
                        // component, including the one from onCreate and each one from
                        // settingsNotice. Any exception from this step is swallowed, and true is
                        // still returned.
                        try {
                            PackageManager pm = getPackageManager();
                            //关闭监听服务
                            pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            //开启监听服务
                            pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                            // NOp!
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onRuleAdded(String id, String name, String titleRegex, String textRegex) {
        // ProgramDialog calls this through setOnRuleAddedListener; the toast reports the boolean
        // that addRule returns.
        boolean success = configStore.addRule(id, name, titleRegex, textRegex);
        if (success) {
            Toast.makeText(this, "添加规则成功,重新开启弹窗显示规则。", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "添加规则失败！", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 开始监听通知栏
     */
    public final void startNotificationService() {
        // The permission check runs first, so the component toggle inside
        // isNotificationListenerEnabled happens even below API 18, where this method never starts
        // the service.
        if (isNotificationListenerEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(this, MyNotificationListenService.class);
            startService(intent);
        } else {
            Toast.makeText(this, "未授予通知监听权限！", Toast.LENGTH_SHORT).show();
        }
    }


    public void copyMusicAssets() {
        try {
            String[] fileNames = getAssets().list("music");//获取assets目录下的所有文件及目录名
            try {
                for (String fileName : fileNames) {
                    Logger.d("toastnotifier", fileName);//输出文件名
                    // The entry named device_features is skipped by name. All other files are
                    // copied with a 1024-byte buffer into the private "music" directory, the same
                    // directory in which onCreate checks for grab.ogg.
                    if (!"device_features".equals(fileName)) {
                        InputStream in = getAssets().open("music" + "/" + fileName);
                        File outFile = new File(getDir("music", Context.MODE_PRIVATE) + File.separator + fileName);
                        Logger.w("toastnotifier", "file:" + outFile);

                        // An existing file of zero length counts as missing and is rewritten. For
                        // example, a 0-byte grab.ogg is overwritten, while a non-empty one only
                        // has its input stream closed.
                        if (!outFile.exists() || outFile.length() == 0) {
                            FileOutputStream out = new FileOutputStream(outFile);
                            try {
                                byte[] buf = new byte[1024];
                                int length;
                                while ((length = in.read(buf)) != -1) {//将assets中的内容写入到文件
                                    out.write(buf, 0, length);
                                }
                                out.flush();
                            } catch (Exception e) {
                                // A partial copy is deleted, or its length would pass it as copied.
                                outFile.delete();
                                throw e;
                            } finally {
                                // Both streams are closed whether the copy finished or failed.
                                in.close();
                                out.close();
                            }
                            Logger.d("toastnotifier", "文件复制完毕");//输出验证信息
                        } else {
                            in.close();
                            Logger.d("toastnotifier", "文件已存在，无需复制");//输出验证信息
                        }
                    }
                }
                Toast.makeText(this, "资源文件解压完毕", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // An exception stops the remaining copies, and the completion toast is not shown.
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
