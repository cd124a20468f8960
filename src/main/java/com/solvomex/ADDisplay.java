package com.solvomex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvomex.tool.kuLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ADDisplay extends Activity{
	RelativeLayout layout;
	WebView web;
	ImageView close;
	ProgressDialog progress; 
	 final String URL_BUNDLE_KEY = "";
	 private CMD cmd;
	 String path;
	public void onCreate(Bundle savedInstanceState) {
		this .requestWindowFeature(Window.FEATURE_NO_TITLE);
		this .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);       

        
        close = new ImageButton(this);
		close.setBackgroundDrawable(null);
		close.setPadding(2, 10, 0, 0);
		
        
       
        
		// the icon comes from the network, which Android refuses on the main thread
		new Thread() {
			public void run() {
				final Bitmap imgbitmap = getkuicon();
				runOnUiThread(new Runnable() {
					public void run() {
						if(imgbitmap!=null){
							kuLog.d("ADDisplay", "setImageBitmap :"+imgbitmap.getHeight());			
							close.setImageBitmap(imgbitmap);
						}
					}
				});
			}
		}.start();
		
		
		
		close.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                ADDisplay.this.finish();
            }
        });     
		
		
        cmd = new CMD(this);
        progress = new ProgressDialog(this);
        progress.setProgress(100);
        progress.setMessage("Loading...");
        
        layout = new RelativeLayout(this);
        layout.setLayoutParams(
        		new AbsoluteLayout.LayoutParams(
        				AbsoluteLayout.LayoutParams.FILL_PARENT, 
        				AbsoluteLayout.LayoutParams.FILL_PARENT, 
        				0, //x
        				0));   //y
       
        
        
       
        setContentView(layout);
        web = new WebView(this);
        
       
        layout.addView(web);
        layout.addView(close);
        
        path = getIntent().getStringExtra("path");
        
		WebSettings setting = web.getSettings();		
		//enable Javascript
		setting.setJavaScriptEnabled(true);
		setting.setPluginsEnabled(true);       
		setting.setSupportZoom(true);    
		setting.setBuiltInZoomControls(true);
		setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		
        
		
		web.setWebViewClient(new MyWebURLClient());
		
		
		web.loadUrl(path);
    	
	}  
	
	
	
	private Bitmap getkuicon(){
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bm = null;
		Bitmap scaledBMP = null;
		try {
			String icoURI = "http://adserver.example/kuAD_V2/ios/Data/xx.png";
			URL imgURL = new URL(icoURI);

			URLConnection conn = imgURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);

			// 将图片流转换成Bitmap
			bm = BitmapFactory.decodeStream(bis);
			
			kuLog.i("ADDisplay", "bitmap w="+bm.getWidth()+"h="+bm.getHeight());
			
			// 放大 1.5 倍
			Matrix mtx = new Matrix();    
			mtx.postScale(1.5f, 1.5f);
			scaledBMP = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(),
					bm.getHeight(), mtx, true);
			
			kuLog.i("ADDisplay", "scaledBMP w="+scaledBMP.getWidth()+"h="+scaledBMP.getHeight());
			

		} catch (Exception e) {
			kuLog.i("ADDisplay", "getkuicon"+e);
			// fall back to the unscaled icon, if any
			scaledBMP = bm;
		} finally {
			try {
				bis.close();
				is.close();
			} catch (Exception ex) {
			}
		}
		return scaledBMP;
	}


	  
	    private class MyWebURLClient extends WebViewClient{       
	     public boolean shouldOverrideUrlLoading(WebView view, String url){ 
	    	 kuLog.i("web", "shouldOverrideUrlLoading:"+url);
	    	 if(url.startsWith("cmd://")){
	    		 //do cmd
	    		 cmd.cmd(url);	
	    		 return true;	    		
	    	}else{
	    		 return false;
	    		  
	    	 }
	    	 
	     }
	     public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
	     	super.onPageStarted(view, url, favicon);
	     	try{
		     		if(!progress.isShowing()){
		     			kuLog.i("ADDisplay", "show");
		     			progress = new ProgressDialog(ADDisplay.this);
		     	        progress.setProgress(100);
		     	        progress.setMessage("Loading...");
		     	        
			     		progress.show();
		     		}
		     		if(url.startsWith("cmd://")){
		   	    		 view.stopLoading();
		   	    	}
	     	}catch(Exception e){
	     		kuLog.i("ADDisplay", "e"+e);	     		
	     	}
	     }
	     
	    public void onPageFinished(WebView view, java.lang.String url){
	     	super.onPageFinished(view, url); 
	     	try{
		     	  if(progress != null && progress.isShowing()){
		     		 kuLog.i("ADDisplay", "dismiss");
		     		 progress.dismiss();
		     	  }	    	
	     	}catch(Exception e){
	     		kuLog.i("ADDisplay", "e"+e);	     		
	     	}
	    }
	    }
	
	    
	    public boolean onKeyDown(int keyCode, KeyEvent event){       
	     if( (keyCode == KeyEvent.KEYCODE_BACK)){          
	      try{
	       if(web.canGoBack()){
	        web.goBack();
	       }else{
	        finish();
	       }
	       return true;
	      }catch (Exception ex) {    
	      }
	     }
	     return super.onKeyDown(keyCode, event);
	    }    
	

	
	    protected void onStart() {    
	    	super.onStart();      

	    	
	    } 
}
