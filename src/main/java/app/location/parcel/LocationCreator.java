/*
 * Rebuilds a zzbh from a parcel in the safe-parcel layout. The object header gives the end offset,
 * and tagged fields are read in whatever order they appear until that offset. The collected values
 * then go to the zzbh constructor. A field missing from the parcel keeps its default, and a
 * repeated field keeps its last value. ensureAtEnd checks that reading stopped exactly at the end
 * offset.
 */
package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzbh;

public final class LocationCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    double latitude = 0.0D;
    double longitude = 0.0D;
    String requestId = null;
    long expirationTime = 0L;
    int transitionTypes = 0;
    short type = 0;
    float radius = 0.0F;
    int notificationResponsiveness = 0;
    // Unlike the other fields, an absent loiteringDelay (id 9) is passed on as -1 rather than 0.
    int loiteringDelay = -1;
    while (parcel.dataPosition() < end)
    {
      int header = parcel.readInt();
      // The field id is the low 16 bits of the header. Unknown ids are skipped, and fields not
      // present keep their defaults.
      switch (0xFFFF & header)
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        requestId = SafeParcelReader.createString(parcel, header);
        break;
      case 2:
        expirationTime = SafeParcelReader.readLong(parcel, header);
        break;
      case 3:
        type = SafeParcelReader.readShort(parcel, header);
        break;
      case 4:
        latitude = SafeParcelReader.readDouble(parcel, header);
        break;
      case 5:
        longitude = SafeParcelReader.readDouble(parcel, header);
        break;
      case 6:
        radius = SafeParcelReader.readFloat(parcel, header);
        break;
      case 7:
        transitionTypes = SafeParcelReader.readInt(parcel, header);
        break;
      case 8:
        notificationResponsiveness = SafeParcelReader.readInt(parcel, header);
	break;
      case 9:
        loiteringDelay = SafeParcelReader.readInt(parcel, header);
	break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Arguments follow constructor order, not field ids: ids 1, 7, 3, 4, 5, 6, 2, 8, 9.
    return new zzbh(requestId, transitionTypes, type, latitude, longitude, radius, expirationTime, notificationResponsiveness, loiteringDelay);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzbh[size];
  }
}
