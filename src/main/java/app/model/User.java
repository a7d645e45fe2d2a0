/*
 * Holds an account's credentials, login type, VIP state and subscription state, and moves them
 * through two forms. A JSON object is read by one constructor and written by toJson, and an
 * Android Parcel is read by the other constructor and written by writeToParcel. The getLogin*
 * methods choose which username and password pair to send, preferring the sign-in pair, while
 * usesSignIn also checks loginType. The remaining-time helpers clamp at zero. reset clears the
 * sign-in, VIP and subscription data but keeps the base credentials, channel, alias and
 * dataTimeSec.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import app.api.LoginTypes;
import app.util.StringUtils;

public class User extends ApiModel implements Parcelable {

    /**
     * username and password form the base pair that the getLogin* methods fall back to when the
     * sign-in pair is incomplete.
     */
    private String username, password, channel, alias;
    private String signInUsername, signInPassword;
    /**
     * Starts at LoginTypes.none, the same value reset restores.
     */
    private int loginType = LoginTypes.none;
    private int vipType;
    private String email;
    private boolean needRecover;
    private long sessionTime;
    private String subsId;
    private long subsEndSec;
    private long dataTimeSec;

    /**
     * vipRemainSec is stored and serialized, but getRemainingVipSec computes its answer from
     * vipEndSec and the clock.
     */
    private long vipRemainSec, vipEndSec;

    /**
     * Lets Android rebuild a User from a Parcel by delegating to the Parcel constructor; newArray
     * only allocates an array of the requested size.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int i) {
            return new User[i];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method without the other shifts every later value. needRecover comes back true only for the
     * int 1.
     */
    public User(Parcel parcel) {
        this.username = parcel.readString();
        this.password = parcel.readString();
        this.channel = parcel.readString();
        this.alias = parcel.readString();
        this.signInUsername = parcel.readString();
        this.signInPassword = parcel.readString();

        this.loginType = parcel.readInt();
        this.vipType = parcel.readInt();
        this.vipEndSec = parcel.readLong();
        this.vipRemainSec = parcel.readLong();
        this.email = parcel.readString();
        this.needRecover = parcel.readInt() == 1;
        this.sessionTime = parcel.readLong();

        this.subsId = parcel.readString();
        this.subsEndSec = parcel.readLong();
        this.dataTimeSec = parcel.readLong();
    }

    /**
     * The same one-try rule applies: a value of the wrong type ends parsing, and later keys such
     * as subsId or dataTimeSec keep their defaults. loginType stays LoginTypes.none when its key
     * is absent.
     */
    public User(JSONObject jsonObject) {
        try {
            if (jsonObject.has("username")) {
                this.username = jsonObject.getString("username");
            }
            if (jsonObject.has("password")) {
                this.password = jsonObject.getString("password");
            }
            if (jsonObject.has("channel")) {
                this.channel = jsonObject.getString("channel");
            }
            if (jsonObject.has("alias")) {
                this.alias = jsonObject.getString("alias");
            }
            if (jsonObject.has("signInUsername")) {
                this.signInUsername = jsonObject.getString("signInUsername");
            }
            if (jsonObject.has("signInPassword")) {
                this.signInPassword = jsonObject.getString("signInPassword");
            }
            if (jsonObject.has("loginType")) {
                this.loginType = jsonObject.getInt("loginType");
            }
            if (jsonObject.has("vipType")) {
                this.vipType = jsonObject.getInt("vipType");
            }
            if (jsonObject.has("vipRemainSec")) {
                this.vipRemainSec = jsonObject.getLong("vipRemainSec");
            }
            if (jsonObject.has("vipEndSec")) {
                this.vipEndSec = jsonObject.getInt("vipEndSec");
            }
            if (jsonObject.has("email")) {
                this.email = jsonObject.getString("email");
            }
            if (jsonObject.has("needRecover")) {
                this.needRecover = jsonObject.getBoolean("needRecover");
            }
            if (jsonObject.has("sessionTime")) {
                this.sessionTime = jsonObject.getLong("sessionTime");
            }
            if (jsonObject.has("subsId")) {
                this.subsId = jsonObject.getString("subsId");
            }
            if (jsonObject.has("subsEndSec")) {
                this.subsEndSec = jsonObject.getLong("subsEndSec");
            }
            if (jsonObject.has("dataTimeSec")) {
                this.dataTimeSec = jsonObject.getLong("dataTimeSec");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    // Sign-in credentials take precedence once both are present
    public String getLoginPassword() {
        // Both getLogin* methods use the same test, so they always return a matching pair. For
        // example, with signInUsername set but signInPassword empty, both fall back to username
        // and password.
        if (StringUtils.isNotEmpty(signInUsername) && StringUtils.isNotEmpty(signInPassword)) {
            return signInPassword;
        }
        return password;
    }

    public String getLoginUsername() {
        if (StringUtils.isNotEmpty(signInUsername) && StringUtils.isNotEmpty(signInPassword)) {
            return signInUsername;
        }
        return username;
    }

    /**
     * Needs loginType equal to LoginTypes.signIn as well as both sign-in fields non-empty, which
     * is stricter than the getLogin* methods.
     */
    public boolean usesSignIn() {
        return loginType == LoginTypes.signIn && StringUtils.isNotEmpty(signInUsername) && StringUtils.isNotEmpty(signInPassword);
    }

    public boolean isNeedRecover() {
        return needRecover;
    }

    /**
     * Leaves username, password, channel, alias and dataTimeSec unchanged. Afterwards the
     * getLogin* methods return the base pair, and getSubsRemainSec returns 0 for any non-negative
     * dataTimeSec because subsEndSec is now 0.
     */
    public void reset() {
        this.signInUsername = null;
        this.signInPassword = null;
        this.loginType = LoginTypes.none;
        this.vipType = 0;
        this.vipEndSec = 0;
        this.vipRemainSec = 0;
        this.email = null;
        this.needRecover = false;
        this.sessionTime = 0;
        this.subsId = null;
        this.subsEndSec = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Measures against the device clock in seconds since the epoch; the UTC zone does not change
     * the millisecond value. Example: vipEndSec 1,700,000,600 at a current time of 1,700,000,000
     * gives 600, and once the clock passes vipEndSec the result is 0.
     */
    public long getRemainingVipSec() {
        long nowSec = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()) / 1000;
        long resDiff = vipEndSec - nowSec;
        if (resDiff <= 0) {
            return 0;
        }
        return resDiff;
    }

    public String getChannel() {
        return channel;
    }

    public long getDataTimeSec() {
        return dataTimeSec;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Writes the same sixteen keys the JSON constructor reads. It returns null only if building
     * the object throws, and null fields are left out of the output.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("channel", channel);
            jsonObject.put("alias", alias);
            jsonObject.put("signInUsername", signInUsername);
            jsonObject.put("signInPassword", signInPassword);
            jsonObject.put("loginType", loginType);
            jsonObject.put("vipType", vipType);
            jsonObject.put("vipEndSec", vipEndSec);
            jsonObject.put("vipRemainSec", vipRemainSec);
            jsonObject.put("email", email);
            jsonObject.put("needRecover", needRecover);
            jsonObject.put("sessionTime", sessionTime);
            jsonObject.put("subsId", subsId);
            jsonObject.put("subsEndSec", subsEndSec);
            jsonObject.put("dataTimeSec", dataTimeSec);
            return jsonObject.toString();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getPassword() {
        return password;
    }

    public long getSessionTime() {
        return sessionTime;
    }

    public String getSignInPassword() {
        return signInPassword;
    }

    public String getSignInUsername() {
        return signInUsername;
    }

    public String getSubsId() {
        return subsId;
    }

    /**
     * Uses dataTimeSec, not the clock, as the current time. Example: subsEndSec 5000 with
     * dataTimeSec 3200 gives 1800, and any end at or before dataTimeSec gives 0.
     */
    public long getSubsRemainSec() {
        long resDiff = subsEndSec - dataTimeSec;
        if (resDiff <= 0) {
            return 0;
        }
        return resDiff;
    }

    public String getUsername() {
        return username;
    }

    public long getVipEndSec() {
        return vipEndSec;
    }

    public int getVipType() {
        return vipType;
    }

    /**
     * The write order must match the Parcel constructor field for field. needRecover is written as
     * the int 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(channel);
        dest.writeString(alias);
        dest.writeString(signInUsername);
        dest.writeString(signInPassword);

        dest.writeInt(loginType);
        dest.writeInt(vipType);
        dest.writeLong(vipEndSec);
        dest.writeLong(vipRemainSec);
        dest.writeString(email);
        dest.writeInt(needRecover ? 1 : 0);
        dest.writeLong(sessionTime);
        dest.writeString(subsId);
        dest.writeLong(subsEndSec);
        dest.writeLong(dataTimeSec);
    }
}
