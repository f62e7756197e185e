package auth.internal;

public final class AuthOptionsBuilder {
    private String apiKey;
    public AuthOptionsBuilder(String apiKey) {
        b1.a_2.g(apiKey);
        this.apiKey = apiKey;
    }

    /**
     * Returns a new AuthOptions on each call, and AuthOptions.clone relies on this.
     */
    public final AuthOptions build() {
        return new AuthOptions(apiKey);
    }
}
