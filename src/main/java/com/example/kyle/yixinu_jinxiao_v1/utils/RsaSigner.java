package com.example.kyle.yixinu_jinxiao_v1.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	//签名使用的私钥
	public String privateKeyBase64 = "YOUR_PRIVATE_KEY_BASE64";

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
		// Any failure returns null, including undecodable base64 or a missing "BC" provider.
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( Base64Codec.decode( privateKey )); 
			
			KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");  
			PrivateKey myprikey = keyf.generatePrivate(priPKCS8);  
			
			// A SHA1withRSA signature over the UTF-8 bytes; the verifier must use the same
			// algorithm and charset.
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
