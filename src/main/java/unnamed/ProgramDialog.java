/*
 * Shows one app's rules as text and collects a new rule from three text fields. The list is built
 * once in onCreate from the app's config object, so a rule added while the dialog is open only
 * appears when it is opened again. Nothing is stored here. The button hands the package name and
 * the three field texts to the registered RuleListener, which decides what happens.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ms.toastnotifier.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app's rules, and three fields and a button to add one.
 */
public class ProgramDialog extends AppCompatDialog {
    private final ProgramInfo program;
    /**
     * Optional; without it the add button does nothing.
     */
    private RuleListener listener;

    public ProgramDialog(Context context, ProgramInfo program) {
        super(context);
        this.program = program;
    }

    public void setOnRuleAddedListener(RuleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(program.getLabel());
        setContentView(R.layout.dialog_program);

        StringBuilder list = new StringBuilder();
        JSONArray rules = program.getConfig().optJSONArray("rules");
        // A config with no "rules" array leaves the list empty.
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Each rule becomes one line "name: title / text". For example, name order, title 订单
            // and text \d+元 give "order: 订单 / \d+元". The trailing newline is trimmed after the
            // loop.
            list.append(rule.optString("name")).append(": ").append(rule.optString("title"))
                    .append(" / ").append(rule.optString("text")).append('\n');
        }
        ((TextView) findViewById(R.id.rules)).setText(list.toString().trim());

        // The fields are read at click time, so whatever is typed then is sent; they are not
        // cleared afterwards.
        findViewById(R.id.add_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRuleAdded(program.getPackageName(), text(R.id.rule_name),
                            text(R.id.title_regex), text(R.id.text_regex));
                }
            }
        });
    }

    /**
     * The current text of the EditText with the given id in this dialog's layout.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
