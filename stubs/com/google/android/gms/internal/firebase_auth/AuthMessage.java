/*
 * Stand-in base for Firebase Auth's request and response parcels (firebase-auth is not served
 * here): each holds its fields in a Bundle, which is what goes into the parcel.
 */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.function.Function;

public abstract class AuthMessage implements Parcelable {
    protected final Bundle fields;

    protected AuthMessage(Bundle fields) {
        this.fields = fields;
    }

    public final Bundle getFields() {
        return fields;
    }

    protected static <T> Creator<T> creator(Function<Bundle, T> make) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return make.apply(source.readBundle(AuthMessage.class.getClassLoader()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) new Object[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(fields);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Bundle theirs = ((AuthMessage) other).fields;
        if (!fields.keySet().equals(theirs.keySet())) {
            return false;
        }
        for (String key : fields.keySet()) {
            if (!Objects.equals(fields.get(key), theirs.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return fields.keySet().hashCode();
    }
}
