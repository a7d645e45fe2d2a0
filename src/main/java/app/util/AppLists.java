/*
 * Holds two process-wide sets of Android package names, filled once by the static initializer when
 * the class loads. Both sets are synchronized wrappers, and the getters hand out the live sets.
 * Any caller's add or remove is therefore seen by every other caller.
 */
package app.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppLists {
    /**
     * Single calls on this synchronized wrapper are locked, but iterating it needs the caller to
     * hold the set's own lock to avoid concurrent modification errors.
     */
    private static Set<String> socialApps = Collections.synchronizedSet(new HashSet());
    private static Set<String> torrentApps = Collections.synchronizedSet(new HashSet());

    /**
     * Returned by reference, so a caller that iterates it should synchronize on the returned
     * object, which is the lock the wrapper uses.
     */
    public static Set<String> getSocialApps() {
        return socialApps;
    }

    /**
     * Same sharing rules as getSocialApps; the set comes back already filled because the static
     * block runs before any static method is first called.
     */
    public static Set<String> getTorrentApps() {
        return torrentApps;
    }

    static {
        // These adds run during class initialization, which the JVM runs once and finishes before
        // other threads can use the class, so the fills need no extra locking.
        torrentApps.add("com.utorrent.client");
        torrentApps.add("com.delphicoder.flud");
        torrentApps.add("com.bittorrent.client");
        torrentApps.add("com.utorrent.client.pro");
        torrentApps.add("com.mobilityflow.torrent");
        torrentApps.add("com.bittorrent.client.pro");
        torrentApps.add("hu.tagsoft.ttorrent.lite");
        torrentApps.add("megabyte.tdm");
        torrentApps.add("com.teeonsoft.ztorrent");
        torrentApps.add("com.delphicoder.flud.paid");
        torrentApps.add("com.paolod.torrentsearch2");
        torrentApps.add("com.utorrent.web");
        torrentApps.add("com.akingi.torrent");
        torrentApps.add("com.vuze.android.remote");
        torrentApps.add("com.frostwire.android");
        torrentApps.add("com.oidapps.bittorrent");
        // A repeated add returns false and leaves the set unchanged, so the torrent set ends with
        // 28 names from 29 add calls.
        torrentApps.add("com.oidapps.bittorrent");
        torrentApps.add("com.gabordemko.torrnado");
        torrentApps.add("com.mobilityflow.tvp");
        torrentApps.add("org.transdroid.lite");
        torrentApps.add("bitking.torrent.downloader");
        torrentApps.add("com.DroiDownloader");
        torrentApps.add("tv.bitx.media");
        torrentApps.add("com.nebula.swift");
        torrentApps.add("com.brute.torrentolite");
        torrentApps.add("com.mobilityflow.torrent.prof");
        torrentApps.add("hu.bute.daai.amorg.drtorrent");
        torrentApps.add("com.epic.app.iTorrent");
        torrentApps.add("com.xunlei.downloadprovider");
        // Membership is by exact, case-sensitive string match against these names, so a package
        // name must be given in full.
        socialApps.add("com.facebook.katana");
        socialApps.add("com.facebook.lite");
        socialApps.add("com.facebook.orca");
        socialApps.add("com.facebook.mlite");
        socialApps.add("com.twitter.android");
        socialApps.add("com.snapchat.android");
        socialApps.add("com.instagram.android");
        socialApps.add("com.google.android.youtube");
        socialApps.add("com.pinterest");
        socialApps.add("com.yahoo.mobile.client.android.flickr");
        socialApps.add("tv.periscope.android");
        socialApps.add("com.whatsapp");
        socialApps.add("org.telegram.messenger");
        socialApps.add("jp.naver.line.android");
        socialApps.add("com.google.android.gm");
        socialApps.add("com.google.android.apps.inbox");
        socialApps.add("com.google.android.apps.maps");
        socialApps.add("com.google.android.apps.photos");
        socialApps.add("com.google.android.apps.translate");
        socialApps.add("com.google.android.apps.plus");
        socialApps.add("com.google.android.calendar");
        socialApps.add("com.google.android.keep");
        socialApps.add("com.google.android.street");
        socialApps.add("com.android.chrome");
        socialApps.add("com.tumblr");
        socialApps.add("com.google.android.apps.docs");
        socialApps.add("com.google.android.apps.docs.editors.docs");
        socialApps.add("com.google.android.apps.docs.editors.sheets");
        socialApps.add("com.google.android.play.games");
        socialApps.add("com.google.android.apps.pdfviewer");
        socialApps.add("com.google.android.music");
        socialApps.add("com.google.android.talk");
        socialApps.add("com.android.vending");
        socialApps.add("com.android.browser");
        socialApps.add("com.tencent.mtt");
        socialApps.add("org.mozilla.firefox");
        socialApps.add("com.ksmobile.cb");
        socialApps.add("com.uc.browser");
        socialApps.add("com.opera.mini.native");
        socialApps.add("com.opera.browser");
        socialApps.add("mobi.mgeek.TunnyBrowser");
        socialApps.add("com.skype.raider");
        socialApps.add("com.skype.m2");
        socialApps.add("com.imo.android.imoim");
        socialApps.add("com.viber.voip");
        socialApps.add("com.bbm");
        socialApps.add("com.kakao.talk");
        socialApps.add("com.sgiggle.production");
        socialApps.add("com.google.android.apps.tachyon");
    }
}
