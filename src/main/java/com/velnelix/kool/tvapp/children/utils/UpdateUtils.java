/*
 * Reads the version code and version name of the package com.velnelix.kool.tvapp.children from the
 * PackageManager, and posts URL-encoded form parameters to a fixed server URL, returning the
 * response body as one string. The last part of the URL is built from the KOOL_CLIENT meta-data
 * entry in the calling app's manifest, so each client value maps to its own JSON file on the
 * server.
 */
package com.velnelix.kool.tvapp.children.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateUtils {

	public static final String SERVER_ADDRESS = "http://www.vendor.example/frelative/androidtv/children/tvapp_updateinfo";
	public static final String SERVER_IP = "http://www.vendor.example/";

	public static String updateSoft_address = "";

	public static int getVerCode(Context context) {
		// Stays -1 when the package is not installed, because the lookup failure is only logged.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.velnelix.kool.tvapp.children", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update msg", e.getMessage());
		}
		return verCode;
	}

	/**
	 * 返回当前程序版本名
	 */
	public static String getVerName(Context context) {
		// Stays empty when the package is not found, so callers get "" instead of null.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.velnelix.kool.tvapp.children", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update msg", e.getMessage());
		}
		return verName;
	}

	public static StringBuilder post_to_server(Context context,
			List<NameValuePair> params) {
		StringBuilder builder;
			DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					// If KOOL_CLIENT is "abc", the request goes to the base address followed by
					// "_abc.json".
					HttpPost httpost = new HttpPost(SERVER_ADDRESS+get_update_channel(context));
					builder = new StringBuilder();
					httpost.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpResponse response = httpClient.execute(httpost);
					if (response.getEntity() != null) {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent()));
						// Lines are appended without separators, so any line breaks in the
						// response body are dropped.
						for (String s = br.readLine(); s != null; s = br
								.readLine()) {
							builder.append(s);
						}
					}
				} catch (Exception e) {
					Log.e("update msg", e.getMessage());
					// Any failure while building, sending or reading the request yields null,
					// while a response with no entity yields an empty builder. The finally block
					// still runs first.
					return null;
				} finally {
				try {
					// Shutting down the connection manager releases this client's connections
					// after both success and failure, since a new client is made on each call.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.e("update msg", e.getMessage());
				}
			}
		return builder;
	}

	
	private static String get_update_channel(Context context){
		ApplicationInfo appInfo = null;
		try {
			 appInfo=context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the meta-data has no KOOL_CLIENT entry, getString returns null and the file name
		// becomes "_null.json".
		String cId = appInfo.metaData.getString("KOOL_CLIENT");		
		return "_" + cId + ".json";
	}
}
