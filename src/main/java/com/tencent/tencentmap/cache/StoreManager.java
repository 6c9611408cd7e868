/*
 * Process-wide singleton that forwards cache reads and writes to one ResourceStore, initialised
 * once with the application context.
 */
package com.tencent.tencentmap.cache;

import android.content.Context;

public class StoreManager {
	private static StoreManager instance;
	
	private ResourceStore store = new DefaultResourceStore();
	private boolean initialized = false;
	private StoreManager() {
		
	}
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized StoreManager getInstance(){
		if(instance == null){
			instance = new StoreManager();
		}
		return instance;
	}
	
	public EncodedData get(String id) throws Exception{
		return this.store == null ? null : this.store.get(id);
	}
	public EncodedData get(String id, String cacheText) throws Exception{
		return this.store == null ? null : this.store.get(id, cacheText);
	}
	
	public EncodedData put(String id, String cacheText, byte[] bytes) throws Exception{
		EncodedData encodedData = null;
		if(this.store != null){
			encodedData = this.store.put(id, cacheText, bytes);
		}
		return encodedData;
	}
	
	
	public void init(Context context){
		if(!this.initialized && this.store != null){
			// The application context is passed rather than the caller's, and the flag turns later
			// init calls into no-ops.
			this.store.init(context.getApplicationContext());
			this.initialized = true;
		}
	}
}
