/*
 * Checks the API key as soon as the builder is created, and build then wraps that key in a new
 * AuthOptions, which checks it again.
 */
package auth.internal;

import com.google.android.gms.common.internal.Preconditions;

public final class AuthOptionsBuilder {
    private String apiKey;
    public AuthOptionsBuilder(String apiKey) {
        Preconditions.checkNotEmpty(apiKey);
        this.apiKey = apiKey;
    }

    public final AuthOptions build() {
        return new AuthOptions(apiKey);
    }
}
