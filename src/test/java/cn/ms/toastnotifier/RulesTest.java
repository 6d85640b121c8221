/*
 * Robolectric tests of adding rules. Through the main list's dialog, they check the toasts for
 * success and for a bad pattern, that a reopened dialog lists the stored rule, and that a fresh
 * activity still shows it. Directly on ConfigStore, they check that a refused rule leaves the live
 * config untouched and that an accepted one is written to the file and read back by a new store.
 */
package cn.ms.toastnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ms.toastnotifier.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ConfigStore;
import unnamed.ProgramDialog;
import unnamed.ProgramInfo;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Clicks the row of the given package, then takes the most recently shown dialog.
     */
    private static ProgramDialog open(MainActivity activity, String packageName) {
        ListView list = activity.findViewById(R.id.Program);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ProgramInfo) list.getItemAtPosition(i)).getPackageName().equals(packageName)) {
                // performItemClick needs a view, so a row built by the adapter is passed as the
                // clicked view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return (ProgramDialog) ShadowDialog.getLatestDialog();
    }

    private static void add(ProgramDialog dialog, String name, String title, String text) {
        ((EditText) dialog.findViewById(R.id.rule_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.title_regex)).setText(title);
        ((EditText) dialog.findViewById(R.id.text_regex)).setText(text);
        // The click hands the three field texts to the dialog's listener.
        dialog.findViewById(R.id.add_rule).performClick();
    }

    private static String rules(ProgramDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.rules)).getText().toString();
    }

    @Test
    public void ruleAddedInDialogIsListedAndKept() {
        MainActivityTest.install("com.shop", "Shop", 0);
        MainActivity activity = MainActivityTest.start();
        ProgramDialog dialog = open(activity, "com.shop");
        // The dialog title is the app's label.
        assertEquals("Shop", shadowOf(dialog).getTitle());
        add(dialog, "order", "订单", "\\d+元");
        assertEquals("添加规则成功,重新开启弹窗显示规则。", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        dialog = open(activity, "com.shop");
        // Rules show only after reopening, in the "name: title / text" form.
        assertEquals("order: 订单 / \\d+元", rules(dialog));
        // An unclosed "[" fails to compile, so the rule is refused and the list stays at one rule.
        add(dialog, "broken", "[", "x");
        assertEquals("添加规则失败！", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        // A new activity reads the same file, so the rule survives.
        assertEquals("order: 订单 / \\d+元", rules(open(MainActivityTest.start(), "com.shop")));
    }

    @Test
    public void storeRefusesBadPatternAndReadsItsFileBack() throws Exception {
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        // Taken before adding, to show that later rules appear in this same object.
        JSONObject live = store.getProgramConfig("com.shop");
        // "(x" does not compile, so nothing is stored, not even an empty rules array.
        assertFalse(store.addRule("com.shop", "broken", "ok", "(x"));
        assertNull(live.optJSONArray("rules"));
        assertTrue(store.addRule("com.shop", "order", "订单", "元"));
        assertEquals("order", live.getJSONArray("rules").getJSONObject(0).getString("name"));

        // A second store reads the file the first one wrote.
        JSONObject reread = new ConfigStore(RuntimeEnvironment.getApplication()).getProgramConfig("com.shop");
        assertEquals(1, reread.getJSONArray("rules").length());
        assertEquals("元", reread.getJSONArray("rules").getJSONObject(0).getString("text"));
    }
}
