/*
 * Binds a list of ProgramInfo to rows of the item_program layout, one row per entry, showing icon,
 * label and package name. setData swaps the list but does not call notifyDataSetChanged, so the
 * caller has to notify the view or set the adapter again for the new rows to appear.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ms.toastnotifier.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main list's rows: icon, label and package of each app.
 */
public class ProgramAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Empty until setData, so a list view attached early shows no rows rather than failing.
     */
    private List<ProgramInfo> data = new ArrayList<>();

    public ProgramAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ProgramInfo> data) {
        // Keeps the caller's list itself, not a copy, so later changes to that list change the
        // rows.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ProgramInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an app when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; all three of its views are overwritten below, so
        // nothing from the earlier app remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_program, parent, false);
        ProgramInfo info = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(info.getIcon());
        ((TextView) row.findViewById(R.id.label)).setText(info.getLabel());
        ((TextView) row.findViewById(R.id.package_name)).setText(info.getPackageName());
        return row;
    }
}
