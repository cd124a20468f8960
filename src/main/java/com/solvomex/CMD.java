package com.solvomex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solvomex.tool.Tool;
import com.solvomex.tool.kuLog;

import java.net.URLDecoder;
import java.util.Vector;

public class CMD {
	Context context;
	
	public void alert(String subject,String msg){ 
		AlertDialog.Builder ad=new AlertDialog.Builder(context); 
		ad.setTitle(subject); 
		ad.setMessage(msg); 
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener(){ 
		public void onClick(DialogInterface dialog, int i) { 
		dialog.dismiss(); 
		} 
		}); 
		ad.show(); 
	} 
	public CMD(Context context){
		this.context = context;
		
	}
	public boolean cmd(String cmd){	
		Vector<String>vec =  Tool.splitString(cmd, "|");
    	String kucmd = vec.elementAt(1);
    	String path = "";
    	if(vec.size()>2)
    	path = vec.elementAt(2);
    	try{
    		if(kucmd.endsWith("SHOW_KUAD")){
        		Intent intent = new Intent(context,ADDisplay.class);
				intent.putExtra("path", path); 
				context.startActivity(intent);
				
				return true;
			}else if(kucmd.endsWith("LINK")){
				Uri uri = Uri.parse(path);
				
				kuLog.d("web", "uri="+uri);
	    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		kuLog.d("web", "intent="+intent);
	    		context.startActivity(intent);
	    		
	    		return true;
			}else if(kucmd.endsWith("VIDEO")){
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(path);
				i.setDataAndType(uri, "video/*");
				context.startActivity(i);
				
				return true;
				
	    	}else if(kucmd.endsWith("EMAIL")){
	    		
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				String[] tos = {path};
				i.putExtra(Intent.EXTRA_EMAIL, tos);
				
				if(vec.size()>3){
					if(vec.elementAt(3).length()>0){
						String subject = URLDecoder.decode(vec.elementAt(3));						
						i.putExtra(Intent.EXTRA_SUBJECT, subject); 
						
						kuLog.d("web", "EXTRA_SUBJECT="+subject);
					}
				}
				
				if(vec.size()>4){
					if(vec.elementAt(4).length()>0){
						String text = URLDecoder.decode(vec.elementAt(4));						
						i.putExtra(Intent.EXTRA_TEXT, text);
						kuLog.d("web", "EXTRA_TEXT="+text);
					}
				}
				i.setType("message/rfc822") ;
				context.startActivity(Intent.createChooser(i,"mail程式")); 
				return true;
				
	    		
	    	}else if (kucmd.endsWith("TEL")) {

				
				Uri uri = Uri.parse("tel:"+path);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				context.startActivity(intent);
				return true;

			}else if(kucmd.endsWith("ALERT")){
				String t =URLDecoder.decode(vec.elementAt(2));
				String msg =URLDecoder.decode(vec.elementAt(3));
				alert(t,msg);
				return true;	
				
			}else if(kucmd.endsWith("SMS")){ 
				
				String sendto = vec.elementAt(2);				
				Uri uri = Uri.parse("smsto:"+sendto);				
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				if(vec.size()>3){
					String t =URLDecoder.decode(vec.elementAt(3));
					intent.putExtra("sms_body", t);					
				}
				context.startActivity(intent);
				return true;
	    	}else {
    			
    			
    			return false;
    		}
    	}catch(Exception e){
    		kuLog.e("web", "cmd e:"+e);
    		
    	}
    	
    	return false;
    }

}
