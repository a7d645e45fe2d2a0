package app.util;

import android.content.Context;

import app.model.ShipPrefs;

import com.fenvezo.lunavpn.logic.CharonVpnService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * The identity values every API request carries.
 */
public class DeviceInfo2 {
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
        return DeviceInfo.buildSignature(getPackageName(context), DeviceInfo.getDeviceKey(context));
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
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    last = line;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return last;
    }
}
