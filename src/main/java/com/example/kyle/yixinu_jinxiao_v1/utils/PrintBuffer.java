/*
 * Accumulates printer output in a growable Vector<Byte> exposed through bytes and getBytes: GB2312
 * text, ESC command sequences and raster image data. Every add method appends at the end, so call
 * order is print order.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.printer.BitmapUtils2;
import com.printer.PrinterConstants.DoubleStrikeMode;
import com.printer.PrinterConstants.Justification;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class PrintBuffer
{
	public Vector<Byte> bytes = null;
	public PrintBuffer()
	{
		// Starts with room for 4096 bytes and grows 1024 at a time.
		bytes = new Vector<Byte>(4096,1024);
	}
	public Vector<Byte> getBytes()
	{
		return bytes;
	}
	public void addBitmap(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		// The image is enlarged 2x before it is converted to dots.
		matrix.postScale(2f,2f);
		Bitmap scaled=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight() , matrix ,true);
		int bsize = 16;
		Bitmap bitmap2 = BitmapUtils2.fitBitmap(scaled, scaled.getWidth(), bsize);
		
		if(bitmap2 != null)
		{
			// printer raster width must be a multiple of 8 dots
			int width = scaled.getWidth() / 8 * 8;
			// Height is scaled by the same ratio used to trim the width. Example: a scaled width
			// of 203 becomes 200.
			int height = bitmap2.getHeight() * width / bitmap2.getWidth();
			
			// Recomputed from scaled, so the first fitBitmap result serves only the null check and
			// the aspect ratio.
			bitmap2 = BitmapUtils2.fitBitmap(scaled, scaled.getWidth(), bsize);
			bitmap2 = BitmapUtils2.toGrayscale(bitmap2);
			bitmap2 = BitmapUtils2.resizeBitmap(bitmap2, width, height);
			bitmap2 = BitmapUtils2.toMonochrome(bitmap2);
			byte[] bits = BitmapUtils2.toRasterBytes(bitmap2,width, 0);
			for(int i=0; i<bits.length; i++)
				bytes.add(bits[i]);
			// Eight line-feed bytes advance the paper past the image.
			for(int i = 0; i < 8; i++)
				bytes.add((byte) 0xa);
		}
	}
	public void addDoubleStrike(DoubleStrikeMode ds)
	{
		// ESC G n; n comes from the enum's value.
		appendBytes(new byte[]{0x1B, 'G', ds.getValue()});	
	}
	public void addJustification(Justification j)
	{
		appendBytes(new byte[]{0x1B, 'a', j.getValue()});
	}
	public void appendText(String text)
	{
		byte[] textAbs = null;
		// Empty text adds nothing; null text throws from equals.
		if(!text.equals(""))
		{
			try
			{
				textAbs = text.getBytes("GB2312");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			for(int i=0; i<textAbs.length; i++)
				bytes.add(textAbs[i]);
		}
	}
	public void appendBytes(byte[] byteArray)
	{
		for(int i=0; i<byteArray.length; i++)
			bytes.add(byteArray[i]);
	}
	public void writeText(String text)
	{
		appendText(text);
	}
}
