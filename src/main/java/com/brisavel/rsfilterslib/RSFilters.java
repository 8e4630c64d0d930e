package com.brisavel.rsfilterslib;

import java.nio.ByteBuffer;

/**
 * 
 * Encapsualcion bitmaps RGBA en un ByteBuffer
 * 
 *
 */

@SuppressWarnings("JniMissingFunction")
public class RSFilters {

    // Used to load the 'native-lib' library when the class is loaded.
    static {
        // Runs when the class loads, so the native methods are bound before any of them can be
        // called.
        System.loadLibrary("native-lib");
    }

	protected int width;
	protected int height;
	protected long size;
	/**
	 * Comes from allocNativeBuffer and is released through freeNativeBuffer, either in free() or
	 * when it is replaced during rotation.
	 */
	protected ByteBuffer byteBuffer; // a native buffer to store the bitmap and making it accessible to Renderscript

	// Get native buffer from JNI helper
	protected native Object allocNativeBuffer(long needed_size);

	// Free native buffer from JNI helper
	protected native void freeNativeBuffer(Object buff);

    protected native void saveNativeBufferIntoJpg(Object buff, int width, int height, String path, int quality);

    protected native void saveNativeBufferIntoPng(Object buff, int width, int height, String path);

    protected native void saveNativeBufferIntoWebp(Object buff, int width, int height, String path, int quality);

    // rotate the image native buffer
    protected native Object rotateNativeBuffer(Object buff, int width, int height, int rotation);

    private void setValues(int width, int height, long size, Object byteBuffer) {
        this.width = width;
        this.height = height;
        this.size = size;
        this.byteBuffer = ((ByteBuffer) byteBuffer);
    }


	// Allocate a native buffer of the given size
    public void allocByteBuffer (long size) {
    	byteBuffer = ((ByteBuffer) allocNativeBuffer(size));
    }

	/**
	 * Afterwards width, height and size are 0 and the buffer is null.
	 */
	public void free() {
		freeNativeBuffer(byteBuffer);
		size = width = height = 0;
		byteBuffer = null;
	}
	
	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}
	
	public int getHeight() {
		return height;
	}
	
	public long getSize() {
		return size;
	}

	public int getWidth() {
		return width;
	}

    /**
     * The save methods pass the current width and height, which after a 90 or 270 rotation
     * describe the rotated buffer.
     */
    public void saveJpg (String path, int quality) {
        saveNativeBufferIntoJpg(byteBuffer, width, height, path, quality);
    }

    public void savePng (String path) {
        saveNativeBufferIntoPng(byteBuffer, width, height, path);
    }

    public void saveWebp (String path) {
        // WebP is always written at quality 100.
        saveNativeBufferIntoWebp(byteBuffer, width, height, path, 100);
    }

}
