/*
 * An abstract options base; each subclass returns its own copy from copy() and carries the enabled
 * flag.
 */
package auth.internal;

import com.google.android.gms.common.api.Api;

/** Options of the auth API; each kind copies itself. */
abstract class ApiOptionsBase implements Api.ApiOptions.HasOptions, Cloneable {
    protected boolean enabled;

    public abstract ApiOptionsBase copy();
}
