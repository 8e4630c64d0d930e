/*
 * native-lib: the native image buffer behind com.brisavel.rsfilterslib.RSFilters.
 * A buffer holds width x height pixels of 4 bytes as Bitmap.copyPixelsToBuffer writes them, row
 * after row: R, G, B, A on Android, B, G, R, A beside a host's Skia (Robolectric's native
 * graphics); bgra() asks Bitmap which. Every function addresses it from its start, whatever the
 * Java position of the buffer. Writing a file throws java.io.IOException when it fails.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>
#include <png.h>
#include <webp/encode.h>


static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* 1 when Bitmap.copyPixelsToBuffer writes B, G, R, A: a blue pixel's first byte is then 0xff. */
static int bgra(JNIEnv *env) {
    static int known = -1;
    if (known < 0) {
        jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject argb = (*env)->GetStaticObjectField(env, config,
                (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject probe = (*env)->CallStaticObjectMethod(env, bitmap, (*env)->GetStaticMethodID(env, bitmap,
                "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, argb);
        (*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V"), (jint) 0xff0000ff);
        uint8_t px[4] = {0};
        (*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bitmap, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
                               (*env)->NewDirectByteBuffer(env, px, 4));
        known = px[0] != 0;
    }
    return known;
}

/* The pixels of buff, or NULL with IllegalArgumentException pending if it is not a direct
 * buffer of at least width * height pixels. */
static uint8_t *pixels(JNIEnv *env, jobject buff, jint width, jint height) {
    uint8_t *p = buff ? (*env)->GetDirectBufferAddress(env, buff) : NULL;
    if (p == NULL || width <= 0 || height <= 0
            || (*env)->GetDirectBufferCapacity(env, buff) < (jlong) width * height * 4) {
        throw_new(env, "java/lang/IllegalArgumentException", "not an image buffer of that size");
        return NULL;
    }
    return p;
}

JNIEXPORT jobject JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_allocNativeBuffer(JNIEnv *env, jobject thiz, jlong size) {
    void *p = size >= 0 && size <= 0x7fffffff ? calloc(size ? (size_t) size : 1, 1) : NULL;
    if (p == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cannot allocate the image buffer");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, p, size);
}

JNIEXPORT void JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_freeNativeBuffer(JNIEnv *env, jobject thiz, jobject buff) {
    if (buff != NULL) free((*env)->GetDirectBufferAddress(env, buff));
}

/* 90 and 270 (clockwise) return a new buffer, height x width, and leave buff to the caller;
 * 180 turns buff in place and returns it; any other angle returns buff unchanged. */
JNIEXPORT jobject JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_rotateNativeBuffer(JNIEnv *env, jobject thiz, jobject buff,
                                                            jint width, jint height, jint rotation) {
    uint32_t *src = (uint32_t *) pixels(env, buff, width, height);
    size_t n = (size_t) width * height;
    if (src == NULL) return NULL;
    if (rotation == 180) {
        for (size_t i = 0, j = n - 1; i < j; i++, j--) {
            uint32_t t = src[i];
            src[i] = src[j];
            src[j] = t;
        }
        return buff;
    }
    if (rotation != 90 && rotation != 270) return buff;
    jobject out = Java_com_brisavel_rsfilterslib_RSFilters_allocNativeBuffer(env, thiz, (jlong) n * 4);
    if (out == NULL) return NULL;
    uint32_t *dst = (*env)->GetDirectBufferAddress(env, out);
    for (size_t y = 0; y < (size_t) height; y++) {
        for (size_t x = 0; x < (size_t) width; x++) {
            /* 90: (x, y) goes to (height-1-y, x); 270: to (y, width-1-x); rows are height long */
            size_t d = rotation == 90 ? x * height + (height - 1 - y) : (width - 1 - x) * height + y;
            dst[d] = src[y * width + x];
        }
    }
    return out;
}

struct jpeg_fail {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void jpeg_fail_exit(j_common_ptr cinfo) {
    longjmp(((struct jpeg_fail *) cinfo->err)->jump, 1);
}

/* Opens path for writing, or returns NULL with IOException pending. */
static FILE *open_out(JNIEnv *env, jstring path) {
    const char *name = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = name ? fopen(name, "wb") : NULL;
    if (name) (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) throw_new(env, "java/io/IOException", "cannot open the file for writing");
    return f;
}

/* JPEG has no alpha: the A byte of every pixel is dropped. */
JNIEXPORT void JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_saveNativeBufferIntoJpg(JNIEnv *env, jobject thiz, jobject buff, jint width,
                                                                 jint height, jstring path, jint quality) {
    uint8_t *p = pixels(env, buff, width, height);
    FILE *f = p ? open_out(env, path) : NULL;
    if (f == NULL) return;
    struct jpeg_compress_struct cinfo;
    struct jpeg_fail err;
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_fail_exit;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        fclose(f);
        throw_new(env, "java/io/IOException", "JPEG encoding failed");
        return;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 4;
    cinfo.in_color_space = bgra(env) ? JCS_EXT_BGRA : JCS_EXT_RGBA;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = p + (size_t) cinfo.next_scanline * width * 4;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    if (fclose(f) != 0) throw_new(env, "java/io/IOException", "cannot write the file");
}

JNIEXPORT void JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_saveNativeBufferIntoPng(JNIEnv *env, jobject thiz, jobject buff, jint width,
                                                                 jint height, jstring path) {
    uint8_t *p = pixels(env, buff, width, height);
    FILE *f = p ? open_out(env, path) : NULL;
    if (f == NULL) return;
    png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
    png_infop info = png ? png_create_info_struct(png) : NULL;
    if (info == NULL || setjmp(png_jmpbuf(png))) {
        png_destroy_write_struct(&png, &info);
        fclose(f);
        throw_new(env, "java/io/IOException", "PNG encoding failed");
        return;
    }
    png_init_io(png, f);
    png_set_IHDR(png, info, width, height, 8, PNG_COLOR_TYPE_RGB_ALPHA, PNG_INTERLACE_NONE,
                 PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
    png_write_info(png, info);
    if (bgra(env)) png_set_bgr(png);
    for (jint y = 0; y < height; y++) png_write_row(png, p + (size_t) y * width * 4);
    png_write_end(png, NULL);
    png_destroy_write_struct(&png, &info);
    if (fclose(f) != 0) throw_new(env, "java/io/IOException", "cannot write the file");
}

JNIEXPORT void JNICALL
Java_com_brisavel_rsfilterslib_RSFilters_saveNativeBufferIntoWebp(JNIEnv *env, jobject thiz, jobject buff, jint width,
                                                                  jint height, jstring path, jint quality) {
    uint8_t *p = pixels(env, buff, width, height);
    uint8_t *data = NULL;
    if (p == NULL) return;
    size_t size = (bgra(env) ? WebPEncodeBGRA : WebPEncodeRGBA)(p, width, height, width * 4, (float) quality, &data);
    if (size == 0) {
        throw_new(env, "java/io/IOException", "WebP encoding failed");
        return;
    }
    FILE *f = open_out(env, path);
    if (f != NULL) {
        size_t written = fwrite(data, 1, size, f);
        if (fclose(f) != 0 || written != size) throw_new(env, "java/io/IOException", "cannot write the file");
    }
    WebPFree(data);
}
