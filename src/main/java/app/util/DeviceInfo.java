package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.model.ShipPrefs;

public class DeviceInfo {
    private static final String fixStr = "SIGNATURE_SALT_PLACEHOLDER";

    public static int getSdkInt(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getDeviceKey(Context context) {
        return ShipPrefs.getInstance(context).getDeviceId();
    }

    public static String getDeviceName() {
        String str = Build.MANUFACTURER;
        String str2 = Build.MODEL;
        if (str2 != null && str2.startsWith(str)) {
            return str2;
        }
        return str + " " + str2;
    }

    public static String getBuildDisplay() {
        String str = Build.DISPLAY;
        return str == null ? "" : str;
    }

    public static String getDeviceToken(Context context) {
        return ShipPrefs.getInstance(context).getDeviceId();
    }

    public static String getManufacturer() {
        String str = Build.MANUFACTURER;
        return str == null ? "" : str;
    }

    public static String getModel() {
        String str = Build.MODEL;
        return str == null ? "" : str;
    }

    // MD5 hex of str + optional str2 + fixed salt.
    public static String buildSignature(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        if (str2 != null && str2.trim().length() > 0) {
            sb.append(str2);
        }
        sb.append(fixStr);
        return CryptoUtils.md5Hex(sb.toString());
    }

    public static String getSerial() {
        String str = Build.SERIAL;
        return str == null ? "" : str;
    }
}
