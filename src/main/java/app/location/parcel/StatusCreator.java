/*
 * Rebuilds a zzad from a safe-parcel object whose only read field is id 1, a nested Status created
 * with Status.CREATOR, and skips every other id. With no field 1 the zzad gets a null status, and
 * with several the last one wins.
 */
package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzad;

public final class StatusCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    // end is the end offset of this object's data, and fields are read until the position
    // reaches it.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    Status status = null;
    while (parcel.dataPosition() < end)
    {
      int header = parcel.readInt();
      if ((header & 0xFFFF) != 1)
      {
        SafeParcelReader.skipUnknownField(parcel, header);
      }
      else
      {
        status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new zzad(status);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzad[size];
  }
}
