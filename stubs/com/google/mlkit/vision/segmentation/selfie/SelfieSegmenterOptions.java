// Stand-in for ML Kit selfie segmentation (not served by any registry): the options the code sets.
package com.google.mlkit.vision.segmentation.selfie;

/**
 * Keeps only the detector mode, stream mode unless set; the ML Kit builder also offers
 * enableRawSizeMask, which is absent here.
 */
public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    private final int detectorMode;

    private SelfieSegmenterOptions(int detectorMode) {
        this.detectorMode = detectorMode;
    }

    @Override
    public String toString() {
        return "SelfieSegmenterOptions{detectorMode=" + detectorMode + "}";
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode);
        }
    }
}
