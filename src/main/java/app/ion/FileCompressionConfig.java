/*
 * Holds the compression stage's settings: whether to compress, and the temporary directory
 * CompressorThread requires when it compresses. The Builder collects them. build copies the flag
 * and the directory into fields and hands quality, resolution and video quality to the package
 * setters.
 */
package app.ion;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public final class FileCompressionConfig {
    private boolean compress;
    private String tempDir;

    public static final class Builder {
        private boolean compress;
        private int compressionQuality;
        private int resolution;
        private String tempDir;
        private VideoQuality videoQuality;

        /**
         * Defaults are resolution 480, quality 100 and MEDIUM video quality. compress starts false
         * and the temporary directory starts null.
         */
        public Builder() {
            this.resolution = 480;
            this.compressionQuality = 100;
            this.videoQuality = VideoQuality.MEDIUM;
        }

        public FileCompressionConfig build() {
            FileCompressionConfig compressionConfig = new FileCompressionConfig();
            compressionConfig.tempDir = this.tempDir;
            compressionConfig.compress = this.compress;
            compressionConfig.setCompressionQuality(this.compressionQuality);
            compressionConfig.setResolution(this.resolution);
            compressionConfig.setVideoQuality(this.videoQuality);
            return compressionConfig;
        }

        public void disableCompression() {
            this.compress = false;
        }

        public void setHighQuality() {
            // Math.max(80, 50) is 80, so this sets quality 80.
            this.compressionQuality = Math.max(80, 50);
        }

        public void setHighResolution() {
            // Replaces the 480 default with 1024.
            this.resolution = 1024;
        }

        /**
         * While this is unset, CompressorThread drops every request it would compress.
         */
        public void setTempDir(String str) {
            this.tempDir = str;
        }

        public void setVideoQuality(VideoQuality videoQuality2) {
            this.videoQuality = videoQuality2;
        }
    }

    // quality, resolution and video quality are not kept by this config
    void setCompressionQuality(int quality) {
    }

    void setResolution(int resolution) {
    }

    void setVideoQuality(VideoQuality videoQuality) {
    }

    public String getTemporaryDir() {
        return this.tempDir;
    }

    public boolean isCompress() {
        return this.compress;
    }

}
