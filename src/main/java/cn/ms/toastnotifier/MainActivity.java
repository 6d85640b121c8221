/*
 * Lists the device's non-system apps with their stored configs, lets the user pick an app and add
 * a title/text regex rule through a dialog, and picks a notification sound from a spinner.
 * onCreate sets things up in a fixed order: it tints the status bar, applies the theme and binds
 * the list, copies the sound assets into a private "music" directory when grab.ogg is absent, and
 * restores the saved spinner index. It then builds ConfigStore and RuleStore, starts the listener
 * service, attaches the spinner listener and fills the list. Each sound choice is written to the
 * "settings" preferences and to the static RuleStore. Whether the listener may run is decided by
 * reading the secure setting that lists enabled notification listeners.
 */
package cn.ms.toastnotifier;

import android.app.Activity;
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
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.ms.toastnotifier.Service.MyNotificationListenService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import unnamed.ProgramDialog;
import unnamed.RuleListener;
import unnamed.ProgramInfo;
import unnamed.Logger;
import unnamed.ConfigStore;
import unnamed.RuleStore;
import unnamed.StatusBarTinter;
import unnamed.ProgramAdapter;
import unnamed.ThemeHelper;

/**
 * 主界面，选择APP并加载规则。
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, RuleListener {

    public SharedPreferences setting;
    /**
     * Static, so every MainActivity instance and any code reading MainActivity.ruleStore share one
     * store; each onCreate replaces it with a new one built on the current configStore and
     * settings.
     */
    public static RuleStore ruleStore;
    public ProgramAdapter adapter;
    /**
     * Also static and replaced on each onCreate; it must exist before ruleStore, which takes it in
     * its constructor, and before loadInstalledApps, which reads per-package configs from it.
     */
    public static ConfigStore configStore;
    //获取service判断服务是否在运行
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are returned, so a matching service beyond that count
        // is reported as not running.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        // An empty list cannot hold a match, so false is returned at once.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // The match is on the full class name, such as
            // MyNotificationListenService.class.getName(), not on the package.
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置statusbar状态栏的颜色及透明度
        StatusBarTinter statusBarTinter = new StatusBarTinter(this);
        statusBarTinter.setColor(0xff008577, Color.alpha(0));
        //开启日间、夜间模式主题
        new ThemeHelper().apply(this);

        setContentView(R.layout.activity_main);
        Spinner spinner = findViewById(R.id.spinner);
        ListView list = findViewById(R.id.Program);
        adapter = new ProgramAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        //定义ogg音乐路径文件，判断文件是否存在并复制
        File musicFile = new File(getDir("music", MODE_PRIVATE) + File.separator + "grab.ogg");
        // Only grab.ogg is checked, so no asset is copied while it exists, even if other sound
        // files are missing; when it is absent, copyMusicFiles writes every asset file that is
        // missing or empty.
        if (!musicFile.exists()) {
            copyMusicFiles();
        }

        //保存Ring_position,用于设置Spinner spinner选项
        setting = getSharedPreferences("settings", MODE_PRIVATE);
        // Defaults to index 0 when no position has been saved yet.
        int ringPosition = setting.getInt("Ring_position",0);
        // The saved index is restored before the listener is attached below.
        spinner.setSelection(ringPosition, true);

        //获取外部存储路径
        getExternalFilesDir("");

        //初始化数据库
        configStore = new ConfigStore(this);
        //获取规则配置
        ruleStore = new RuleStore(this, configStore, setting);
        Logger.i("toastnotifier", "Activity：onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //启动服务
        startNotificationService();

        spinner.setOnItemSelectedListener(this);

        // Runs on the main thread and loads a label and an icon for each installed app before the
        // list is filled.
        adapter.setData(loadInstalledApps(configStore));
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProgramInfo item = (ProgramInfo) parent.getItemAtPosition(position);

        Logger.d("toastnotifier", "list点击监听:" + item.getLabel());

        ProgramDialog dialog = new ProgramDialog(this, item);
        dialog.setOnRuleAddedListener(this);
        dialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String item = adapterView.getItemAtPosition(position).toString();
        Logger.i("toastnotifier", "Spinner->onItemSelected:" + item);

        // The choice is made by the item's text, so these four labels must match the spinner's
        // entries exactly; any other label saves nothing and leaves the previous Ring and
        // Ring_position in place. Each branch stores the sound name and the index in preferences
        // and passes the same name to ruleStore.
        if (item.equals("系统通知音")) {
            //把保存的SharedPreferences文件中的键值为Ring的字符串记录为system
            setting.edit().putString("Ring", "system").apply();
            setting.edit().putInt("Ring_position", position).apply();
            ruleStore.setRing("system");

        } else if (item.equals("示例1")) {
            setting.edit().putString("Ring", "answer_incorrect").apply();
            setting.edit().putInt("Ring_position", position).apply();
            ruleStore.setRing("answer_incorrect");

        } else if (item.equals("示例2")) {
            setting.edit().putString("Ring", "grab").apply();
            setting.edit().putInt("Ring_position", position).apply();
            ruleStore.setRing("grab");

        } else if (item.equals("示例3")) {
            setting.edit().putString("Ring", "push_ring_2").apply();
            setting.edit().putInt("Ring_position", position).apply();
            ruleStore.setRing("push_ring_2");

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    //应用通知监听服务开关
    public void settingsNotice(View view) {

        // On API levels below 18 the else branch runs even without the permission, so the toast is
        // shown and the service start is attempted.
        if (!isNotificationEnabled() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent settings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(settings);
        } else {
            Toast.makeText(this, "监控器开关已打开", Toast.LENGTH_SHORT).show();
            //判断通知监听服务是否运行，如果没有则启动
            boolean isServiceRunning = isServiceRunning(this,
                    MyNotificationListenService.class.getName());
            // The service is started only when its class is not found among the running services.
            if (!isServiceRunning) {
                Intent intent = new Intent(this, MyNotificationListenService.class);
                startService(intent);
            }
        }
    }

    public final List<ProgramInfo> loadInstalledApps(ConfigStore configStore) {
        List<ProgramInfo> appItems = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            // Apps with FLAG_SYSTEM set are left out of the list.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            String label = info.applicationInfo.loadLabel(pm).toString();
            String pkg = info.packageName;
            Drawable icon = info.applicationInfo.loadIcon(pm);
            // Each entry carries the config that configStore holds for its package name.
            JSONObject config = configStore.getProgramConfig(pkg);
            appItems.add(new ProgramInfo(label, pkg, icon, config));
        }
        // Sorted by ProgramInfo's natural ordering.
        Collections.sort(appItems);
        return appItems;
    }

    //判断是否已给予通知监听权限
    public final boolean isNotificationEnabled() {
        String pkgName = getPackageName();
        // The value holds flattened component names joined by colons; a missing or empty value
        // leads straight to false.
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Entries that do not parse as a component name are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    // Only the package is compared, so any listed component of this app counts;
                    // for a value "a.b/.L:" followed by this app's component, the second entry
                    // matches and true is returned.
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        try {
                            PackageManager p = getPackageManager();
                            //先禁用再启用，激活通知监听服务器
                            p.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            p.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                        }
                        // True is returned whether or not the disable/enable toggle threw, because
                        // its exceptions are caught and ignored.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onRuleAdded(String id, String name, String titleRegex, String textRegex) {
        // ProgramDialog calls this back once it is registered through setOnRuleAddedListener; the
        // toast only reports the boolean that addRule returns.
        boolean result = configStore.addRule(id, name, titleRegex, textRegex);
        if (result) {
            Toast.makeText(this, "添加规则成功,重新开启弹窗显示规则。", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "添加规则失败！", Toast.LENGTH_SHORT).show();
        }
    }

    //启动notification监听服务
    public final void startNotificationService() {
        // Unlike settingsNotice, API levels below 18 fall through to the warning toast here.
        if (isNotificationEnabled() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(this, MyNotificationListenService.class);
            startService(intent);
        } else {
            Toast.makeText(MainActivity.this, "未授予通知监听权限！" , Toast.LENGTH_SHORT).show();
        }
    }

    //复制音效文件
    public void copyMusicFiles() {
        try {
            // If listing the assets fails, the outer catch prints the trace and nothing is copied.
            String[] fileNames = getAssets().list("music");//获得Assets一共有几多文件
            try {
                for (String fileName : fileNames) {//遍历目录下的文件列表
                    Logger.d("toastnotifier", fileName);
                    // An asset named device_features is never copied.
                    if (!"device_features".equals(fileName)) {
                        InputStream is = getAssets().open("music/" + fileName);//现在打开该文件

                        File outFile = new File(getDir("music", MODE_PRIVATE) + File.separator + fileName);//定义放到哪里
                        Logger.w("toastnotifier", "file:" + outFile);
                        // Existing non-empty files are kept, so a file is written only when it is
                        // missing or zero-length.
                        if (!outFile.exists()||outFile.length() == 0) {
                            FileOutputStream fos = new FileOutputStream(outFile);
                            try {
                                byte[] buffer = new byte[1024];//定义缓冲区大小
                                int count = 0;
                                while ((count = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, count);
                                }
                                fos.flush();
                            } catch (Exception e) {
                                // A partial copy is deleted, or its length would pass it as copied.
                                outFile.delete();
                                // Rethrowing ends the loop, so the remaining files are not copied
                                // and the completion toast is not shown; the inner catch only
                                // prints the trace.
                                throw e;
                            } finally {
                                is.close();
                                fos.close();
                            }
                            Logger.d("toastnotifier", "文件复制完毕");
                        } else {
                            // The opened asset stream is closed here too when no copy is needed.
                            is.close();
                            Logger.d("toastnotifier", "文件已存在，无需复制");
                        }
                    }
                }
                // Reached only when every file was handled without an exception.
                Toast.makeText(this, "资源文件解压完毕", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
