// Stand-in for ML Kit selfie segmentation (not served by any registry): hands out the segmenter.
package com.google.mlkit.vision.segmentation;

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public class Segmentation {
    /**
     * Options ignored, unlike ML Kit.
     */
    public static Segmenter getClient(SelfieSegmenterOptions options) {
        return new Segmenter();
    }
}
