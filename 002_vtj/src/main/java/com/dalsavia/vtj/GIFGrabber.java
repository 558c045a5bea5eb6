/*
 * Receives an image's pixels as an ImageConsumer, crops them to a rectangle and passes the rows to
 * a TIFF object through its lzwBuf and ScaleLZWRow. Rows that arrive in order at the full crop
 * width are scaled at once. The first block that breaks this pattern switches to buffering the
 * whole crop, which grabPixels scales after production ends. grabPixels blocks until imageComplete
 * clears grabbing, and failures are left in TIFF's memError or errString.
 */
package com.dalsavia.vtj;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Grabs a cropped region out of an image's ImageProducer and hands it
 * row by row to the TIFF producer.
 */
class GIFGrabber implements ImageConsumer {
	static final boolean debug = false;

	ImageProducer producer;
	TIFF TIFFProducer;
	ColorModel model;
	byte outPixels[];
	
	/**
	 * Crop edges; right and bottom are exclusive, set to x plus width and y plus height.
	 */
	int topCrop, leftCrop, bottomCrop, rightCrop, outWidth, outHeight;
	/**
	 * The next source row the direct path expects; once buffering starts, it marks the first row
	 * still to be scaled.
	 */
	int nextLine;
	boolean mustBuffer = false;
	int srcWidth, srcHeight;

	int status;
	private boolean grabbing;

	GIFGrabber(TIFF TIFFProducer, Image img, int x, int y, int width, int height) 
	{
		this.TIFFProducer = TIFFProducer;
		producer = img.getSource();
		outPixels = TIFFProducer.lzwBuf;
		leftCrop = x;
		topCrop = y;
		rightCrop = x + width;
		bottomCrop = y + height;
		outWidth = width;
		outHeight = height;
		model = null;
	}

	public synchronized int grabPixels() throws Exception
	{
		// Production starts only once per grab; a call made while grabbing just waits.
		if (grabbing == false) 
		{
			grabbing = true;
			nextLine = topCrop;
			status = 0;
			TIFFProducer.bufOffset = 0;
			producer.startProduction(this);
		}
		while (grabbing) 
		{
			// Waits with no timeout and releases the lock until imageComplete calls notifyAll; the
			// loop waits again if woken while still grabbing.
			wait(0); 
		}

		// rows that were buffered are scaled now that the image is complete
		if (mustBuffer && status != IMAGEERROR && status != IMAGEABORTED)
		{
			int y = nextLine;
			
			// Rows before nextLine were already scaled; for example, topCrop 10, nextLine 13 and
			// outWidth 50 start at offset 150 with row 13.
			TIFFProducer.bufOffset = outWidth * (y - topCrop);
			
			for (; y<bottomCrop; y++)
			{
				TIFFProducer.ScaleLZWRow();
				TIFFProducer.bufOffset += outWidth;
			}
		}

		return status;
	}

	public void setDimensions(int width, int height) 
	{
		srcWidth = width;
		srcHeight = height;
	}

	public void setProperties(Hashtable props) 
	{
	}

	public void setColorModel(ColorModel model) 
	{
		// The RGB values are fetched again only when a different model object arrives.
		if (this.model != model) 
		{
			TIFFProducer.GetRGBValues(model);
			this.model = model;
		}
	}

	public void setHints(int hintflags) 
	{
	}

	public void setPixels(int x, int y, int w, int h, 
				ColorModel model, byte[] pixels,
				int off, int scansize) 
	{
		if (x < leftCrop) 
		{
			// For example, x 5, leftCrop 8 and w 20 skip 3 source pixels, leaving w 17 at x 8;
			// rows above topCrop are skipped one scansize at a time.
			off += (leftCrop - x);
			w -= (leftCrop - x);
			if (w <= 0) return;
			x = leftCrop;
		}
		if (x + w > rightCrop) 
		{
			w = rightCrop - x;
			if (w <= 0) return;
		}
		if (y < topCrop) 
		{
			off += (topCrop - y) * scansize;
			h -= (topCrop - y);
			if (h <= 0) return;
			y = topCrop;
		}
		if (y + h > bottomCrop) 
		{
			h = bottomCrop - y;
			if (h <= 0) return;
		}
		
		if (this.model != model) 
		{
			TIFFProducer.GetRGBValues(model);
			this.model = model;
		}
		try
		{
			if (!mustBuffer)
			{
				// The direct path needs the block to start at the expected row and to span the
				// full crop width.
				if (y == nextLine && w == outWidth) 
				{
						while (--h >= 0) 
						{
							System.arraycopy(pixels, off, outPixels, 0, w);
							TIFFProducer.ScaleLZWRow();
							off += scansize;
							nextLine ++;
						}
				}
				else
				{
						// After the switch, this call falls through to copy its block into the new
						// full-crop buffer; rows scaled earlier are covered by nextLine.
						mustBuffer = true;
						TIFFProducer.lzwBuf = new byte[outWidth*outHeight];
			        	outPixels = TIFFProducer.lzwBuf;
			        	if (TIFFProducer.lzwBuf == null) throw new OutOfMemoryError();
				}
			}
		}
		catch (Throwable e)
		{
			HandleException(e);
			return;
		}
		
		if (mustBuffer)
		{
			int index = outWidth * (y - topCrop) + x - leftCrop;

			while (--h >= 0) 
			{
				System.arraycopy(pixels, off, outPixels, index, w);
				index += outWidth;
				off += scansize;
			}

			return;
		}
	}

	public void setPixels(int x, int y, int w, int h, 
				ColorModel model, int[] pixels,
				int off, int scansize) 
	{
		if (x < leftCrop) 
		{
			off += (leftCrop - x);
			w -= (leftCrop - x);
			if (w <= 0) return;
			x = leftCrop;
		}
		if (x + w > rightCrop) 
		{
			w = rightCrop - x;
			if (w <= 0) return;
		}
		if (y < topCrop) 
		{
			off += (topCrop - y) * scansize;
			h -= (topCrop - y);
			if (h <= 0) return;
			y = topCrop;
		}
		if (y + h > bottomCrop) 
		{
			h = bottomCrop - y;
			if (h <= 0) return;
		}

try
{
		if (!mustBuffer)
		{
			if (y == nextLine && w == outWidth) 
			{
				
				while (--h >= 0) 
				{
					int inPos = off;
					int index = 0;
					int i = w;
					
					while (--i >= 0)
					{
						int pixVal = pixels[inPos++];
						// Each pixel becomes three bytes, red, green and blue, taken from the
						// model passed in with this call.
						outPixels[index++] = (byte) model.getRed(pixVal);
						outPixels[index++] = (byte) model.getGreen(pixVal);
						outPixels[index++] = (byte) model.getBlue(pixVal);
					}
	
					TIFFProducer.ScaleLZWRow();
					off += scansize;
					nextLine ++;
				}
			}
			else
			{
				mustBuffer = true;
				TIFFProducer.lzwBuf = new byte[outWidth*outHeight*3];
	        	outPixels = TIFFProducer.lzwBuf;
	        	if (TIFFProducer.lzwBuf == null) throw new OutOfMemoryError();
			}
		}
}

catch (Throwable e)
{
	HandleException(e);
	return;
}
		if (mustBuffer)
		{
			int index = (outWidth * (y - topCrop) + x - leftCrop)*3;

			while (--h >= 0) 
			{
				int inPos = off;
				int i = w;
				
				while (--i >= 0)
				{
					int pixVal = pixels[inPos++];
					outPixels[index++] = (byte) model.getRed(pixVal);
					outPixels[index++] = (byte) model.getGreen(pixVal);
					outPixels[index++] = (byte) model.getBlue(pixVal);
				}
				off += scansize;
			}
		}
	}
	
	void HandleException(Throwable e)
	{
		if (e instanceof OutOfMemoryError)
		{
			TIFFProducer.memError = true;
		}
		else
		{
			TIFFProducer.errString = e.getMessage();
			
			if (TIFFProducer.errString == null)
				TIFFProducer.errString = "Processing exception during render";
		}
		
		status = IMAGEERROR;
		// A bottom edge of -1 clips every later setPixels block whose rows are not negative down
		// to nothing.
		bottomCrop = -1;
	}

	public synchronized void imageComplete(int status) 
	{
		// Keeps the first status, so an IMAGEERROR set by HandleException is not replaced by the
		// producer's final status.
		if (this.status == 0) this.status = status;
		grabbing = false;
		producer.removeConsumer(this);
		notifyAll();
	}

}
