/*
 * Checks that a ServerNode parsed from JSON survives being written to a Parcel and read back
 * through CREATOR, with the port kept as a nullable Integer.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerNodeTest {
    private static ServerNode parcelled(String json) throws Exception {
        Parcel parcel = Parcel.obtain();
        new ServerNode(new JSONObject(json)).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so that CREATOR reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        return ServerNode.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aParcelKeepsThePortOrItsAbsence() throws Exception {
        ServerNode node = parcelled("{ip:'127.0.0.3',cert:'c',port:45002}");
        assertEquals("127.0.0.3", node.getIp());
        assertEquals(Integer.valueOf(45002), node.getPort());
        // Without a port in the JSON the restored node must give null, not 0, so a missing port
        // stays distinct from a zero port.
        assertNull(parcelled("{ip:'127.0.0.3'}").getPort());
    }
}
