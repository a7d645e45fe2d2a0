/*
 * Pairs an installed application's info with its label, and orders entries by label, ignoring
 * letter case.
 */
package app.model;

import android.content.pm.ApplicationInfo;

public class AppEntry implements Comparable<AppEntry> {
    public ApplicationInfo appInfo;
    public String label;

    @Override
    public int compareTo(AppEntry appEntry) {
        return label.toLowerCase().compareTo(appEntry.label.toLowerCase());
    }
}
