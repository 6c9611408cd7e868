/*
 * Pairs raw bytes with a charset name; toString decodes them, or returns empty on failure.
 */
package com.tencent.tencentmap.cache;

public class EncodedData {
	public String encoding = "GBK";
	public byte[] data;
	@Override
	public String toString() {
		String string = "";
		try {
			string = new String(this.data, this.encoding);
		} 
		catch (Exception e) {
		}
		return string;
	}
}
