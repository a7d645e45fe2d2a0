/*
 * Caches flag images by location code in two maps that loadFlags fills from app resources: one
 * holds Drawable objects and one holds their resource ids. getFlagDrawable looks a code up and
 * falls back to the "default" entry. loadFlags must run first; before that, both lookups find
 * nothing and null is returned.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fenvezo.lunavpn.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlagManager {
    /**
     * getFlagDrawable hands out the same Drawable object for a code on every call, so state set on
     * it by one user is seen by the next.
     */
    private static Map<String, Drawable> flagDrawables = new ConcurrentHashMap();
    /**
     * Holds the same codes as flagDrawables, mapped to their resource ids instead of loaded
     * images.
     */
    private static Map<String, Integer> flagResIds = new ConcurrentHashMap();

    // Falls back to the "default" flag for unknown codes.
    public static synchronized Drawable getFlagDrawable(String location) {
        Drawable drawable = flagDrawables.get(location);
        // A null location throws here because ConcurrentHashMap rejects null keys; an unknown code
        // falls through to the default.
        if (drawable == null) {
            drawable = flagDrawables.get("default");
        }
        return drawable;
    }

    public static synchronized void loadFlags(Context context) {
        // A Context is needed only for its Resources; calling again replaces every entry with
        // freshly loaded Drawables.
        Resources resources = context.getResources();
        flagDrawables.put("auto", resources.getDrawable(R.drawable.flag_auto));
        flagDrawables.put("us", resources.getDrawable(R.drawable.flag_us));
        flagDrawables.put("ca", resources.getDrawable(R.drawable.flag_ca));
        flagDrawables.put("jp", resources.getDrawable(R.drawable.flag_jp));
        flagDrawables.put("hk", resources.getDrawable(R.drawable.flag_hk));
        flagDrawables.put("cn", resources.getDrawable(R.drawable.flag_cn));
        flagDrawables.put("de", resources.getDrawable(R.drawable.flag_de));
        flagDrawables.put("fr", resources.getDrawable(R.drawable.flag_fr));
        flagDrawables.put("uk", resources.getDrawable(R.drawable.flag_uk));
        flagDrawables.put("au", resources.getDrawable(R.drawable.flag_au));
        flagDrawables.put("nl", resources.getDrawable(R.drawable.flag_nl));
        flagDrawables.put("ro", resources.getDrawable(R.drawable.flag_ro));
        flagDrawables.put("in", resources.getDrawable(R.drawable.flag_in));
        flagDrawables.put("br", resources.getDrawable(R.drawable.flag_br));
        flagDrawables.put("sgp", resources.getDrawable(R.drawable.flag_sgp));
        flagDrawables.put("kr", resources.getDrawable(R.drawable.flag_kr));
        flagDrawables.put("tw", resources.getDrawable(R.drawable.flag_tw));
        flagDrawables.put("default", resources.getDrawable(R.drawable.flag_default));
        // The id map uses the same 18 codes as the drawable map above, so both must be edited
        // together when a flag is added.
        flagResIds.put("auto", Integer.valueOf(R.drawable.flag_auto));
        flagResIds.put("us", Integer.valueOf(R.drawable.flag_us));
        flagResIds.put("ca", Integer.valueOf(R.drawable.flag_ca));
        flagResIds.put("jp", Integer.valueOf(R.drawable.flag_jp));
        flagResIds.put("hk", Integer.valueOf(R.drawable.flag_hk));
        flagResIds.put("cn", Integer.valueOf(R.drawable.flag_cn));
        flagResIds.put("de", Integer.valueOf(R.drawable.flag_de));
        flagResIds.put("fr", Integer.valueOf(R.drawable.flag_fr));
        flagResIds.put("uk", Integer.valueOf(R.drawable.flag_uk));
        flagResIds.put("au", Integer.valueOf(R.drawable.flag_au));
        flagResIds.put("nl", Integer.valueOf(R.drawable.flag_nl));
        flagResIds.put("ro", Integer.valueOf(R.drawable.flag_ro));
        flagResIds.put("in", Integer.valueOf(R.drawable.flag_in));
        flagResIds.put("br", Integer.valueOf(R.drawable.flag_br));
        flagResIds.put("sgp", Integer.valueOf(R.drawable.flag_sgp));
        flagResIds.put("kr", Integer.valueOf(R.drawable.flag_kr));
        flagResIds.put("tw", Integer.valueOf(R.drawable.flag_tw));
        flagResIds.put("default", Integer.valueOf(R.drawable.flag_default));
    }
}
