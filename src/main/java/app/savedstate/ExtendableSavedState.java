/*
 * Carries a view's superclass saved state together with a map of named Bundles through a Parcel.
 * writeToParcel writes the superclass state, the entry count, all keys, then all Bundles. The
 * private constructor reads them back in exactly that order, so both sides must change together.
 * CREATOR hands its class loader to that constructor.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    /**
     * Implements the class-loader variant so the loader reaches the superclass, which needs it to
     * unmarshal the nested super state; the plain variant passes null instead.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        public ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ExtendableSavedState(parcel, classLoader);
        }

        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
    /**
     * Named extra states; empty when built for saving, filled with the parcelled entries after a
     * restore.
     */
    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        int size = parcel.readInt();
        String[] keys = new String[size];
        // keys[i] and values[i] pair up by index, just as the write loop stored them.
        parcel.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        parcel.readTypedArray(values, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], values[i]);
        }
    }

    public ExtendableSavedState(Parcelable parcelable) {
        super(parcelable);
        this.states = new SimpleArrayMap<>();
    }

    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        int size = this.states.size();
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];
        // Keys and values are written as two parallel arrays.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            values[i] = this.states.valueAt(i);
        }
        parcel.writeStringArray(keys);
        parcel.writeTypedArray(values, 0);
    }
}
