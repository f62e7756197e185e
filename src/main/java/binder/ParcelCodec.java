/*
 * Static helpers for a nullable encoding: an int flag of 0 or 1, followed by the object's fields.
 */
package binder;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** Typed objects and interfaces in a parcel: a null object is a 0, any other a 1 and its fields. */
public final class ParcelCodec {
    /** Read by callers that need this class loaded before they write. */
    public static final int LOADED = 1;

    private ParcelCodec() {
    }

    public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        // A leading 0 returns null without touching the creator; a leading 1 lets the creator read
        // the fields that follow.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Flags of 0 write the plain fields, with no return-value handling.
            value.writeToParcel(parcel, 0);
        }
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder, which the reader gets back as null.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
