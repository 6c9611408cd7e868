/*
 * Signs UTF-8 text with SHA1withRSA using a PKCS#8 private key given as Base64. The signature is
 * returned as Base64 through Base64Codec, or null on any failure. signData works from its
 * privateKey argument, not from the fields.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	//签名使用的私钥
	public String privateKeyBase64 = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgWIDuTTWGkcscI2dVHI1wVwypHtQRJFrjXIm/P1GF292yMjd1hRUh8Ocz706gNjcuRxxhCJMn450WxFAx0p9EEcJk4wZv5/vQJNWZWdMAmWFW4hCpVU0v5p9Mq7qkyE27hq+dkGg/+3G7tH6oLyeEzdDhvg5JBzk7t9uR5qx88RZzf817MhGeCFJRVLvOS5EGKgGfcM1z9ZO3OeTCO+TB5Z4PTBuwcLApNvz1NrbS7+2cPYwFpQJl9j3O/7nOaj/hVwnOdFnGInRmzphhWDU+DKFdrfFzMN3ucfGF3LS6fAniZ4Xn6vKCLiE2534TNoJgQnTfz+fe5AdcSsNItScGqtS6NeXuOKGwIQ/qmj6RUXTNpC2f5ATtJQFU1uSQ71QUYXbw0s1lQEIz/PggF2ds4Z+rqZmgeCs9sG1IOqPjxK4DtagsP6IB99kc5cuz3irkOFOBIUl+j2tLcCBcAd1YdLVpD1t9K1TiSdnC4rW2fvSeANsE9rcFT5U9V5aBpmT/ivR2IFM5nov02EYhrVh3Jle57fHhN6amp23qrKOU7KF6uj1VO3ilwMlTsjjRycijaUVVmFo+HKwf9TAij5QdkyKA8+fnd6wYa50wQz9TOACIb/uOyGDfJtUGpP9MvX23U4uJd2gsM7QmEVSYdrSrbLkV4NhJPsckpz1wnEkiK5Oe7mLX0h8hn7Ume/fbimTk/VoUtIp+wtCsStnVZEbR3w2YE3RtoV9tScfiwHs48lPVHh1RoNnv4YAk5VJRBNl9+3rIiTd1obU1szpaXF0N4+TPFGVJT8NQyx";

	//验签使用的公钥
	public String publicKeyBase64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBMjXjI02li6C3CegHG/KmckyH\n"
			+"sIZ0uSMDvWligD+x1ucB7y5mvpmSbMPo2iWybzYDB/3lyCOW1XX5cm8A83Y4cJX/\n"
			+"eezRNAs1LJUJDsHulccx8V4Vh/KMt6oGTZnbZSq1n4YFzdtLIWaGHMIQiN0zZEPn\n"
			+"3PgfwJgagPOI5gWk/wIDAQAB\n";

	/**
	 * 签名
	 * @param data 要签名的数据,使用UTF-8编码
	 * @param privateKey 签名使用的私钥
	 * @return 返回签名的base64字符串
	 */
	public String signData(String data, String privateKey) {
		try {
			// Base64Codec.decode skips whitespace, so line-broken keys decode. For malformed input
			// it returns null, which makes PKCS8EncodedKeySpec throw; the catch below turns that
			// into null.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( Base64Codec.decode( privateKey )); 
			
			// The "BC" provider is requested by name; if it is not installed, the
			// NoSuchProviderException also leads to null.
			KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");  
			PrivateKey myprikey = keyf.generatePrivate(priPKCS8);  
			
			Signature signet = Signature.getInstance("SHA1withRSA");     
	 		signet.initSign(myprikey);
	        signet.update(data.getBytes("UTF-8"));     
	     
	        byte[] signed = signet.sign(); 
	        return Base64Codec.encode(signed);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
    }
}
