package com.solvomex.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.solvomex.PublicBeen;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class Tool {

	/**
	 * Splits s at each literal delim; empty pieces are kept, so "a||b" gives a, "" and b.
	 */
	public static Vector<String> splitString(String s, String delim) {
		// delim must be non-empty: an empty one matches at start every time and the loop never
		// advances.
		Vector<String> vec = new Vector<String>();
		int start = 0;
		int index;
		while ((index = s.indexOf(delim, start)) >= 0) {
			vec.addElement(s.substring(start, index));
			start = index + delim.length();
		}
		// The last piece is added even when empty, so "a|" gives a and "".
		vec.addElement(s.substring(start));
		return vec;
	}

	/**
	 * The banner's info parameter: URL-safe Base64 of the UTF-8 bytes, on one line.
	 */
	public static String kuADEncode(String s) {
		// URL_SAFE writes - and _ for + and /, and padding is kept. NO_WRAP adds no line breaks,
		// so the result can stand as one query value.
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.URL_SAFE
					| Base64.NO_WRAP);
		} catch (Exception e) {
			kuLog.e("Tool", "kuADEncode e:" + e);
		}
		return "";
	}

	/**
	 * The address of a point from the reverse-geocoding service, "" when there is none.
	 */
	public static String geocodeAddr(String lat, String lon) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ lat + "," + lon);
			conn = (HttpURLConnection) url.openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at end of stream, and with a 1024-byte buffer it never returns 0.
			while ((n = in.read(buf)) > 0) {
				bao.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(bao.toString("UTF-8"));
			// Only the first result is used; an empty results array throws and yields "".
			return json.getJSONArray("results").getJSONObject(0)
					.getString("formatted_address");
		} catch (Exception e) {
			kuLog.e("Tool", "geocodeAddr e:" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}

	/**
	 * The device id, or null without one or without READ_PHONE_STATE; keeps the network
	 * operator (MCC+MNC) in PublicBeen.operator.
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The operator is set before getDeviceId, so it is kept even when the id is refused.
			PublicBeen.operator = tm.getNetworkOperator();
			return tm.getDeviceId();
		} catch (SecurityException e) {
			kuLog.e("Tool", "getIMEI e:" + e);
		}
		return null;
	}

	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
