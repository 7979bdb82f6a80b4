package com.velnelix.kool.tvapp.children.utils;

import org.json.JSONObject;

public class LocationUtils {
	public static final String LOCATION_ADDRESS = "http://ip.location.example/service/getIpInfo.php?ip=myip";

	private static final String UNKNOWN = "unknown,unknown,unknown,unknown,unknown";

	/**
	 * Asks the location service where this device is, as "country,area,city,ip,isp"; each field
	 * is "unknown" when the service gives no answer.
	 */
	public static String postToServer() {
		try {
			JSONObject data = new JSONObject(HttpClientUtil.getHttpContent(LOCATION_ADDRESS, 5000))
					.getJSONObject("data");
			return data.getString("country") + "," + data.getString("area") + ","
					+ data.getString("city") + "," + data.getString("ip") + ","
					+ data.getString("isp");
		} catch (Exception e) {
			return UNKNOWN;
		}
	}
}
