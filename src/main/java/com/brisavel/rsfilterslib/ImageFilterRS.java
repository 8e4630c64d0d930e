package com.brisavel.rsfilterslib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSIllegalArgumentException;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import com.intervertex.RSImageFilters.filters.ScriptC_filter50;

import java.nio.ByteBuffer;

/*		A Base class for Image Filters using Android Renderscript.
 * 		Subclasses override createFilter and runFilter; this class
 * 		implements the Allocation setup and rundown code
 * 		
 * */
public class ImageFilterRS
{
	private final String LOGTAG="ImageFilterRS";

	/**
	 * These fields are static, so every filter instance shares one context, one script and one
	 * pair of allocations. setRenderScriptContext must run before any apply, and only one apply
	 * can use the allocations at a time.
	 */
	protected static ScriptC_filter50 _filtersLib;
	protected static RenderScript _renderScript;

	protected static Allocation _inData;
	protected static Allocation _outData;
	protected static int w;
	protected static int h;
	protected static Resources _resources;
	
	protected String filterName = "Original";
			
    public void createFilter(Resources res) {    	
	}

    
    
	protected void prepare(Bitmap bmp)
	{	
		_inData = Allocation.createFromBitmap(	_renderScript, bmp,
												Allocation.MipmapControl.MIPMAP_NONE,
	                                          	Allocation.USAGE_GRAPHICS_TEXTURE);

		_outData = Allocation.createTyped(_renderScript, _inData.getType());		
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		 // Set the buffers between java and the currently selected filter
		_filtersLib.set_gIn(_inData);
	    _filtersLib.set_gOut(_outData);
	    
	    // Pass in the size of the image we are working on
	    _filtersLib.set_width(w);
	    _filtersLib.set_height(h);
	}
	
	/**
	 * 
	 * Version de prepare para usar Allocations en soporte RenderScript
	 * 
	 * @param in image buffer
	 */
	protected void prepare(RSFilters in)
	{	
		
		// RGBA_8888 matches the 4 bytes per pixel of the RSFilters buffer, so bytes copy across
		// without conversion.
		Type.Builder tb = new Type.Builder(_renderScript, Element.RGBA_8888(_renderScript));
		tb.setX(in.getWidth());
		tb.setY(in.getHeight());
		tb.setMipmaps(false);
		tb.setFaces(false);
		
		android.util.Log.d("ImageFilterRS", "Cargada image RS:" + in.getWidth() + "," + in.getHeight());

		_inData = Allocation.createTyped(_renderScript,
										tb.create(),
										Allocation.MipmapControl.MIPMAP_NONE,
										Allocation.USAGE_GRAPHICS_TEXTURE);

		copyRSFilterToAllocation(in, _inData);

		// The output takes the input's type, so both have the same size and format.
		_outData = Allocation.createTyped(_renderScript, _inData.getType());
		
							
		w = in.getWidth();
		h = in.getHeight();
		
		 // Set the buffers between java and the currently selected filter
		_filtersLib.set_gIn(_inData);
	    _filtersLib.set_gOut(_outData);
	    
	    // Pass in the size of the image we are working on
	    _filtersLib.set_width(w);
	    _filtersLib.set_height(h);
	}

    public void runFilter() {    	
	}

    /**
     * Copies 20 rows at a time through a heap array, for example 80,000 bytes per tile for a
     * 1000-pixel-wide image. The source's remaining bytes must be whole rows, because tileRows for
     * the last tile is derived from them.
     */
    protected void copyRSFilterToAllocation(RSFilters src, Allocation out) {    	
    	int tileRows = 20;
    	int bufferSize = (src.getWidth() * 4) * tileRows;  // Arbitrarily tile 20 rows at a time

    	Log.i("RS", "copyRSFilterToAllocation Start");
    	
    	// Go to start of buffer
    	src.getByteBuffer().rewind();

    	ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

    	int row = 0;
    	while (src.getByteBuffer().remaining() > 0) {
    		
    		// If the remaining number of rows in the ByteBuffer
    		// is smaller than the buffer allocation, handle the
    		// remaining rows
    		if (src.getByteBuffer().remaining() < bufferSize)
    		{
    			bufferSize = src.getByteBuffer().remaining();
    			tileRows = (bufferSize/src.getWidth())/4;
    			buffer.clear(); // release original buffer
    			buffer = ByteBuffer.allocate(bufferSize);  // reallocate original buffer
    		}
    		
    		buffer.rewind();
			// get advances the source position, which is what ends the loop once the whole buffer
			// has been read.
			src.getByteBuffer().get(buffer.array(), 0, bufferSize);

			buffer.rewind(); 
			out.copy2DRangeFrom(0, row, src.getWidth(), tileRows, buffer.array());
	   		row += tileRows;
 		}

    	buffer.clear(); // release buffer

     	Log.i("RS", "copyRSFilterToAllocation End");

	}

    /**
     * Copies the allocation into the RSFilters buffer, a tile of rows at a time
     * 
     * @param in source allocation
     * @param out destination image buffer
     */
    private void copyAllocationToRSFilter(Allocation in, RSFilters out) {
    	
    	Log.i("RS", "copyAllocationToRSFilter Start");

    	// copyTo transfers a whole allocation, so a tile-high intermediate allocation limits each
    	// transfer to one tile.
    	int tileRows = 20;
    	int bufferSize = (out.getWidth() * 4) * tileRows;  // Arbitrarily tile 20 rows at a time
        RenderScript rs = ImageFilterRS.getRenderScriptContext();

        Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs));
    	tb.setX(out.getWidth());
    	tb.setY(tileRows);
    	tb.setMipmaps(false);
    	tb.setFaces(false);
    	
    	Allocation tempInOut = Allocation.createTyped(	rs, 
    													tb.create(),
    													Allocation.MipmapControl.MIPMAP_NONE,
    													Allocation.USAGE_GRAPHICS_TEXTURE);    	

    	ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

    	// Go to start of buffer
    	out.getByteBuffer().rewind();

    	Log.i("RS", "copyAllocationToRSFilter Buffer Allocated: " + bufferSize);


 		int endY = 0;
 		while (endY < out.getHeight()) {

	       	int maxRows = out.getHeight() - endY;
		    	
			// The last tile is shorter, for example a height of 1050 gives 52 full tiles and one
			// of 10 rows. The allocation and the array are rebuilt at that exact size so copyTo
			// fills them completely.
			if (maxRows < tileRows)
			{
				Log.i("RS", "copyAllocationToRSFilter Start Rebuffer");

				tempInOut.destroy(); // release original
				buffer.clear(); // release original buffer

				// if the remaining number of rows in the Allocation is smaller than the buffer allocation, handle remaining rows
				tileRows = maxRows;
				bufferSize = (out.getWidth() * 4) * tileRows; 
				tb = new Type.Builder(rs, Element.RGBA_8888(rs));
				tb.setX(out.getWidth()).setY(tileRows).setMipmaps(false).setFaces(false);  
				tempInOut = Allocation.createTyped(	rs, 
													tb.create(),
													Allocation.MipmapControl.MIPMAP_NONE,
													Allocation.USAGE_GRAPHICS_TEXTURE);    	
				buffer = ByteBuffer.allocate(bufferSize);  // reallocate original buffer
		    	Log.i("RS", "copyAllocationToRSFilter Rebuffer Allocated: " + bufferSize);
   			}

        	Log.i("RS", "copyAllocationToRSFilter Start Rewind");
 			// Rewinding sets the position to 0, so put copies the full tile. put advances the
 			// destination position for the next tile.
 			buffer.rewind();

        	Log.i("RS", "copyAllocationToRSFilter Start copy2DRangeFrom");
			tempInOut.copy2DRangeFrom(0, 0, out.getWidth(), tileRows, in, 0, endY);
        	Log.i("RS", "copyAllocationToRSFilter Start copyTo");
			tempInOut.copyTo(buffer.array());
        	Log.i("RS", "copyAllocationToRSFilter Start put");			
			out.getByteBuffer().put(buffer);
		    endY += tileRows;
        	Log.i("RS", "copyAllocationToRSFilter End put");
		}

        Log.i("RS", "copyAllocationToRSFilter Start Destroy");
        tempInOut.destroy();
        Log.i("RS", "copyAllocationToRSFilter Start Clear");
        buffer.clear();
        Log.i("RS", "copyAllocationToRSFilter End");

	}

    protected void update(Bitmap bmp)
	{		
		// The result is copied back before the allocations are destroyed. The fields are nulled so
		// the next prepare cannot reuse them.
		_outData.copyTo(bmp);		
		_inData.destroy();
		_outData.destroy();
		_inData = null;
		_outData = null;		
	}

    protected void update(RSFilters out)
	{			
		copyAllocationToRSFilter(_outData, out);
		
		_inData.destroy();
		_outData.destroy();
		_inData = null;
		_outData = null;		
	}

	
	
	/**
	 * This replaces the shared context and script for all instances.
	 */
	public static void setRenderScriptContext(Activity act)
	{	
		_renderScript = RenderScript.create(act);
        _resources = act.getResources();
        
        _filtersLib = new ScriptC_filter50(_renderScript);
        _filtersLib.set_gScript(_filtersLib);        
	}
	
	public static RenderScript	getRenderScriptContext()
	{
		return _renderScript;
	}

	// apply the filters
	public Bitmap apply(Bitmap bmp)
	{
		// A null bitmap is returned without touching RenderScript.
		if (bmp == null)
		{
			return bmp;
		}
		
		try 
		{
			long startTime = System.currentTimeMillis();
						
			prepare(bmp);			
			android.util.Log.i(LOGTAG,"Cargada imagen: "+w+"x"+h);
			
			// prepare has already bound gIn, gOut, width and height before the subclass hooks run.
			createFilter(_resources);
			runFilter();
			
			update(bmp);
			
			long endTime = System.currentTimeMillis();
			android.util.Log.i(LOGTAG,"TIME: " + (endTime - startTime) + "ms");
		}
		catch (RSIllegalArgumentException rsIlA)
		{
			android.util.Log.e(LOGTAG,"Illegal argument? " + rsIlA);
		}
		catch (RSRuntimeException rsRun)
		{
			android.util.Log.e(LOGTAG,"RS runtime exception ? " + rsRun);
		}
		
		// The same bitmap is returned whether filtering succeeded or an RS exception was logged.
		return bmp;
	}
	
	/**
	 * 
	 * @param im image buffer, filtered in place
	 */
	public void apply(RSFilters im)
	{
		if (im == null)
		{
			return;
		}
		
		try 
		{
			long startTime = System.currentTimeMillis();
			prepare(im);
			android.util.Log.i(LOGTAG,"Cargada imagen: "+w+"x"+h);
			
			createFilter(_resources);
			runFilter();
			
			update(im);
			
			long endTime = System.currentTimeMillis();
			android.util.Log.i(LOGTAG,"TIME: " + (endTime - startTime) + "ms");
		}
		catch (RSIllegalArgumentException rsIlA)
		{
			android.util.Log.e(LOGTAG,"Illegal argument? " + rsIlA);
		}
		catch (RSRuntimeException rsRun)
		{
			android.util.Log.e(LOGTAG,"RS runtime exception ? " + rsRun);
		}		
	}

}
