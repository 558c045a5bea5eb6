package com.dalsavia.vtj;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

class DitherUtil
{
	short		mPrevLineErr1[];
	short		mPrevLineErr2[];
	short		mCurrLineErr[];
	int			lumTbl[];

	DitherUtil()
	{
	}

	void Init(int width, ColorModel cm)
	{
		// Four spare slots cover the writes at xpos, xpos+1 and xpos+2; the two buffers alternate
		// between rows.
		mPrevLineErr1 = new short[width + 4];
		mPrevLineErr2 = new short[width + 4];
		if (mPrevLineErr2 == null)
		{
			mPrevLineErr1 = null;
		}
		mCurrLineErr = mPrevLineErr1;

		lumTbl = null;
		
		/*
		For paletted images, tweak the dithering algorithm to use the true 
		grayscale values for the image
		*/
		if (cm != null && cm instanceof IndexColorModel)
		{
			IndexColorModel icm = (IndexColorModel)cm;
			byte[] r,g,b;
			int i,c;
			boolean isGray = true;
			
			r = new byte[256];
			g = new byte[256];
			b = new byte[256];
			lumTbl = new int[256];
			
			icm.getReds(r);
			icm.getGreens(g);
			icm.getBlues(b);
			
			for (i=0; i<256; i++)
			{
				// Weights 77+150+29 sum to 256, so white stays 255: (255*256+128)>>8 = 255.
				c = ((int)r[i] & 0xFF) * 77;
				c += ((int)g[i] & 0xFF) * 150;
				c += ((int)b[i] & 0xFF) * 29;
				c += 128;
				c >>= 8;
				lumTbl[i] = c;
				if (c != i) isGray = false;
			}
			
			// short circuit if the palette is actually a gray palette
			if (isGray) lumTbl = null;
		}
	}

	/**
	 * Lists the x positions where black runs start and end, from runbuf[1], ending with width
	 * twice; runbuf needs width+3 slots and x must fit a short. Does nothing before Init.
	 */
	void DitherRGBPixelsToRuns(int width, int[] pix, short[] runbuf)
	{
		int runs,c;
		short[] prevLineErr,nextLineErr;
		boolean black;
		int err,derr;
		int xpos;

		if (mPrevLineErr1 == null) return;

		xpos = 0;
		black = false;
		runs = 1;
		// The buffer written by the previous call is this row's input.
		prevLineErr = mCurrLineErr;
		if (mCurrLineErr == mPrevLineErr1) mCurrLineErr = mPrevLineErr2;
		else mCurrLineErr = mPrevLineErr1;
		nextLineErr = mCurrLineErr;

		// Slots 0 and 1 are zeroed because the first pixels only add into them, while xpos+2 is
		// assigned.
		nextLineErr[0] = 0;	/* zero error 'buffer' just off of the screen */
		nextLineErr[1] = 0;
		
		err = 0;	// error is 32 bits to behave 
					// well with pathologically high error values

		while (xpos < width)
		{
			err += prevLineErr[xpos + 1];
			err <<= 2;		// six bits of precision in error

			c = ((pix[xpos] >> 16) & 255) * 77;
			c += ((pix[xpos] >> 8) & 255) * 150;
			c += ((pix[xpos]) & 255) * 29;
			err += c + 32;
			err >>= 6;

			// Full white reaches 65280 above and 1020 after >>6, so 512 splits near mid gray.
			if (err < 512)	// 8 bits of precision plus error info
			{
				if (!black)
				{
					runbuf[runs++] = (short)xpos;
					black = true;
				}
				if (err < 0) err = 0;
			} else
			{
				if (black)
				{
					runbuf[runs++] = (short)xpos;
					black = false;
				}
				err -= 1020;	// undo bias above in this case
				if (err > 0) err = 0;
			}

			nextLineErr[xpos + 2] = (short)err;

			// spread the error onto the next line and carry the rest to the next pixel
			{
				// With residual e, the next pixel gets 7e and the next row gets 2e, 5e and e at
				// xpos, xpos+1 and xpos+2; the <<2 and >>6 on reading divide by 16.
				derr = err << 1;
				err += derr; nextLineErr[xpos    ] += derr;
				err += derr; nextLineErr[xpos + 1] += err;
				err += derr;
			}
			xpos++;
		}

		if (black)
		{
			if (xpos != width) runbuf[runs++] = (short)xpos;
		}

		runbuf[runs++] = (short)width;
		runbuf[runs++] = (short)width;
	}




	void DitherGrayPixelsToRuns(int width, byte[] pix, short[] runbuf)
	{
		int runs,c;
		short[] prevLineErr,nextLineErr;
		boolean black;
		int err,derr;
		int xpos;

		if (mPrevLineErr1 == null) return;

		xpos = 0;
		black = false;
		runs = 1;
		prevLineErr = mCurrLineErr;
		if (mCurrLineErr == mPrevLineErr1) mCurrLineErr = mPrevLineErr2;
		else mCurrLineErr = mPrevLineErr1;
		nextLineErr = mCurrLineErr;

		nextLineErr[0] = 0;	/* zero error 'buffer' just off of the screen */
		nextLineErr[1] = 0;
		
		err = 0;	// error is 32 bits to behave 
					// well with pathologically high error values

		while (xpos < width)
		{
			// we clip the error value fed back as the previous error
			// to avoid funky artifacts with highly saturated images
			c = prevLineErr[xpos + 1];
			if (c>4599 || c<-4572) c=0;
			
			err += c;
			err <<= 2;		// six bits of precision in error

			c = (int)pix[xpos] & 255;
			
			// if using palette, get reduced grayscale value from palette
			if (lumTbl != null)
			{
				c = lumTbl[c];
			}
			 
			// Shifting by 8 matches the RGB path, whose weights sum to 256.
			c <<= 8;
			err = err + c + 32;
			err >>= 6;

			if (err < 512)	// 8 bits of precision plus error info
			{
				if (!black)
				{
					runbuf[runs++] = (short)xpos;
					black = true;
				}
				if (err < 0) err = 0;
			} else
			{
				if (black)
				{
					runbuf[runs++] = (short)xpos;
					black = false;
				}
				err -= 1020;	// undo bias above in this case
				if (err > 0) err = 0;
			}

			nextLineErr[xpos + 2] = (short)err;

			// spread the error onto the next line and carry the rest to the next pixel
			{
				derr = err << 1;
				err += derr; nextLineErr[xpos    ] += derr;
				err += derr; nextLineErr[xpos + 1] += err;
				err += derr;
			}
			xpos++;
		}

		if (black)
		{
			if (xpos != width) runbuf[runs++] = (short)xpos;
		}

		runbuf[runs++] = (short)width;
		runbuf[runs++] = (short)width;
	}

}
