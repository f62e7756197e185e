/*
 * Holds settings for the network and file clients; they are set through a Builder and copied into
 * the config by build. ApiClient.configure reads the URL and credentials. FileApi.configure reads
 * the credentials, the verbose and secure flags and the compression config.
 */
package app.ion;

public final class ApiConfig {
    private FileCompressionConfig fileConfig;
    private String password;
    private boolean secure;
    private String url;
    /**
     * Stays off unless the builder's enableVerbose ran. FileApi.configure copies it into
     * debugLogging, so a config built without it turns logging off.
     */
    private boolean verbose = false;
    private String userName;

    /**
     * Setters return nothing, so each call stands on its own line. The constructor is
     * package-private, so outside code gets a builder from ApiConfig.builder().
     */
    public static final class Builder {
        private FileCompressionConfig fileConfig;
        private String password;
        private boolean secure;
        private String url;
        private String userName;
        private boolean verbose = false;

        Builder() {
        }

        /**
         * Field values are copied, so later builder calls leave an already built config unchanged.
         */
        public ApiConfig build() {
            return new ApiConfig(this);
        }

        public void setFileConfig(FileCompressionConfig fileCompressionConfig) {
            this.fileConfig = fileCompressionConfig;
        }

        public void enableVerbose() {
            this.verbose = true;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void enableSecure() {
            this.secure = true;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    ApiConfig(Builder builder) {
        this.url = builder.url;
        this.userName = builder.userName;
        this.password = builder.password;
        this.secure = builder.secure;
        this.fileConfig = builder.fileConfig;
        this.verbose = builder.verbose;
    }

    @Override
    public String toString() {
        return "ApiConfig{url='" + this.url + '\'' + ", userName='" + this.userName + '\'' + ", password='" + this.password + '\'' + ", middleUrl='" + ((String) null) + '\'' + '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public FileCompressionConfig getFileConfig() {
        return this.fileConfig;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUserName() {
        return this.userName;
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    public boolean isSecure() {
        return this.secure;
    }
}
