/*
 * Lists installed apps as rows with icon, label and a check box. Each check box reads and writes
 * ShipPrefs' allowed-app entries by package name, so the prefs, not this adapter, hold the
 * selection. After every toggle the optional listener is told, so the screen can react. setApps
 * swaps the whole backing list and redraws.
 */
package adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AppEntry;
import app.model.ShipPrefs;

import com.fenvezo.lunavpn.R;

import java.util.List;

/**
 * Installed apps with a check box each that adds the app to, or removes it from, the allowed
 * apps of smart routing.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final ShipPrefs prefs;
    private List<AppEntry> apps;
    /**
     * May stay null; getView checks it before each call.
     */
    private AppListItemListener listener;

    public interface AppListItemListener {
        void onItemChanged();
    }

    /**
     * The list is kept as given, not copied, so later changes to it only show after setApps or a
     * redraw.
     */
    public AppListAdapter(Context context, List<AppEntry> apps) {
        this.context = context;
        this.prefs = ShipPrefs.getInstance(context);
        this.apps = apps;
    }

    public void setApps(List<AppEntry> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public void setListener(AppListItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an app when setApps reorders or
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        }
        final AppEntry entry = getItem(position);
        PackageManager pm = context.getPackageManager();
        ((ImageView) view.findViewById(R.id.imgIcon)).setImageDrawable(entry.appInfo.loadIcon(pm));
        ((TextView) view.findViewById(R.id.textLabel)).setText(entry.label);
        CheckBox check = view.findViewById(R.id.checkApp);
        // Set from prefs on every bind, because a recycled row still shows the check of the app it
        // held before.
        check.setChecked(prefs.isAllowedApp(entry.appInfo.packageName));
        // A click listener rather than a change listener, so the setChecked above does not write
        // back to prefs; each bind replaces the recycled row's listener so the toggle hits this
        // row's entry.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state.
                if (((CheckBox) v).isChecked()) {
                    prefs.addAllowedApp(entry.appInfo.packageName);
                } else {
                    prefs.removeAllowedApp(entry.appInfo.packageName);
                }
                if (listener != null) {
                    listener.onItemChanged();
                }
            }
        });
        return view;
    }
}
