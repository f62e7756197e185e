/*
 * Holds the API key for the auth client. Equality and hashing use both that key and the inherited
 * enabled flag, and a clone is rebuilt from the key alone.
 */
package auth.internal;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Arrays;

public final class AuthOptions extends ApiOptionsBase
{
    private final String apiKey;

    @Override
    public final boolean equals(Object other) {
        if(other == this) {
            return true;
        }
        
        if(!(other instanceof AuthOptions)) {
            return false;
        }
        
        // Objects.equal tolerates null keys. Two options are equal only when their keys and their
        // enabled flags both match, which are the same two inputs hashCode uses.
        return Objects.equal(this.apiKey, ((AuthOptions)other).apiKey) && enabled == ((AuthOptions)other).enabled ? true : false;
    }

    @Override
    public final int hashCode() {
        Object[] values = {this.apiKey};
        // The flag term is 1 ^ 1 = 0 when enabled is true and 1 ^ 0 = 1 when it is false. For
        // example, two options with the same key and different flags hash exactly one apart.
        return Arrays.hashCode(values) + (1 ^ (((boolean)enabled) ? 1 : 0));
    }

    @Override
    public final AuthOptions copy() {
        return (AuthOptions)((AuthOptions)this).clone();
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    AuthOptions(String apiKey){
        // A null or empty key throws here, so every constructed instance holds a non-empty key.
        Preconditions.checkNotEmpty(apiKey, "A valid API key must be provided");
        this.apiKey = apiKey;
        
    }

    @Override
    public final Object clone() {
        // The copy is rebuilt through AuthOptionsBuilder from the key, so the non-empty check runs
        // again.
        return new AuthOptionsBuilder(this.apiKey).build();
    }
}
