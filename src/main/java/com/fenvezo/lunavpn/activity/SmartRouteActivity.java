/*
 * Lets the user pick apps for the smart proxy route on two tabs, most-used and all apps. onCreate
 * shows a non-cancelable progress dialog and scans the installed applications on a background
 * thread. The scan builds a sorted list of every app and a sorted subset whose package appears in
 * AppLists.getSocialApps; both lists share the same AppEntry objects. The results go on the UI
 * thread to applyAppLists, which sets the smart-proxy checkbox and overlay and fills the two
 * fragments. An item change in either list posts a refresh of both adapters, and onPause persists
 * the selection with saveAllowedApps.
 */
package com.fenvezo.lunavpn.activity;

import app.model.AppEntry;
import app.model.ShipPrefs;
import app.util.AppLists;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvezo.lunavpn.R;
import adapter.AppListAdapter;
import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SmartRouteActivity extends BaseActivity {

    private View listOverlay;
    private ShipPrefs prefs;
    private CheckBox smartProxyCheck;
    private ProgressDialog progressDialog;
    private SmartRoutePagerAdapter pagerAdapter;
    private ViewPager pager;
    private TabLayout tabLayout;
    private Handler handler = new Handler();

    /**
     * Runs on the UI thread after the scan. The checkbox mirrors isSmartProxyEnable, and the
     * overlay covers the lists whenever smart proxy is off. The click listener is attached only
     * here, so clicks before loading finishes change no pref.
     */
    private void applyAppLists(List<AppEntry> mostUsedApps, List<AppEntry> allApps) {
        if (prefs.isSmartProxyEnable()) {
            smartProxyCheck.setChecked(true);
            listOverlay.setVisibility(View.GONE);
        } else {
            smartProxyCheck.setChecked(false);
            listOverlay.setVisibility(View.VISIBLE);
        }
        smartProxyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((CheckBox) view).isChecked();
                if (isChecked) {
                    prefs.setSmartProxyEnable(true);
                    listOverlay.setVisibility(View.GONE);
                } else {
                    prefs.setSmartProxyEnable(false);
                    listOverlay.setVisibility(View.VISIBLE);
                }
            }
        });
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        pagerAdapter.setAllApps(allApps);
        pagerAdapter.setMostUsedApps(mostUsedApps);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_route);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        prefs = ShipPrefs.getInstance(this);
        tabLayout = findViewById(R.id.tabLayout);
        pager = findViewById(R.id.pager);
        // Both adapters are refreshed because the two lists hold the same AppEntry objects, so a
        // change in one tab must show in the other. Posting defers the refresh until the current
        // event handling has returned.
        pagerAdapter = new SmartRoutePagerAdapter(getSupportFragmentManager(), new AppListAdapter.AppListItemListener() {
            @Override 
            public void onItemChanged() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.refreshFragments();
                    }
                });
            }
        });
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        listOverlay = findViewById(R.id.list_overlay);
        smartProxyCheck = findViewById(R.id.smart_proxy_check);
        // The four-argument ProgressDialog.show is not cancelable, so the dialog stays until
        // applyAppLists or onDestroy dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                // Lists every installed application, system apps included. Loading a label for
                // each app can be slow, and this thread keeps that work off the UI thread.
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<AppEntry> allApps = new ArrayList<>();
                final List<AppEntry> mostUsed = new ArrayList<>();
                Set<String> socialApps = AppLists.getSocialApps();
                for (ApplicationInfo app : installedApps) {
                    String label = app.loadLabel(pm).toString();
                    AppEntry entry = new AppEntry();
                    entry.appInfo = app;
                    entry.label = label;
                    allApps.add(entry);
                    if (socialApps.contains(app.packageName)) {
                        mostUsed.add(entry);
                    }
                }
                // Both lists are sorted by AppEntry's own ordering.
                Collections.sort(allApps);
                Collections.sort(mostUsed);
                // Views and fragments are touched only after switching back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyAppLists(mostUsed, allApps);
                    }
                });
            }
        }).start();
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    /**
     * Persists the allowed-app selection whenever the screen leaves the foreground, not only on
     * exit.
     */
    @Override 
    protected void onPause() {
        super.onPause();
        prefs.saveAllowedApps();
    }

    /**
     * Holds two fixed fragments made in the constructor, both given the same item listener.
     * getItem returns them by position: 0 for most used and 1 for all apps.
     */
    public class SmartRoutePagerAdapter extends FragmentPagerAdapter {
        private AppListFragment mostUsedFragment;
        private AppListFragment allAppsFragment = new AppListFragment();

        public SmartRoutePagerAdapter(FragmentManager fragmentManager, AppListAdapter.AppListItemListener listener) {
            super(fragmentManager);
            this.allAppsFragment.setItemListener(listener);
            this.mostUsedFragment = new AppListFragment();
            this.mostUsedFragment.setItemListener(listener);
        }

        @Override 
        public int getCount() {
            return 2;
        }

        @Override 
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.most_used) : getString(R.string.all_app);
        }

        @Override 
        public Fragment getItem(int position) {
            return position == 0 ? this.mostUsedFragment : this.allAppsFragment;
        }

        /**
         * Requires both fragments to have created their views, since appAdapter is set in
         * onCreateView and is null before then.
         */
        public void refreshFragments() {
            this.allAppsFragment.appAdapter.notifyDataSetChanged();
            this.mostUsedFragment.appAdapter.notifyDataSetChanged();
        }

        public void setAllApps(List<AppEntry> apps) {
            this.allAppsFragment.updateApps(apps);
        }

        public void setMostUsedApps(List<AppEntry> apps) {
            this.mostUsedFragment.updateApps(apps);
        }
    }

    /**
     * Each fragment makes a new, empty AppListAdapter in onCreateView and later receives its list
     * through updateApps.
     */
    public static class AppListFragment extends Fragment {
        private AppListAdapter appAdapter;
        private AppListAdapter.AppListItemListener itemListener;

        public void setItemListener(AppListAdapter.AppListItemListener listener) {
            this.itemListener = listener;
        }

        /**
         * Before onCreateView has run, appAdapter is null and the list is dropped rather than kept
         * for later.
         */
        public void updateApps(List<AppEntry> apps) {
            if (appAdapter != null) {
                appAdapter.setApps(apps);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.smart_route_app_fragment, container, false);
            ListView listView = view.findViewById(R.id.list_app);
            appAdapter = new AppListAdapter(getActivity(), new ArrayList<AppEntry>());
            appAdapter.setListener(itemListener);
            listView.setAdapter(appAdapter);
            return view;
        }
    }
}
