package auth.internal;

import android.os.IInterface;

/** The callback binder that each AuthService call carries last, and that the service answers. */
public interface AuthCallback extends IInterface {
}
