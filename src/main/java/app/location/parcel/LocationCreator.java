package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.location.zzbh;

public final class LocationCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel paramParcel)
  {
    int i = SafeParcelReader.validateObjectHeader(paramParcel);
    double d1 = 0.0D;
    double d2 = 0.0D;
    String str = null;
    long l = 0L;
    int j = 0;
    short s = 0;
    float f = 0.0F;
    int k = 0;
    // Field 9 defaults to -1 when absent. The other fields default to zero or null.
    int m = -1;
    while (paramParcel.dataPosition() < i)
    {
      int n = paramParcel.readInt();
      // The field id is the low 16 bits of the header. Unknown ids are skipped, and fields not
      // present keep their defaults.
      switch (0xFFFF & n)
      {
      default:
        SafeParcelReader.skipUnknownField(paramParcel, n);
        break;
      case 1:
        str = SafeParcelReader.createString(paramParcel, n);
        break;
      case 2:
        l = SafeParcelReader.readLong(paramParcel, n);
        break;
      case 3:
        s = SafeParcelReader.readShort(paramParcel, n);
        break;
      case 4:
        d1 = SafeParcelReader.readDouble(paramParcel, n);
        break;
      case 5:
        d2 = SafeParcelReader.readDouble(paramParcel, n);
        break;
      case 6:
        f = SafeParcelReader.readFloat(paramParcel, n);
        break;
      case 7:
        j = SafeParcelReader.readInt(paramParcel, n);
        break;
      case 8:
        k = SafeParcelReader.readInt(paramParcel, n);
	break;
      case 9:
        m = SafeParcelReader.readInt(paramParcel, n);
	break;
      }
    }
    SafeParcelReader.ensureAtEnd(paramParcel, i);
    // The constructor takes the fields in id order 1, 7, 3, 4, 5, 6, 2, 8, 9, not in the order
    // they are read.
    return new zzbh(str, j, s, d1, d2, f, l, k, m);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzbh[size];
  }
}
