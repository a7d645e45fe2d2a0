/*
 * Describes one server endpoint, built from JSON or from an Android Parcel, and can be written to
 * a Parcel to pass between components. The Parcel constructor reads ip, location, cert and port in
 * exactly the order writeToParcel writes them; changing either order without the other would
 * scramble the fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ServerNode extends ApiModel implements Parcelable {

    private String ip;
    private String location;
    private String cert;
    private String psk;
    /**
     * An Integer rather than an int, so a missing "port" key stays null, and writeValue/readValue
     * carry that null through a parcel.
     */
    private Integer port;

    public ServerNode() {
    }

    public ServerNode(JSONObject jObjS) {
        // Keys are read in turn, so an exception on one is printed and leaves all later keys
        // unset.
        try {
            if (jObjS.has("ip")) {
                this.ip = jObjS.getString("ip");
            }
            if (jObjS.has("location")) {
                this.location = jObjS.getString("location");
            }
            if (jObjS.has("cert")) {
                this.cert = jObjS.getString("cert");
            }
            if (jObjS.has("port")) {
                this.port = jObjS.getInt("port");
            }
            if (jObjS.has("psk")) {
                this.psk = jObjS.getString("psk");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ServerNode(Parcel in) {
        ip = in.readString();
        location = in.readString();
        cert = in.readString();
        // readValue needs a class loader; it returns an Integer or null, matching what writeValue
        // stored.
        port = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getCert() {
        return cert;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(location);
        dest.writeString(cert);
        dest.writeValue(port);
    }

    /**
     * CREATOR is the static field the Android framework looks up to rebuild instances from a
     * Parcel. newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<ServerNode> CREATOR = new Parcelable.Creator<ServerNode>() {
                @Override
                public ServerNode createFromParcel(Parcel in) {
                    return new ServerNode(in);
                }

                @Override
                public ServerNode[] newArray(int size) {
                    return new ServerNode[size];
                }
            };
}
