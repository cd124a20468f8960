package com.solvomex;

import com.solvomex.tool.Tool;
import com.solvomex.tool.kuLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Registers with the ad server; its answer line is did|server_url|retry.
 */
public class Register {
	public String R_DID = "";
	public String R_Url = "";
	public int R_Retry = 10;

	/**
	 * Retry is parsed before any field is set. A missing answer, fewer than three fields or a
	 * non-numeric retry therefore leaves all three defaults.
	 */
	public Register(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String line = in.readLine();
			in.close();
			kuLog.d("Register", "answer:" + line);
			Vector<String> vec = Tool.splitString(line.trim(), "|");
			int r = Integer.parseInt(vec.elementAt(2).trim());
			R_DID = vec.elementAt(0);
			R_Url = vec.elementAt(1);
			R_Retry = r;
		} catch (Exception e) {
			kuLog.e("Register", "Register e:" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
