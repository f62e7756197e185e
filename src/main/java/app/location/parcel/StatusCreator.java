package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzad;

public final class StatusCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel paramParcel)
  {
    // i is the end offset of this object's data, and fields are read until the position reaches
    // it.
    int i = SafeParcelReader.validateObjectHeader(paramParcel);
    Status localStatus = null;
    while (paramParcel.dataPosition() < i)
    {
      int j = paramParcel.readInt();
      // The low 16 bits of each header carry the field id. Only id 1 is read as the Status.
      if ((j & 0xFFFF) != 1)
      {
        SafeParcelReader.skipUnknownField(paramParcel, j);
      }
      else
      {
        localStatus = (Status)SafeParcelReader.createParcelable(paramParcel, j, Status.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(paramParcel, i);
    // If field 1 never appears, the object is built with a null Status.
    return new zzad(localStatus);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzad[size];
  }
}
