/*
 * Contract for a byte cache keyed by id, with optional cache text and a Context-based init.
 */
package com.tencent.tencentmap.cache;

import android.content.Context;

public interface ResourceStore {
	
	void init(Context context);
	
	EncodedData get(String id) throws Exception;
	
	EncodedData get(String id, String cacheText) throws Exception;
	
	EncodedData put(String id, String cacheText, byte[] bytes) throws Exception;

}
