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
    int i = SafeParcelReader.z(paramParcel);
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
      // The field id is the low 16 bits of the header. Unknown ids are passed to y, and fields not
      // present keep their defaults.
      switch (0xFFFF & n)
      {
      default:
        SafeParcelReader.y(paramParcel, n);
        break;
      case 1:
        str = SafeParcelReader.e(paramParcel, n);
        break;
      case 2:
        l = SafeParcelReader.u(paramParcel, n);
        break;
      case 3:
        s = SafeParcelReader.w(paramParcel, n);
        break;
      case 4:
        d1 = SafeParcelReader.n(paramParcel, n);
        break;
      case 5:
        d2 = SafeParcelReader.n(paramParcel, n);
        break;
      case 6:
        f = SafeParcelReader.p(paramParcel, n);
        break;
      case 7:
        j = SafeParcelReader.s(paramParcel, n);
        break;
      case 8:
        k = SafeParcelReader.s(paramParcel, n);
	break;
      case 9:
        m = SafeParcelReader.s(paramParcel, n);
	break;
      }
    }
    SafeParcelReader.j(paramParcel, i);
    // The constructor takes the fields in id order 1, 7, 3, 4, 5, 6, 2, 8, 9, not in the order
    // they are read.
    return new zzbh(str, j, s, d1, d2, f, l, k, m);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzbh[size];
  }
}
