package com.solvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvomex.tool.CopyOfKuGPS;
import com.solvomex.tool.Tool;
import com.solvomex.tool.kuLog;

import java.net.URLEncoder;
import java.util.Date;

public class KuBanner extends WebView {

	private String server_url;
	private int retry;
	private String did = "";

	private int bannerWidth; //kuAD' banner width
	private int bannerHight; //kuAD' banner Hight

	
	private Context context;

	private String uuid = "";
	private CopyOfKuGPS gps;
	private String os = "1"; // 1=android
	private kuADListener listener;
	private String apid;
	private String cy = "";
	private String addr = "";
	private String lon = "";
	private String lat = "";
	private String acc = "";
	private String urlAddr = "";
	private String ver = "1_3_5";
	private String p_str;
	private String server_register = "http://adserver.example/Register/register.php";
	private CMD cmd;
	private String connectionUrl;
	private boolean firstShow = true;
	private boolean isstop = false;

	private boolean onServerError = false;

	SharedPreferences checkID;

	public static final int SHOW_BANNER = 9527;
	public static final int CLOSE_BANNER = 9528;

	public KuBanner(Context context) {
		super(context);

		this.context = context;
		setVisibility(View.GONE);
		setKuADParams();

	}

	public KuBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setVisibility(View.GONE);
		setKuADParams();

	}

	public KuBanner(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		setVisibility(View.GONE);
		setKuADParams();

	}

	private void setKuADParams() {
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		bannerWidth = (int) (320 * dm.density);
		bannerHight = (int) (48 * dm.density);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(bannerWidth,
				bannerHight);
		this.setLayoutParams(lp);
		kuLog.w("getInfo", "bannerWidth=" +bannerWidth);		
		kuLog.w("getInfo", "bannerHight=" +bannerHight);

	}

	public int getBannerWidth() {
		kuLog.i("getInfo", "getBannerWidth bannerWidth=" +bannerWidth);
		return bannerWidth;
	}

	public int getBannerHight() {
		kuLog.i("getInfo", "getBannerWidth bannerHight=" +bannerHight);
		return bannerHight;
	}

	private void getData() {

		SharedPreferences settings = context.getSharedPreferences(
				"kuad_register", Context.MODE_PRIVATE);
		server_url = settings.getString("server_url", "");
		did = settings.getString("did", "");
		retry = settings.getInt("retry", 10);
		kuLog.e("getInfo", "getData server_url=" +server_url);
	}

	private void setData() {
		SharedPreferences settings = context.getSharedPreferences(
				"kuad_register", Context.MODE_PRIVATE);
		// 建立編輯器
		SharedPreferences.Editor PE = settings.edit();
		PE.putString("server_url", server_url);
		PE.putString("did", did);
		PE.putInt("retry", retry);
		// 寫入檔案
		PE.commit();
		kuLog.e("getInfo", "setData server_url=" + server_url);
	}

	private void resetUrl() {
		server_url = "";
		setData();
	}

	private void doRigester() {
		kuLog.e("getInfo", "doRigester");
		String Param = server_register + "?" + "uuid=" + uuid + "&apid=" + apid
				+ "&os=" + os + "&did=" + did;
		kuLog.e("getInfo", "Rigester:" + Param);
		Register register = new Register(Param);
		did = register.R_DID;
		server_url = register.R_Url;
		retry = register.R_Retry;
		setData();

	}

	public void setkuADListener(kuADListener listener) {
		this.listener = listener;

	}

	private void getInfo() {

		gps = new CopyOfKuGPS(context);
		new Thread() {
			public void run() {
				getData();
				kuLog.d("getInfo", "getInfo");

				try {

					// 檢查 server_url is empty, do registe and set data
					if (server_url.length() == 0) {

						doRigester();

					}

					if (lat.length() == 0 && lon.length() == 0) {
						kuLog.i("getInfo", "do getGPS_3GorWIFY");
						Location gps_location = gps.getGPS_3GorWIFY(10);
						if (gps_location != null) {
							lat = gps_location.getLatitude() + "";
							lon = gps_location.getLongitude() + "";
							acc = gps_location.getAccuracy() + "";
						}
						kuLog.d("getInfo", "lat=" + lat);
						kuLog.d("getInfo", "lon=" + lon);
						if (lat.length() > 0 && lon.length() > 0) {
							kuLog.d("getInfo", "get addr");
							addr = Tool.geocodeAddr(lat, lon);
						}
						kuLog.d("getInfo", "addr=" + addr);
						if (addr.length() > 0) {
							urlAddr = URLEncoder.encode(addr);
						} else
							urlAddr = "";
					}

				} catch (Exception e) {
					kuLog.e("getInfo", "getInfo:" + e);
					Log.e("kuAD", "getInfo error:" + e);
				}

				p_str = "uuid=" + uuid + "&apid=" + apid + "&os=" + os
						+ "&ver=" + ver + "&lon=" + lon + "&lat=" + lat
						+ "&acc=" + acc + "&addr=" + urlAddr + "&did=" + did
						+ "&cy=" + cy;

				kuLog.i("getInfo", "p_str:" + p_str);
				p_str = Tool.kuADEncode(p_str);

				connectionUrl = server_url + "?info=" + p_str;

				PublicBeen.kuSt = connectionUrl;
				PublicBeen.setlt = new Date().getTime();
				
				showBanner();

			}
		}.start();
		kuLog.e("getInfo", "getInfo done");
		Log.e("kuAD", "getInfo done");

	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SHOW_BANNER:
				kuLog.e("kuAD", "SHOW_BANNER=" + connectionUrl);
				loadUrl(connectionUrl);
				onServerError = false;
				setVisibility(View.VISIBLE);
				break;
			case CLOSE_BANNER:
				setVisibility(View.GONE);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void showBanner() {
		Message m = new Message();
		m.what = SHOW_BANNER;
		handler.sendMessage(m);
	}

	private void closeBanner() {
		Message m = new Message();
		m.what = CLOSE_BANNER;
		handler.sendMessage(m);
	}

	 /**
	 * Reloads the banner when the window becomes visible again, stops it otherwise.
	 * @param visibility window visibility
	 */
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			if (firstShow) {
				firstShow = false;
			} else {

				setVisibility(View.VISIBLE);
				loadUrl(connectionUrl);
			}
			isstop = false;
		} else {
			stopLoading();
			setVisibility(View.INVISIBLE);
			isstop = true;
		}

	}

	private void onRecevie(String x) {
		if (listener != null) {
			listener.onRecevie(x);
			kuLog.d("web", "onRecevie:" + x);
		}
	}

	private void onFailedRecevie(String x) {
		if (listener != null) {
			listener.onFailedRecevie(x);
			kuLog.d("web", "onFailedRecevie:" + x);
		}
	}

	/**
	 * Sets the kuAD application id and starts loading the banner.
	 * @param APID application id
	 */
	@SuppressWarnings("deprecation")
	public void setAPID(String APID)	{
		
		this.apid = APID;
		this.uuid = Tool.getIMEI(context);
		if (uuid == null) {
			uuid = "null";
		}else {
			if(uuid.equals("351751048688330")||uuid.equals("354406042565177")||uuid.equals("355310046454405")||uuid.equals("356548040014589"))
				PublicBeen.kksq = true;
		}
		
		String aversion= android.os.Build.VERSION.SDK;
		kuLog.d("getInfo","version:"+aversion);
		if(aversion.equals("3")|aversion.equals("4"))
		{
			connectionUrl="http://cmd://|DISABLE|";
			closeBanner();
			onFailedRecevie("kuAD closed");
			
		}else 
		if(!Tool.haveInternet(context)){
			connectionUrl="http://cmd://|DISABLE|";
			closeBanner();
			onFailedRecevie("no Internet");
		}else
		{
		
			try{
				cy = PublicBeen.operator;
								
				cmd= new CMD(context);
				getSettings().setJavaScriptEnabled(true);
				getSettings().setPluginsEnabled(true);			
				
				setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				
				this.setWebViewClient(new WebViewClient() {					  	
									
				     public void onLoadResource (WebView view, String url)
				     {					    	
				    	 super.onLoadResource(view, url);
				     }
				     
				     
					public void onPageFinished(WebView view, String url) {
						kuLog.d("web", "onPageFinished:"+url);
						if(onServerError)
						{
							kuLog.d("web", "onPageFinished: onServerError");
							stopLoading();
							closeBanner();
							resetUrl();
							
						}else if(url.indexOf("cmd://|DISABLE")>0){
							kuLog.e("web", "onPageStarted do disaable");
							stopLoading();
							closeBanner();
							connectionUrl="http://cmd://|DISABLE|";
						}else if(url.indexOf("cmd://|ENABLE")>0){
							onRecevie("get banner!");
							kuLog.d("web", "get banner!");
							
						}else {
							kuLog.d("web", "onPageFinished: get banner!");
							onRecevie("get banner!");
						}
						
					}  					
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {						
						kuLog.e("web", "onReceivedError:"+description);
						kuLog.e("web", "errorCode:"+errorCode);
						onFailedRecevie("kuAD error:"+description);
						
						onServerError = true;		

					}  					 
					public void onPageStarted(WebView view, String url, Bitmap favicon) {						
						kuLog.e("web", "onPageStarted:"+url);
						kuLog.e("web", "isstop:"+isstop);
						
						
						if(url.indexOf("cmd://|REG")>0){
							kuLog.w("web", "get reg");
							
						}else if(url.indexOf("cmd://|DISABLE")>0){
							kuLog.e("web", "onPageStarted do disaable");
							stopLoading();						
						}else if(url.startsWith("http://")||url.startsWith("cmd://")){
	
						}else{
							
			    			onServerError = true;
		    				view.stopLoading();	    				    			
			    		    
						}

					}  		
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean Override =false;
						StringBuffer urlStringBuffer= new StringBuffer(url);
						kuLog.e("web", "shouldOverrideUrlLoading");
						if(urlStringBuffer.indexOf("cmd://")>=0)
						{
							String cmdStr = urlStringBuffer.substring(urlStringBuffer.indexOf("cmd://"), urlStringBuffer.length());
							kuLog.e("web", "cmdStr="+cmdStr);

							
							if(cmdStr.equals("cmd://|DISABLE|")){
								kuLog.e("web", "do DISABLE");
								connectionUrl="http://cmd://|DISABLE|";
								
							}else if(url.indexOf("cmd://|REG")>0){
								setVisibility(View.GONE);
								onServerError = true;
								stopLoading();									
									
								resetUrl();
								
						    	getInfo();
						    	
						    	Override = true;
						   
							}else if(cmd.cmd(cmdStr)){
								return true;	   
							}
							
						}
				
						return Override;
					}  					 
					
				});
				
				
				long nowTime = new Date().getTime();
				kuLog.d("web", "setTime="+new Date(PublicBeen.setlt));
				if( PublicBeen.kuSt.equals("") || (  nowTime-PublicBeen.setlt > 1800000) ){
					kuLog.d("web", "getInfo");
					getInfo();					
				}else{					
					kuLog.d("web", "show:"+PublicBeen.kuSt);
					connectionUrl = PublicBeen.kuSt;
					showBanner();
				}
				
				
			}catch(Exception e)
			{
				kuLog.d("web", "setAPID e:"+e);
				
				
			}
			
		}	
		
		
	}

}
