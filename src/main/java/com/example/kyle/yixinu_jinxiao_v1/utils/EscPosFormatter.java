/*
 * Supplies ESC/POS command byte sequences and pads text into fixed-width lines of 32 bytes. Widths
 * are measured in GB2312 bytes, so an ASCII character takes one column and a Chinese character
 * takes two.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import android.annotation.SuppressLint;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class EscPosFormatter {
	private static OutputStream outputStream = null;
	
	
	/**
	 * ESC @ resets the printer; ESC a n sets alignment; ESC E n toggles bold; GS ! n sets size,
	 * with the high nibble for width and the low nibble for height.
	 */
	public static final byte[] INIT = {27,64};
	public static final byte[] ALIGN_LEFT = {0x1B,0X61, 0X00};
	public static final byte[] ALIGN_CENTER = {0x1B,0X61, 0X01};
	public static final byte[] ALIGN_RIGHT = {0x1B,0X61, 0X02};
	
	public static final byte[] BOLD_ON = {0x1B,0X45, 0X01};

	public static final byte[] BOLD_OFF = {0x1B,0X45, 0X00};

    public static final byte[] DOUBLE_WIDTH_HEIGHT_ON = {0x1D,0X21, 0X11};
	
	public static final byte[] DOUBLE_WIDTH_ON = {0x1D,0X21, 0X10};
	
	public static final byte[] DOUBLE_HEIGHT_ON = {0x1D,0X21, 0X01};
	
    public static final byte[] SIZE_NORMAL=new byte[]{0x1D, 0x21,0X00};

    public static final byte[] LINE_SPACING_DEFAULT = {0X1B,0X32};

	@SuppressLint("NewApi")
	private static int byteLength(String s) {
		 // Characters that GB2312 cannot encode become one replacement byte each.
		 return s.getBytes(Charset.forName("GB2312")).length; 
	}

	/**
	 * 两列对齐，左右两端填充空格至32字节
	 * */
    @SuppressLint("NewApi")
	public static String formatLeftRight(String left,String right){
		   StringBuilder sb=new StringBuilder();
		   int leftLength=byteLength(left);
		   int rightLength=byteLength(right);
		   sb.append(left);
		   // Example: "合计" (4 bytes) and "12.50" (5 bytes) give 23 spaces. If the two sides
		   // together exceed 32, the count is negative, no spaces are added and the line overruns.
		   int spaceCount=32-leftLength-rightLength;
		   for(int i = 0; i < spaceCount;i++ ){
			   sb.append(" ");
		   }
		   sb.append(right);
		   return sb.toString();
	}

	/**
	 * 三列对齐
	 * */

	@SuppressLint("NewApi")
	public static String formatThreeColumns(String left,String mid, String right){
		StringBuilder sb = new StringBuilder();
		//左列过长时，另起一行，避免排版错乱
		if (left.length() > 8){
			sb.append(left +"\n");
			left = ".";
		}
		int leftLength=byteLength(left);
		int midLength=byteLength(mid);
		int rightLength=byteLength(right);
		sb.append(left);
		// mid is centred on column 20, with half its width placed left of it. Example: left "abc"
		// (3) and mid "10" (2) give 20 - 3 - 1 = 16 spaces.
		int spaceCount = 20 - leftLength - midLength/2;
		for (int i = 0; i < spaceCount;i++ ){
			sb.append(" ");
		}
		sb.append(mid);
		// The right side pads with mid's other half, so an odd-width mid ends where an even one does.
		spaceCount = 12 - (midLength - midLength/2) - rightLength;
		for (int i = 0; i < spaceCount;i++ ){
			sb.append(" ");
		}
		// Removes one of the padding spaces just before right is added; with no padding, mid stays whole.
		if (spaceCount > 0) sb.delete(sb.length() - 1,sb.length());
		sb.append(right);
		return sb.toString();
	}
}
