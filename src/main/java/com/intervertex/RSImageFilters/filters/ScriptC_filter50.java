/*
 * Image filter kernels in plain Java behind a RenderScript-style interface: callers store
 * parameters through set_ methods, derive coefficients with invoke_ methods, then run a forEach_
 * method that writes aout from ain. Parameters live in fields and persist between runs, so a value
 * not set again keeps what the last filter left. Neighbourhood, flip, glow and canvas kernels read
 * gIn or another array at index y * width + x, and at() clamps coordinates to its edges; every
 * result is rounded and clamped to bytes by rgba and c. The stackblur passes instead rewrite gIn
 * in place, one row or column per cell.
 */
package com.intervertex.RSImageFilters.filters;

import androidx.renderscript.Allocation;
import androidx.renderscript.Float4;
import androidx.renderscript.Matrix3f;
import androidx.renderscript.Matrix4f;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;

/**
 * The filter kernels, in Java. A pixel is an int holding the bytes R, G, B, A from the low byte
 * up, as the allocations store them. Each forEach_ kernel maps ain to aout cell by cell, reading
 * neighbours and other images through the globals (gIn, gOut, gInOverlay, the backgrounds), which
 * all have the size width x height set by the filter. Matrices are column-major.
 */
public class ScriptC_filter50 extends ScriptC {

    private Allocation gIn, gOut, gInOverlay, bicubicimgbg_bg, cropcenter_bg;
    private Script gScript;
    private int width, height, direction, doGEdge_invert, doGEdge_normalize;
    private int widthOverlay, heightOverlay, minX, minY, overlayIsFlare;
    private int bicubicimgbg_source_x, bicubicimgbg_source_y, bicubicimgbg_img_rotation;
    private int bicubicimgbg_use_bg, bicubicimgbg_bg_w, bicubicimgbg_bg_h;
    private int cropcenter_x, cropcenter_y, cropcenter_w, cropcenter_h, cropcenter_source_x;
    private int cropcenter_source_y, cropcenter_use_bg, cropcenter_bg_w, cropcenter_bg_h;
    private long stackblur_radius;
    /**
     * The colour balance factors start at 1, so ColorBalance changes nothing until they are set;
     * glow_amount, gAlpha and the others start at 0.
     */
    private float cb_r = 1f, cb_g = 1f, cb_b = 1f, glow_amount, depth, intensity, gAlpha, threshold;
    private float inBlack, outBlack, inWMinInB, outWMinOutB, overInWMinInB, pixelate_block;
    /**
     * overlayLevel and both canvas scales start at 1.
     */
    private float factorX, factorY, overlayLevel = 1f, bicubicimgbg_img_scale = 1f, bicubicimgbg_bg_scale = 1f;
    /**
     * These start as identity: exposure factor 1, contrast slope 1 and offset 0; posterizeSteps 1
     * gives two levels, 0 and 255.
     */
    private float exposureBright = 1f, contrastM = 1f, contrastC, posterizeSteps = 1f;
    /**
     * Vignette terms, all zero until invoke_prepareVignette, which must run before
     * forEach_Vignette.
     */
    private float vInvW, vInvH, vCenterX, vCenterY, vAxisX, vAxisY, vMaxDist, vRange, vShade, vSlope;
    private final float[] gCoeffs = new float[9];
    /**
     * Identity matrices in arrays owned by this object; the set_ and invoke_ methods overwrite
     * their contents, never the reference.
     */
    private final float[] colorMat = new Matrix3f().getArray().clone();
    private final float[] matrix = new Matrix4f().getArray().clone();
    private Float4 bicubicimgbg_color = new Float4(0, 0, 0, 0), cropcenter_color = new Float4(0, 0, 0, 0);

    public ScriptC_filter50(RenderScript rs) {
        super(rs);
    }

    public void set_gIn(Allocation v) { gIn = v; }
    public void set_gOut(Allocation v) { gOut = v; }
    public void set_gInOverlay(Allocation v) { gInOverlay = v; }
    public void set_gScript(Script v) { gScript = v; }
    public void set_width(int v) { width = v; }
    public void set_height(int v) { height = v; }
    public void set_cb_r(float v) { cb_r = v; }
    public void set_cb_g(float v) { cb_g = v; }
    public void set_cb_b(float v) { cb_b = v; }
    public void set_direction(int v) { direction = v; }
    public void set_inBlack(float v) { inBlack = v; }
    public void set_outBlack(float v) { outBlack = v; }
    public void set_inWMinInB(float v) { inWMinInB = v; }
    public void set_outWMinOutB(float v) { outWMinOutB = v; }
    public void set_overInWMinInB(float v) { overInWMinInB = v; }
    /**
     * Values are copied, so later edits to the caller's Matrix3f have no effect; an array shorter
     * than 9 in set_gCoeffs throws.
     */
    public void set_colorMat(Matrix3f v) { System.arraycopy(v.getArray(), 0, colorMat, 0, 9); }
    public void set_pixelate_block(float v) { pixelate_block = v; }
    public void set_depth(float v) { depth = v; }
    public void set_intensity(float v) { intensity = v; }
    public void set_gCoeffs(float[] v) { System.arraycopy(v, 0, gCoeffs, 0, 9); }
    public void set_gAlpha(float v) { gAlpha = v; }
    public void set_threshold(float v) { threshold = v; }
    public void set_stackblur_radius(long v) { stackblur_radius = v; }
    public void set_glow_amount(float v) { glow_amount = v; }
    public void set_doGEdge_invert(int v) { doGEdge_invert = v; }
    public void set_doGEdge_normalize(int v) { doGEdge_normalize = v; }
    public void set_widthOverlay(int v) { widthOverlay = v; }
    public void set_heightOverlay(int v) { heightOverlay = v; }
    public void set_factorX(float v) { factorX = v; }
    public void set_factorY(float v) { factorY = v; }
    public void set_minX(int v) { minX = v; }
    public void set_minY(int v) { minY = v; }
    public void set_bicubicimgbg_source_x(int v) { bicubicimgbg_source_x = v; }
    public void set_bicubicimgbg_source_y(int v) { bicubicimgbg_source_y = v; }
    public void set_bicubicimgbg_img_scale(float v) { bicubicimgbg_img_scale = v; }
    public void set_bicubicimgbg_img_rotation(int v) { bicubicimgbg_img_rotation = v; }
    /**
     * Unlike the matrices, the Float4 colours are kept by reference and read when the kernel runs.
     */
    public void set_bicubicimgbg_color(Float4 v) { bicubicimgbg_color = v; }
    public void set_bicubicimgbg_bg_scale(float v) { bicubicimgbg_bg_scale = v; }
    public void set_bicubicimgbg_bg(Allocation v) { bicubicimgbg_bg = v; }
    public void set_bicubicimgbg_use_bg(int v) { bicubicimgbg_use_bg = v; }
    public void set_bicubicimgbg_bg_w(int v) { bicubicimgbg_bg_w = v; }
    public void set_bicubicimgbg_bg_h(int v) { bicubicimgbg_bg_h = v; }
    public void set_cropcenter_x(int v) { cropcenter_x = v; }
    public void set_cropcenter_y(int v) { cropcenter_y = v; }
    public void set_cropcenter_w(int v) { cropcenter_w = v; }
    public void set_cropcenter_h(int v) { cropcenter_h = v; }
    public void set_cropcenter_source_x(int v) { cropcenter_source_x = v; }
    public void set_cropcenter_source_y(int v) { cropcenter_source_y = v; }
    public void set_cropcenter_color(Float4 v) { cropcenter_color = v; }
    public void set_cropcenter_bg(Allocation v) { cropcenter_bg = v; }
    public void set_cropcenter_use_bg(int v) { cropcenter_use_bg = v; }
    public void set_cropcenter_bg_w(int v) { cropcenter_bg_w = v; }
    public void set_cropcenter_bg_h(int v) { cropcenter_bg_h = v; }

    /** 0 leaves the image as it is; towards 255 every channel is multiplied by up to infinity. */
    public void invoke_setExposureBright(float bright) {
        // Example: bright 127.5 gives 255 / 127.5 = 2, doubling every channel before clamping.
        exposureBright = 255f / (255f - bright);
    }

    public void invoke_setLevelPosterize(int levels) {
        // Example: 4 levels give 3 steps, so a channel snaps to 0, 85, 170 or 255.
        posterizeSteps = levels - 1;
    }

    /** Contrast around 127: each step of 100 doubles the slope. */
    public void invoke_setColorMatrixContrastBright(float contrast) {
        // Example: contrast 100 gives slope 2 and offset -127, so 127 stays 127 while 200 becomes
        // 273 and clamps to 255; -100 gives slope 0.5.
        contrastM = (float) Math.pow(2, contrast / 100f);
        contrastC = 127f - 127f * contrastM;
    }

    /** Resets the colour matrix to identity; the contrast set before it stays. */
    public void invoke_prepareColorMatrix() {
        System.arraycopy(new Matrix4f().getArray(), 0, matrix, 0, 16);
    }

    public void invoke_setMatrix(Matrix4f m) {
        System.arraycopy(m.getArray(), 0, matrix, 0, 16);
    }

    /**
     * Pixel coordinates become fractions of w and h, with centerX and centerY on the same scale;
     * the shorter axis is weighted by its ratio so equal distances mean equal pixels. For 2000 x
     * 1000, vAxisY is 0.5 and vMaxDist about 0.56, the centre-to-corner distance. vRange falls
     * from 1.3 at scale 0 to 0.6 at scale 1.
     */
    public void invoke_prepareVignette(int w, int h, float centerX, float centerY, float scale, float shade, float slope) {
        vInvW = 1f / w;
        vInvH = 1f / h;
        vCenterX = centerX;
        vCenterY = centerY;
        vAxisX = w > h ? 1f : (float) w / h;
        vAxisY = w > h ? (float) h / w : 1f;
        vMaxDist = 0.5f * (float) Math.hypot(vAxisX, vAxisY);
        vRange = 1.3f - 0.7f * (float) Math.sqrt(scale);
        vShade = shade;
        vSlope = slope;
    }

    public void invoke_setOverlayLevel(float level) {
        overlayLevel = level;
    }

    public void invoke_setOverlayIsFlare(int isFlare) {
        overlayIsFlare = isFlare;
    }

    public void forEach_ColorBalance(Allocation ain, Allocation aout) {
        // Products above 255 clamp in rgba; alpha passes through.
        forEach(ain, aout, (p, x, y) -> rgba(r(p) * cb_r, g(p) * cb_g, b(p) * cb_b, a(p)));
    }

    public void forEach_Exposure(Allocation ain, Allocation aout) {
        forEach(ain, aout, (p, x, y) -> rgba(r(p) * exposureBright, g(p) * exposureBright, b(p) * exposureBright, a(p)));
    }

    /** direction 0 mirrors left to right, any other value top to bottom. */
    public void forEach_Flip(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        // Pixels are copied whole, alpha included; gIn must have width x height cells.
        forEach(ain, aout, (p, x, y) -> direction == 0 ? in[y * width + width - 1 - x] : in[(height - 1 - y) * width + x]);
    }

    public void forEach_ColorMatrix(Allocation ain, Allocation aout) {
        final float[] m = matrix;
        forEach(ain, aout, (p, x, y) -> {
            float R = r(p), G = g(p), B = b(p), A = a(p);
            // Column-major: output red takes m[0], m[4], m[8], m[12] for R, G, B, A. Contrast acts
            // on colour after the matrix, never on alpha, which is only clamped.
            return rgba((m[0] * R + m[4] * G + m[8] * B + m[12] * A) * contrastM + contrastC,
                    (m[1] * R + m[5] * G + m[9] * B + m[13] * A) * contrastM + contrastC,
                    (m[2] * R + m[6] * G + m[10] * B + m[14] * A) * contrastM + contrastC,
                    c(m[3] * R + m[7] * G + m[11] * B + m[15] * A));
        });
    }

    public void forEach_Levels(Allocation ain, Allocation aout) {
        final float[] m = colorMat;
        forEach(ain, aout, (p, x, y) -> {
            float R = r(p), G = g(p), B = b(p);
            // colorMat is column-major too; each mixed channel then passes through level().
            return rgba(level(m[0] * R + m[3] * G + m[6] * B), level(m[1] * R + m[4] * G + m[7] * B),
                    level(m[2] * R + m[5] * G + m[8] * B), a(p));
        });
    }

    /** An inverted range (white below black) inverts; an empty one gives NaN, packed as 0. */
    private float level(float v) {
        // Example: inBlack 20, overInWMinInB 1/200, outWMinOutB 255 and outBlack 0 map 120 to 100
        // / 200 · 255 = 127.5, stored as 128.
        return (clamp(v) - inBlack) * overInWMinInB * outWMinOutB + outBlack;
    }

    /** Square blocks of pixelate_block times the longer side, each filled with its centre pixel. */
    public void forEach_Pixelate(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        // Example: pixelate_block 0.05 on 1000 x 800 gives 50 pixel blocks; x 73 samples x 75, the
        // centre of 50..99. The min handles a partial last block; a block under one pixel becomes
        // 1, leaving the image unchanged.
        final int edge = Math.max(1, (int) (pixelate_block * Math.max(width, height)));
        forEach(ain, aout, (p, x, y) -> in[Math.min(height - 1, y / edge * edge + edge / 2) * width
                + Math.min(width - 1, x / edge * edge + edge / 2)]);
    }

    public void forEach_Posterize(Allocation ain, Allocation aout) {
        forEach(ain, aout, (p, x, y) -> rgba(poster(r(p)), poster(g(p)), poster(b(p)), a(p)));
    }

    private float poster(int v) {
        // Example: with 3 steps, 100 gives round(1.18) = 1, stored as 85.
        return Math.round(v * posterizeSteps / 255f) * 255f / posterizeSteps;
    }

    /** Grey from the channel mean, warmed by depth and with blue lowered by intensity. */
    public void forEach_Sepia(Allocation ain, Allocation aout) {
        forEach(ain, aout, (p, x, y) -> {
            float grey = (r(p) + g(p) + b(p)) / 3f;
            // depth and intensity are fractions of 255: depth 0.1 adds 51 to red and 25.5 to
            // green.
            return rgba(grey + 2 * depth * 255f, grey + depth * 255f, grey - intensity * 255f, a(p));
        });
    }

    /** gCoeffs row by row from the top left neighbour; the result is faded in by gAlpha. */
    public void forEach_Convolve3x3(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        forEach(ain, aout, (p, x, y) -> {
            float R = 0, G = 0, B = 0;
            for (int i = 0; i < 9; i++) {
                // i runs row by row: 0 is (-1, -1), 4 the pixel itself, 8 (+1, +1); at() repeats
                // border pixels for neighbours outside.
                int q = at(in, x + i % 3 - 1, y + i / 3 - 1);
                R += gCoeffs[i] * r(q);
                G += gCoeffs[i] * g(q);
                B += gCoeffs[i] * b(q);
            }
            // gAlpha 0 keeps the pixel, 1 gives the full convolution.
            return rgba(r(p) + gAlpha * (clamp(R) - r(p)), g(p) + gAlpha * (clamp(G) - g(p)),
                    b(p) + gAlpha * (clamp(B) - b(p)), a(p));
        });
    }

    public void forEach_Threshold(Allocation ain, Allocation aout) {
        // threshold is on a 0..1 luminance scale; bright pixels turn white and dark ones black,
        // both keeping their alpha byte.
        forEach(ain, aout, (p, x, y) -> lum(p) / 255f >= threshold ? p | 0xffffff : p & 0xff000000);
    }

    /** Darkens by a logistic curve of the distance from the centre, set by prepareVignette. */
    public void forEach_Vignette(Allocation ain, Allocation aout) {
        forEach(ain, aout, (p, x, y) -> {
            float dist = (float) Math.hypot((x * vInvW - vCenterX) * vAxisX, (y * vInvH - vCenterY) * vAxisY);
            float lumen = vShade / (1f + (float) Math.exp((dist / vMaxDist - vRange) * vSlope)) + 1f - vShade;
            return rgba(r(p) * lumen, g(p) * lumen, b(p) * lumen, a(p));
        });
    }

    /** Grey relief: mid grey plus the luminance step from the top left to the bottom right. */
    public void forEach_Emboss(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        forEach(ain, aout, (p, x, y) -> {
            // Flat areas stay 128; the result is clamped in rgba.
            float v = 128f + lum(at(in, x + 1, y + 1)) - lum(at(in, x - 1, y - 1));
            return rgba(v, v, v, a(p));
        });
    }

    /** Blurs, in place in gIn, each row whose index is in rows. */
    public void forEach_stackblur_h(Allocation rows) {
        final int[] px = cells(gIn);
        final int[] line = new int[width];
        // line is one scratch buffer reused for each row, so blur reads the unblurred row while
        // writing back into px.
        forEach(rows, y -> blur(px, y * width, 1, width, blurRadius(), line));
    }

    /** Blurs, in place in gIn, each column whose index is in columns. */
    public void forEach_stackblur_v(Allocation columns) {
        final int[] px = cells(gIn);
        final int[] line = new int[height];
        forEach(columns, x -> blur(px, x, width, height, blurRadius(), line));
    }

    private int blurRadius() {
        // The radius is clamped to 0..65536 so it fits an int; radius 0 leaves pixels unchanged.
        return (int) Math.max(0, Math.min(stackblur_radius, 1 << 16));
    }

    /**
     * Stack blur of the n pixels px[off + i * step]: each becomes the mean of its neighbours up to
     * r away, weighted r + 1 - distance, edges repeated. Exact for any radius; alpha is kept.
     */
    private static void blur(int[] px, int off, int step, int n, int r, int[] line) {
        for (int i = 0; i < n; i++) line[i] = px[off + i * step];
        // per channel: the weighted sum, the sum of the pixels x-r..x and that of x+1..x+r+1
        long[] sum = new long[3], left = new long[3], right = new long[3];
        // Primes the window for x = 0, with positions clamped to the line so edges repeat: weights
        // r + 1 - |j| for j up to r, left holding -r..0 and right 1..r+1.
        for (int j = -r; j <= r + 1; j++) {
            int p = line[Math.min(n - 1, Math.max(0, j))];
            for (int c = 0; c < 3; c++) {
                int v = p >> 8 * c & 0xff;
                if (j <= r) sum[c] += (long) (r + 1 - Math.abs(j)) * v;
                if (j <= 0) left[c] += v; else right[c] += v;
            }
        }
        // (r + 1)² is the total weight: r + 1 in the middle plus twice 1 + … + r. For r = 1 the
        // weights are 1, 2, 1 over 4. Longs keep 255 · (r + 1)² from overflowing at large radii.
        long div = (long) (r + 1) * (r + 1);
        for (int x = 0; x < n; x++) {
            int q = line[x] & 0xff000000;
            int leaving = line[Math.max(0, x - r)];
            int moving = line[Math.min(n - 1, x + 1)];
            int entering = line[(int) Math.min(n - 1, (long) x + r + 2)];
            for (int c = 0; c < 3; c++) {
                // Adding div / 2 rounds to the nearest value.
                q |= (int) ((sum[c] + div / 2) / div) << 8 * c;
                // Moving to x + 1 raises the weight of every pixel in x + 1 .. x + r + 1 by one
                // and lowers that of x - r .. x by one, hence sum += right - left; then pixel x +
                // 1 moves from right to left, x - r leaves left and x + r + 2 enters right.
                sum[c] += right[c] - left[c];
                int m = moving >> 8 * c & 0xff;
                left[c] += m - (leaving >> 8 * c & 0xff);
                right[c] += (entering >> 8 * c & 0xff) - m;
            }
            px[off + x * step] = q;
        }
    }

    /** in is the original image, gIn its blur: screens them and fades the result by glow_amount. */
    public void forEach_Glow(Allocation ain, Allocation aout) {
        final int[] blurred = cells(gIn);
        forEach(ain, aout, (o, x, y) -> {
            // o is the original pixel and s its blurred counterpart at the same place.
            int s = blurred[y * width + x];
            return rgba(r(o) + glow_amount * (screen(r(o), r(s)) - r(o)), g(o) + glow_amount * (screen(g(o), g(s)) - g(o)),
                    b(o) + glow_amount * (screen(b(o), b(s)) - b(o)), a(o));
        });
    }

    /**
     * in is the image blurred with both radii, gOut the one blurred with the first: the edges are
     * their absolute difference, stretched so the largest becomes 255 if normalize, then inverted
     * if invert.
     */
    public void forEach_DoGEdge(Allocation ain, Allocation aout) {
        final int[] first = cells(gOut), both = cells(ain);
        int max = 0;
        for (int i = 0; doGEdge_normalize != 0 && i < both.length; i++) {
            // Largest difference over red, green and blue; stopping before bit 24 skips alpha.
            for (int c = 0; c < 24; c += 8) max = Math.max(max, Math.abs((first[i] >> c & 0xff) - (both[i] >> c & 0xff)));
        }
        // Example: a largest difference of 40 gives gain 6.375; with no difference at all the gain
        // is 0, so every edge is 0, or 255 when inverted.
        final float gain = doGEdge_normalize == 0 ? 1f : max == 0 ? 0f : 255f / max;
        forEach(ain, aout, (p, x, y) -> {
            int q = first[y * width + x];
            float R = Math.abs(r(q) - r(p)) * gain, G = Math.abs(g(q) - g(p)) * gain, B = Math.abs(b(q) - b(p)) * gain;
            return doGEdge_invert != 0 ? rgba(255 - R, 255 - G, 255 - B, a(p)) : rgba(R, G, B, a(p));
        });
    }

    /**
     * gInOverlay scaled to cover the image and centred. A flare is screened on and faded by the
     * level; any other overlay is laid over with its alpha times the level.
     */
    public void forEach_Overlay(Allocation ain, Allocation aout) {
        final int[] ov = cells(gInOverlay);
        forEach(ain, aout, (p, x, y) -> {
            // Output pixels map to overlay pixels by dividing by the larger factor, with minX or
            // minY shifting the cropped axis; the index is clamped to the overlay.
            int ox = factorX >= factorY ? (int) (x / factorX) : minX + (int) (x / factorY);
            int oy = factorX >= factorY ? minY + (int) (y / factorX) : (int) (y / factorY);
            int q = ov[Math.max(0, Math.min(heightOverlay - 1, oy)) * widthOverlay + Math.max(0, Math.min(widthOverlay - 1, ox))];
            float l = overlayLevel;
            if (overlayIsFlare != 0) {
                return rgba(r(p) + l * (screen(r(p), r(q)) - r(p)), g(p) + l * (screen(g(p), g(q)) - g(p)),
                        b(p) + l * (screen(b(p), b(q)) - b(p)), a(p));
            }
            // The overlay colour enters at l without its alpha, while the image is reduced by
            // alpha · l / 255: an opaque overlay at level 1 replaces the pixel, level 0 leaves it.
            float k = 1f - a(q) * l / 255f;
            return rgba(r(q) * l + r(p) * k, g(q) * l + g(p) * k, b(q) * l + b(p) * k, a(p));
        });
    }

    /**
     * Canvas kernel: gIn scaled by img_scale and turned img_rotation degrees clockwise about its
     * centre, its unturned top left corner at (source_x, source_y), sampled bicubically. Outside
     * it the background scaled by bg_scale, or else the colour (components 0..1).
     */
    public void forEach_bicubicimgbg(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        final int[] bg = bicubicimgbg_use_bg != 0 ? cells(bicubicimgbg_bg) : null;
        final float s = bicubicimgbg_img_scale;
        final float cos = (float) Math.cos(Math.toRadians(bicubicimgbg_img_rotation));
        final float sin = (float) Math.sin(Math.toRadians(bicubicimgbg_img_rotation));
        // cx, cy is the centre of the scaled image on the canvas.
        final float cx = bicubicimgbg_source_x + width * s / 2f, cy = bicubicimgbg_source_y + height * s / 2f;
        final int color = color(bicubicimgbg_color);
        forEach(ain, aout, (p, x, y) -> {
            float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
            // Turns the pixel centre back by the angle and divides by the scale to get source
            // coordinates. Example: no rotation, scale 2, source (10, 10), width 100: canvas x 10
            // gives dx -99.5 and u 0.25, just inside the image.
            float u = (dx * cos + dy * sin) / s + width / 2f, v = (dy * cos - dx * sin) / s + height / 2f;
            // Subtracting 0.5 moves to the pixel-centre coordinates bicubic expects.
            if (u >= 0 && u < width && v >= 0 && v < height) return bicubic(in, u - 0.5f, v - 0.5f);
            if (bg == null) return color;
            // The background is sampled at the nearest pixel, clamped at its right and bottom
            // edges.
            int bx = Math.min(bicubicimgbg_bg_w - 1, (int) (x / bicubicimgbg_bg_scale));
            int by = Math.min(bicubicimgbg_bg_h - 1, (int) (y / bicubicimgbg_bg_scale));
            return bg[by * bicubicimgbg_bg_w + bx];
        });
    }

    /**
     * Canvas kernel: the crop rectangle of gIn placed at (source_x, source_y). Outside it the
     * background stretched over the canvas, or else the colour (components 0..1).
     */
    public void forEach_cropcenter(Allocation ain, Allocation aout) {
        final int[] in = cells(gIn);
        final int[] bg = cropcenter_use_bg != 0 ? cells(cropcenter_bg) : null;
        // The canvas size comes from aout, while width and height still describe gIn.
        final int canvasW = width(aout), canvasH = cells(aout).length / canvasW;
        final int color = color(cropcenter_color);
        forEach(ain, aout, (p, x, y) -> {
            int ox = x - cropcenter_source_x, oy = y - cropcenter_source_y;
            int sx = cropcenter_x + ox, sy = cropcenter_y + oy;
            if (ox >= 0 && ox < cropcenter_w && oy >= 0 && oy < cropcenter_h
                    && sx >= 0 && sx < width && sy >= 0 && sy < height) return in[sy * width + sx];
            if (bg == null) return color;
            // Scales canvas position to background size: on a 1000 wide canvas with a 500 wide
            // background, x 999 reads column 499; longs keep the products from overflowing.
            return bg[(int) ((long) y * cropcenter_bg_h / canvasH) * cropcenter_bg_w + (int) ((long) x * cropcenter_bg_w / canvasW)];
        });
    }

    /** Catmull-Rom bicubic sample of px at (u, v), pixel centres on whole numbers. */
    private int bicubic(int[] px, float u, float v) {
        // Reads the 4 x 4 neighbourhood from x0 - 1 to x0 + 2, alpha included; weights can be
        // negative, so overshoot is clamped by c.
        int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
        float[] acc = new float[4];
        for (int j = -1; j <= 2; j++) {
            for (int i = -1; i <= 2; i++) {
                float wgt = cubic(v - y0 - j) * cubic(u - x0 - i);
                int q = at(px, x0 + i, y0 + j);
                for (int c = 0; c < 4; c++) acc[c] += wgt * (q >>> 8 * c & 0xff);
            }
        }
        return rgba(acc[0], acc[1], acc[2], c(acc[3]));
    }

    private static float cubic(float t) {
        t = Math.abs(t);
        // Catmull-Rom weights: 1 at t 0, 0 at t 1, 0.5625 at t 0.5 and -0.0625 at t 1.5.
        return t < 1 ? (1.5f * t - 2.5f) * t * t + 1 : t < 2 ? ((-0.5f * t + 2.5f) * t - 4) * t + 2 : 0;
    }

    private int at(int[] px, int x, int y) {
        // Valid only for arrays of width x height; coordinates out of range take the nearest edge
        // pixel.
        return px[Math.max(0, Math.min(height - 1, y)) * width + Math.max(0, Math.min(width - 1, x))];
    }

    private static int r(int p) { return p & 0xff; }
    private static int g(int p) { return p >> 8 & 0xff; }
    private static int b(int p) { return p >> 16 & 0xff; }
    /**
     * The unsigned shift makes alpha 255 read 255, not -1.
     */
    private static int a(int p) { return p >>> 24; }

    /**
     * Rec. 601 luma weights, giving 0..255.
     */
    private static float lum(int p) {
        return 0.299f * r(p) + 0.587f * g(p) + 0.114f * b(p);
    }

    private static float screen(int a, int b) {
        // Example: 100 screened with 100 gives 255 - 155 · 155 / 255 ≈ 160.8; the result is never
        // below the larger input.
        return 255f - (255f - a) * (255f - b) / 255f;
    }

    private static float clamp(float v) {
        return Math.min(255f, Math.max(0f, v));
    }

    /** Rounds and clamps a channel to 0..255; NaN gives 0. */
    private static int c(float v) {
        // Halves round up: 127.5 gives 128.
        return v >= 255f ? 255 : v > 0f ? (int) (v + 0.5f) : 0;
    }

    private static int rgba(float r, float g, float b, int a) {
        // a is shifted in unclamped, so callers pass 0..255.
        return c(r) | c(g) << 8 | c(b) << 16 | a << 24;
    }

    private static int color(Float4 f) {
        // Example: (1, 0, 0, 1) packs to 0xff0000ff, opaque red.
        return rgba(f.x * 255f, f.y * 255f, f.z * 255f, c(f.w * 255f));
    }
}
