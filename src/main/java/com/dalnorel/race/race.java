/*
 * A Cocos2d-x activity that loads the native "game" library and bridges it to Android services. It
 * keeps a static reference to itself so native code can reach it through getInstance. Player data
 * uploads are blocking HTTP POSTs that run on a background thread, and any message returned by the
 * server is posted back to the UI thread as a Toast. Sharing and payment dialogs are posted to the
 * main looper. rewardScore reads the id, rewardScore and dynamicKey fields to build a signed
 * request, so those fields must be set before it runs.
 */
package com.dalnorel.race;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.miritro.iap.util.WebDialog;
import com.dalnorel.updateApk.MD5;
import com.dalnorel.updateApk.UIThread;
import com.dalnorel.updateApk.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class race extends Cocos2dxActivity {
    static {
        // Runs once when the class is initialised, before any instance exists, so the native
        // symbols are available by the time onCreate runs.
        System.loadLibrary("game");
    }

    private int mTotal;
    private int mCoin;
    private String mGuid;
    private Cocos2dxGLSurfaceView mGLView;
    private String id; //购买者id
    private String rewardScore;
    private String dynamicKey;
    private ProgressDialog progressDialog;
    private HandlerThread mSDKSetupThread;
    /**
     * Holds the most recently created activity; it stays null until the first onCreate and is
     * never cleared afterwards.
     */
    private static race instance=null;
    private int gameType = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after the base onCreate, so a later activity instance replaces the reference
        // held by an earlier one.
        instance=this;
        
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
 
    public void PostUserInfo(final String guid, final int coin,final int total_buy) { 
		// Wraps the upload in a Runnable and submits it to WorkerThread instead of running the
		// blocking POST on the calling thread.
		WorkerThread.submitAsync(new Runnable() {
			
			@Override
			public void run() {
				race.this.postUserInfoThread(guid,coin,total_buy);
			}
		});
    }
    /**
     * Declared as Object, so callers must cast the result; it returns null if called before
     * onCreate.
     */
    public  static Object getInstance() { 
		
		return instance;
	}
    
    /**
     * 分享截图和下载地址
     */
    public void sharePicture() { 
    	//运行于UI线程
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Built inside the posted Runnable because startActivity and the chooser must be
				// launched from the main thread.
				Intent i=new Intent(Intent.ACTION_SEND);
	    	    i.setType("image/png");
	    	    i.putExtra(Intent.EXTRA_SUBJECT, "Share");
	    	    // Points at a fixed PNG inside the app's data directory, so the screenshot must
	    	    // already be written there when this runs.
	    	    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/data/data/com.dalnorel.race/shot.png")));
	    	    i.putExtra(Intent.EXTRA_TEXT,":http://game.example/rae.apk");
	    	    // NEW_TASK lets the chooser start even when the call did not come from an activity
	    	    // task.
	    	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       		startActivity(Intent.createChooser(i,getTitle()));	
			}
    	}); 
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * 弹出网页支付
     * @param id
     * @param money
     * @param type
     */
    public void buyCoin(final String id, final int money,final int type) {
    	//运行于UI线程
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The type argument only chooses the payid query value: 1 gives payid=2 and 2
				// gives payid=3. Any other value opens no dialog. For example, id "42", money 6
				// and type 1 produce a URL ending in payid=2&privateField=wap&id=42&money=6&iemi=
				// followed by get_model().
				if (type == 1) {
					new WebDialog(race.this,  "http://pay.example/pay.php?m=Index&a=makeCase&gameid=1&sectionid=1&payid=2&privateField=wap&id="+ id + "&money=" + money + "&iemi=" + get_model(), null).showDialog();
				}
				
				if (type == 2) {
					new WebDialog(race.this,  "http://pay.example/pay.php?m=Index&a=makeCase&gameid=1&sectionid=1&payid=3&privateField=wap&id="+ id + "&money=" + money + "&iemi=" + get_model(), null).showDialog();
				}
			}
		});
		
    }
    
    
  /**
 * 获得设备硬件标识
 *
 * @return 硬件标识
 */
public String get_model() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Joins the model name and the telephony device id with no separator between them. If
      // getDeviceId returns null, string concatenation appends the literal text "null".
      return Build.MODEL + tm.getDeviceId();
}
   
    public String getUTF8XMLString(String xml) {  
		// A StringBuffer Object  
		StringBuffer sb = new StringBuffer();  
		sb.append(xml);  
		String xmString = "";  
		String xmlUTF8="";  
		try {  
			// Converts the string to UTF-8 bytes and decodes them back with the platform default
			// charset. It then URL-encodes the result, so for example "a b" becomes "a+b".
			xmString = new String(sb.toString().getBytes("UTF-8"));  
			xmlUTF8 = URLEncoder.encode(xmString, "UTF-8");  
		} catch (UnsupportedEncodingException e) {  
			e.printStackTrace();  
		}  
		// If the charset is rejected, this returns the empty string and the exception is only
		// printed.
		return xmlUTF8;  
    }
    
    public void postUserInfoCreateThread(final String guid, final int coin,final int total_buy) {

    	// Each call creates a new thread at audio priority and overwrites the field that held the
    	// previous thread.
    	mSDKSetupThread = new HandlerThread("init[sdk]",
    			Process.THREAD_PRIORITY_AUDIO);
    	mSDKSetupThread.start();

    	new Handler(mSDKSetupThread.getLooper())
    	.post(new Runnable() {
    		@Override
    		public void run() {
    			race.this.postUserInfoThread(guid,coin,total_buy);
    			// Quits the looper after the single posted task, so the HandlerThread ends once
    			// the upload finishes.
    			Looper.myLooper().quit();
    		}
    	});

    }
    /**
 	* 上报用户信息，服务器返回的消息以Toast显示
	*/
    @SuppressWarnings("static-access")
	public void postUserInfoThread(String guid, int coin,int total_buy) {
        
    		// The device id comes from TelephonyManager, which requires phone-state permission.
    		// Everything below blocks on the network, so callers must invoke this off the main
    		// thread.
    		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();         
    		String uriAPI="http://game.example/race.php";
    		    		
	        //请求地址
	        HttpPost httpRequest = new HttpPost(uriAPI);
	        
	        //创建一个List集合，保存请求参数
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("GUID", guid));
	        params.add(new BasicNameValuePair("MODEL", Build.MODEL));
	        params.add(new BasicNameValuePair("IMEI", imei));
	        params.add(new BasicNameValuePair("COIN", String.valueOf(coin)));
	        params.add(new BasicNameValuePair("TOTAL", String.valueOf(total_buy)));
	        // VERSION can be null when getVersionName fails.
	        params.add(new BasicNameValuePair("VERSION", getVersionName()));

	        
	        try {
	             //设置请求参数
	             httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
	             //取得默认的HttpClient
	             HttpClient httpClient = new DefaultHttpClient();
	             //取得HttpResponse
	             HttpResponse httpResponse = httpClient.execute(httpRequest);
	             //HttpStatus.SC_OK表示连接成功
	             if(httpResponse.getStatusLine().getStatusCode()  == HttpStatus.SC_OK){
	                  //取得返回的字符串
	                  final String strResult = EntityUtils.toString(httpResponse.getEntity());
	                  // A body of two characters or fewer is ignored. For example, "ok" shows
	                  // nothing, while "Hi!" is logged and shown as a Toast.
	                  if (strResult.length() > 2) {
	                	  //运行于UI线程
		                   	UIThread.postAsync(new Runnable() {
	                		// Runs through UIThread because a Toast has to be created on a thread
	                		// that has a Looper.
	                		public void run() {
	       	              	  Log.i("race", strResult);
	       	              	  Toast.makeText(race.this, strResult, Toast.LENGTH_LONG).show();
	                		}
	                	});
	                  }
	             }
	        } catch (ClientProtocolException e) {
	            // Network and encoding failures are only printed. There is no retry, and no
	            // message is shown to the player.
	            e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    }
    
  //获取当前版本名
    private String getVersionName() {
    	// Stays null if the package lookup throws, because every exception is swallowed.
    	String result = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			result = packageInfo.versionName;
		} catch (Exception e) {
		
		}
		return result;
    }

    private void saveOpenId(JSONObject values) {
        SharedPreferences pref = this.getSharedPreferences("preferences",
                MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();

        // Stores an absolute expiry in milliseconds, computed as the current time plus expires_in
        // seconds times 1000. For example, expires_in "7200" at time T gives T+7200000. A missing
        // expires_in yields an empty string from optString, and parseLong then throws
        // NumberFormatException.
        String date = String.valueOf((System.currentTimeMillis() + Long
                .parseLong(values.optString("expires_in")) * 1000)
                );
        ed.putString("openid", values.optString("openid"));
        ed.putString("access_token", values.optString("access_token"));
        ed.putString("expires_in", date);
        // commit writes the changes synchronously, so they are stored before this method returns.
        ed.commit();
    }
    
    /**
     * Passes the login result to the native side.
     */
    private void validOnServer(JSONObject values) {
    	 
    	// Forwards the whole JSON object to JniHelper.LoginCompleted as its string form.
    	JniHelper.LoginCompleted(values.toString());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       
    }
    @SuppressWarnings("static-access")
	private void rewardScore() {
    	
    		String uriAPI="http://pay.example/member.php?m=Race&a=setShareAdCoins&ajax=1&infocode=1";

	        //请求地址
	        HttpPost httpRequest = new HttpPost(uriAPI);
	        // The timestamp is captured once so that the hashed string and the posted datetime
	        // parameter carry the same value.
	        String datetime=String.valueOf(System.currentTimeMillis());
	        // The string to be hashed is the id, coin and datetime pairs, followed directly by
	        // dynamicKey and a fixed suffix, with no separator. Any of these fields that is unset
	        // is concatenated as the text "null".
	        String keyCode =  "id=" + id + "&coin=" + rewardScore + "&datetime=" + datetime +dynamicKey +"123456";
	        // Only the digest produced by MD5.MD5Encrypt is sent as keycode. The other three
	        // values are posted in plain form alongside it.
	        keyCode = MD5.MD5Encrypt(keyCode);
	        //创建一个List集合，保存请求参数
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("id", id));
	        params.add(new BasicNameValuePair("keycode", keyCode));
	        params.add(new BasicNameValuePair("coin", rewardScore));
	        params.add(new BasicNameValuePair("datetime", datetime));
	       
	        try {
	             //设置请求参数
	             httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
	             //取得默认的HttpClient
	             HttpClient httpClient = new DefaultHttpClient();
	             //取得HttpResponse
	             HttpResponse httpResponse = httpClient.execute(httpRequest);
	             //HttpStatus.SC_OK表示连接成功
	             if(httpResponse.getStatusLine().getStatusCode()  == HttpStatus.SC_OK){
	                  //取得返回的字符串
	                  String strResult = EntityUtils.toString(httpResponse.getEntity());
	             }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    }

}
