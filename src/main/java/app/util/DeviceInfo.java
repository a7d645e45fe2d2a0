/*
 * Collects device and app facts as strings for other parts of the app. These are build fields with
 * null replaced by "", package version data, values kept in ShipPrefs, the locale country, and the
 * last line of the VPN service's log file. buildSignature and getSign combine the package name
 * with the stored device id into an MD5 digest.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.model.ShipPrefs;

import com.fenvezo.lunavpn.logic.CharonVpnService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class DeviceInfo {
    private static final String signatureSalt = "SIGNATURE_SALT_PLACEHOLDER";

    /**
     * Reads the running platform's API level; the context is not used.
     */
    public static int getSdkInt(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package falls back to an empty name; getVersionCode falls back to 0 the
            // same way.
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
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already begins with the manufacturer, it is returned alone; otherwise
        // manufacturer X and model Y give "X Y".
        if (model != null && model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getBuildDisplay() {
        String display = Build.DISPLAY;
        return display == null ? "" : display;
    }

    public static String getDeviceToken(Context context) {
        return ShipPrefs.getInstance(context).getDeviceId();
    }

    public static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null ? "" : manufacturer;
    }

    public static String getModel() {
        String model = Build.MODEL;
        return model == null ? "" : model;
    }

    // MD5 hex of packageName + optional deviceKey + fixed salt.
    public static String buildSignature(String packageName, String deviceKey) {
        StringBuilder sb = new StringBuilder(packageName);
        // A null, empty or whitespace-only key is left out, so the digest then covers just the
        // package name and the salt.
        if (deviceKey != null && deviceKey.trim().length() > 0) {
            sb.append(deviceKey);
        }
        sb.append(signatureSalt);
        return CryptoUtils.md5Hex(sb.toString());
    }

    public static String getSerial() {
        String serial = Build.SERIAL;
        return serial == null ? "" : serial;
    }

    public static String getAlias(Context context) {
        return ShipPrefs.getInstance(context).getAlias();
    }

    public static String getChannel(Context context) {
        return ShipPrefs.getInstance(context).getChannel();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getSign(Context context) {
        // Gives the same result as buildSignature with the stored device id, which getDeviceKey
        // and getDeviceToken both return.
        return buildSignature(getPackageName(context), getDeviceKey(context));
    }

    /**
     * The country of the device locale, lower case ("" when the locale has none).
     */
    public static String getLocalGeo(Context context) {
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    /**
     * The last line the IKE engine wrote to its log, or null when there is none.
     */
    public static String getLastError(Context context) {
        String last = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(CharonVpnService.getLogFile(context)))) {
            String line;
            // Reads the whole file and keeps the last non-empty line, so blank trailing lines are
            // skipped; an empty file yields null.
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    last = line;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing log file, also yields null.
            return null;
        }
        return last;
    }
}
