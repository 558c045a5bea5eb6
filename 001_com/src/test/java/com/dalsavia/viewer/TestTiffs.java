package com.dalsavia.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/** TIFF files made at test time with the JDK's ImageIO TIFF writer. */
public class TestTiffs
{
/** A white bilevel page with a black box from (x, y) of the given size. */
public static BufferedImage Box(int width, int height, int x, int y, int w, int h)
	{
	BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
	Graphics g = img.getGraphics();
	g.setColor(Color.white);
	g.fillRect(0, 0, width, height);
	g.setColor(Color.black);
	g.fillRect(x, y, w, h);
	g.dispose();
	return img;
	}

/** The pages as one TIFF file, compressed as ImageIO names it (null: its default), at dpi. */
public static byte[] Tiff(String compression, int dpi, BufferedImage... pages) throws Exception
	{
	return Tiff(compression, dpi, null, pages);
	}

/** The same, with one more field (such as T4Options) in each page's directory. */
public static byte[] Tiff(String compression, int dpi, TIFFField extra, BufferedImage... pages) throws Exception
	{
	ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
	writer.setOutput(out);
	ImageWriteParam param = writer.getDefaultWriteParam();
	if (compression != null)
		{
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(compression);
		}
	writer.prepareWriteSequence(null);
	for (BufferedImage page : pages)
		{
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
		BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
		for (int tag : new int[] { BaselineTIFFTagSet.TAG_X_RESOLUTION, BaselineTIFFTagSet.TAG_Y_RESOLUTION })
			dir.addTIFFField(new TIFFField(base.getTag(tag), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { dpi, 1 } }));
		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), 2));
		if (extra != null)
			dir.addTIFFField(extra);
		writer.writeToSequence(new IIOImage(page, null, dir.getAsMetadata()), param);
		}
	writer.endWriteSequence();
	out.close();
	return bytes.toByteArray();
	}

/** The page as a tiled TIFF file of tiles tw x th, compressed as ImageIO names it. */
public static byte[] Tiled(String compression, BufferedImage page, int tw, int th) throws Exception
	{
	ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
	writer.setOutput(out);
	ImageWriteParam param = writer.getDefaultWriteParam();
	param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	param.setCompressionType(compression);
	param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
	param.setTiling(tw, th, 0, 0);
	writer.write(null, new IIOImage(page, null, null), param);
	out.close();
	return bytes.toByteArray();
	}
}
