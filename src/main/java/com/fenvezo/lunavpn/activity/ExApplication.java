package com.fenvezo.lunavpn.activity;

import android.app.Application;
import android.content.Context;

import app.util.FlagManager;

import com.fenvezo.lunavpn.logic.AdManager;

public class ExApplication extends Application {
    private static Context context;
    public static AdManager adManager;

    /**
     * The application context, for code that has no context of its own (ApiClient).
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // screen alive.
        context = getApplicationContext();
        // Created before any screen starts, so screens can use it without a null check.
        adManager = new AdManager();
        FlagManager.loadFlags(this);
    }
}
