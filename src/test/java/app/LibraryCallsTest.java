/*
 * Exercises the library helpers under Robolectric: the chained stack trace filters behind
 * ThrowableInfo, the growable ByteWriter, saved-state parcelling, elapsed-time formatting, and the
 * JSON round trips of the models, some of them through the settings store. Each test builds its
 * input, runs the call and compares exact output, so the expected values here fix the formats
 * those helpers must keep.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import app.model.ActionItem;
import app.model.Product;
import app.model.ServerLocation;
import app.model.ShipPrefs;
import app.model.User;
import app.model.VersionInfo;
import app.savedstate.ExtendableSavedState;
import app.trace.ChainedStackTraceFilter;
import app.trace.FrameLimiter;
import app.trace.ThrowableInfo;
import app.util.ByteWriter;
import app.util.TimeUtils;

import com.fenvezo.lunavpn.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Each level of recursion adds one frame, so depth 60 makes an exception whose trace is far
     * longer than any limit used below.
     */
    private static Throwable deep(int depth) {
        return depth == 0 ? new IllegalStateException("inner") : deep(depth - 1);
    }

    @Test
    public void traceFiltersShortenEachTraceOfTheChain() {
        Throwable error = new RuntimeException("outer", deep(60));
        // The expected length is 10 for both the outer trace and its cause, which is the tighter
        // of the 10 and the limiter's 20. The cause keeps its class name and message, and the
        // chain ends in a null cause.
        ThrowableInfo info = new ThrowableInfo(error, new ChainedStackTraceFilter(10, new FrameLimiter(20)));
        assertEquals(10, info.stackTrace.length);
        assertEquals("java.lang.IllegalStateException", info.cause.className);
        assertEquals("inner", info.cause.message);
        assertEquals(10, info.cause.stackTrace.length);
        assertNull(info.cause.cause);
        StackTraceElement[] trace = error.getCause().getStackTrace();
        // With limiters of 5 and 20 added to the 10, the result is 5, the smallest limit given.
        assertEquals(5, new ChainedStackTraceFilter(10, new FrameLimiter(5), new FrameLimiter(20)).trim(trace).length);
    }

    @Test
    public void byteWriterGrowsPastItsBuffer() {
        // The buffer starts at 8 bytes and the output is 16, so the writer has to grow. Values are
        // written big-endian: the int gives 1,2,3,4, the short gives 5,6 and the three-byte medium
        // gives 7,8,9.
        byte[] bytes = new ByteWriter(8).writeInt(0x01020304).writeShort((short) 0x0506).writeMedium(0x070809)
                .writeBytePrefixed(new byte[]{10, 11}).writeShortPrefixed(new byte[]{12}).writeByte((byte) 13).toByteArray();
        // writeBytePrefixed puts the one-byte length 2 before 10,11, and writeShortPrefixed puts
        // the two-byte length 0,1 before 12.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 2, 10, 11, 0, 1, 12, 13}, bytes);
    }

    @Test
    public void extendableSavedStateGoesThroughAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle bundle = new Bundle();
        bundle.putString("text", "kept");
        state.states.put("field", bundle);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before CREATOR reads it back, or the read
        // starts past the written data.
        parcel.setDataPosition(0);
        ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        assertEquals("kept", restored.states.get("field").getString("text"));
        parcel.recycle();
    }

    @Test
    public void formatElapsedNamesTheDays() {
        // 3661 seconds is 1 h 1 min 1 s. Under one day the day pattern is not used and only the
        // clock part appears.
        assertEquals("01:01:01", TimeUtils.formatElapsed(3661, "%s days %s"));
        // With 2 days added, the pattern's first %s takes the day count 2 and its second takes the
        // clock part.
        assertEquals("2 days 01:01:01", TimeUtils.formatElapsed(2 * 86400 + 3661, "%s days %s"));
    }

    @Test
    public void modelsGoThroughTheirJson() throws Exception {
        // freshPrefs gives a store bound to this test's application, so the values saved here are
        // read back from it.
        ShipPrefs prefs = AppHost.freshPrefs();
        // The JSON uses lenient org.json syntax: unquoted keys and single-quoted strings.
        prefs.saveUserInfo(new User(new JSONObject("{username:'a',password:'p',vipType:1,vipEndSec:1000,subsId:'subs_vip_1',sessionTime:60}")));
        User user = prefs.getUserInfo();
        assertEquals("subs_vip_1", user.getSubsId());
        assertEquals(1000, user.getVipEndSec());
        assertEquals(60, user.getSessionTime());
        prefs.setVersion(new VersionInfo(new JSONObject("{version:7,versionName:'1.7',url:'u',force:true}")));
        assertEquals("1.7", prefs.getVersion().getVersionName());
        assertEquals(true, prefs.getVersion().isForce());
        String action = new ActionItem(new JSONObject("{key:'k',desc:'d',targetUrl:'t'}")).toJson();
        // Reading toJson's output back and writing it again must give identical text.
        assertEquals(action, new ActionItem(new JSONObject(action)).toJson());
        List<Product> products = Product.fromJsonArray("[{id:'vip_month',name:'n',price:4.99,duration:30},{id:'subs_vip_1'}]");
        List<Product> productsBack = Product.fromJsonArray(Product.toJsonArray(products));
        assertEquals(Double.valueOf(4.99), productsBack.get(0).getPrice());
        // The second product has only an id, so its price stays null through the round trip rather
        // than becoming 0.
        assertNull(productsBack.get(1).getPrice());
        List<ServerLocation> locations = ServerLocation.fromJsonArray("[{location:'us',name:'United States'},{location:'jp',info:'VIP'}]");
        List<ServerLocation> locationsBack = ServerLocation.fromJsonArray(ServerLocation.toJsonArray(locations));
        // This comparison depends on ServerLocation's equals; the optional info "VIP" is also
        // kept.
        assertEquals(locations, locationsBack);
        assertEquals("VIP", locationsBack.get(1).getInfo());
    }
}
