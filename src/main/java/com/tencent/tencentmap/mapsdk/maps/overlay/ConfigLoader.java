/*
 * Reads the cached configuration entry found under the key from CoordinateConverter, decodes and
 * parses it as JSON, and returns the integer at info.error. On the way, it syncs the raster world
 * base map flag from the detail section into MapPreferences and the shared static in
 * CoordinateConverter. Every failure along the path (store lookup, decoding, parsing, missing
 * info) is printed and turned into a null result rather than thrown.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import com.tencent.tencentmap.file.MapPreferences;
import com.tencent.tencentmap.mapsdk.maps.core.CoordinateConverter;
import com.tencent.tencentmap.cache.EncodedData;
import com.tencent.tencentmap.cache.StoreManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
	
	private String key;
	private Context context;
	
	public ConfigLoader(Context context) {
		this.key = "";
		this.context = context;
		// The empty string set just above stays as the key only until this call returns.
		this.key = CoordinateConverter.getConfigKey();
	}

	// Persists the flag and mirrors it into the shared static only when it changed.
	private void saveRasterBaseMapFlag(boolean flag) {
		MapPreferences preferences = MapPreferences.init(context);
		boolean stored = preferences.isRasterWorldEnabled();
		if (stored != flag) {
			preferences.setRasterWorldEnabled(flag);
			CoordinateConverter.rasterBaseMapWorld = flag;
		}
	}

	/**
	 * Returns null if the store throws, has no entry, the entry has no data, or its bytes cannot
	 * be decoded with their declared encoding or parsed as JSON. For example,
	 * {"detail":{"cfg":{}},"info":{"error":0}} stores false and returns 0.
	 */
	public Integer fetchErrorCode() {
		EncodedData entry;
		try {
			entry = StoreManager.getInstance().get(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (entry == null) {
			return null;
		}
		
		if (entry.data == null) {
			return null;
		}

		String cfgStr = null;
		try {
			cfgStr = new String(entry.data, entry.encoding);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(cfgStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		JSONObject cfgObject = null;
		// A missing detail object counts as the feature being off, so the flag is forced to false.
		try {
			cfgObject = jsonObject.getJSONObject("detail");
		} catch (JSONException e) {
			e.printStackTrace();
			saveRasterBaseMapFlag(false);
		}
		if (cfgObject != null) {
			// If detail exists but has no cfg, the exception below leaves the saved flag
			// unchanged.
			try {
				saveRasterBaseMapFlag(cfgObject.getJSONObject("cfg").optJSONObject("raster_base_map_world") != null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The flag sync above runs before this, so it happens even when info or error is absent
		// and null is returned.
		try {
			JSONObject infoObject = jsonObject.getJSONObject("info");
			return infoObject.getInt("error");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
