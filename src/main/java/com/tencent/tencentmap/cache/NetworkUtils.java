/*
 * Maps the device's active connection to a small integer code and from that code to an access
 * point name. getNetworkType looks up the active NetworkInfo through the connectivity service and
 * passes it to classifyNetwork. getNetworkApn then turns the code back into a lowercase name.
 */
package com.tencent.tencentmap.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.map.lib.util.StringUtil;

public class NetworkUtils {


	/**
	 * 网络类型分类
	 * @param networkInfo
	 * @return 0:NET_NULL;
	 * 1:NET_CMWAP;
	 * 2:NET_UNIWAP;
	 * 3:NET_3GWAP;
	 * 4:NET_CTWAP;
	 * 5:NET_WIFI;
	 * 6:NET_OTHER
	 */
	private static int classifyNetwork(final NetworkInfo networkInfo) {
		// A missing or unavailable network yields 0, so a failed lookup in getActiveNetworkInfo
		// also ends here.
		if (networkInfo == null
				|| !networkInfo.isAvailable()) {
			return 0;
		}

		switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI: {
				return 5;
			}
			case ConnectivityManager.TYPE_MOBILE: {
				final String extendedName = networkInfo.getExtraInfo();
				if (StringUtil.isEmpty(extendedName)) {
					return 6;
				} else if (extendedName.equalsIgnoreCase("cmwap")) {
					return 1;
				} else if (extendedName.equalsIgnoreCase("3gwap")) {
					return 3;
				} else if (extendedName.equalsIgnoreCase("uniwap")) {
					return 2;
				} else if (extendedName.equalsIgnoreCase("ctwap")) {
					return 4;
				} else {
					// A mobile extra-info string that matches none of the names above is treated
					// as code 3.
					return 3;
				}
			}
			default:
				return 6;
		}
	}

	public static NetworkInfo getActiveNetworkInfo(final Context context) {
		try {
			final ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return manager.getActiveNetworkInfo();
		} catch (Exception e) {
		}
		return null;
	}
	
	public static int getNetworkType(final Context context)
	{
		return classifyNetwork(getActiveNetworkInfo(context));
	}

	public static String getNetworkApn(Context context){
		int type = getNetworkType(context);
		String apn = "";
		// Codes 0 and 6 have no case, so no network or an unnamed connection gives an empty
		// string.
		switch (type){
			case 1:
				apn = "cmwap";
				break;
			case 2:
				apn = "uniwap";
				break;
			case 3:
				apn = "3gwap";
				break;
			case 4:
				apn = "ctwap";
				break;
			case 5:
				apn = "wifi";
				break;
		}

		return apn;
	}
}
