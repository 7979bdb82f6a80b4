/*
 * Hosts a full-screen WebView that loads a portal page named in shared preferences and lets native
 * code and the page drive each other: remote-control key presses are forwarded as JavaScript
 * grabEvent calls, and the bridge object registered as "myJS" lets the page play videos and
 * sounds, store strings and read device data. A static Handler does the UI work on its looper.
 * Messages 0 and 1 show and hide the loading dialog, 2 places and starts the embedded VideoView, 3
 * stops it, and 4 polls each second until playback begins. onCreate builds the WebView, then
 * starts the page load, a background version check that can download and install a new APK, and a
 * background statistics post. The WebView, dialogs and embedded-video geometry are static so the
 * static helpers and the bridge can all reach them.
 */
package com.velnelix.kool.tvapp.children;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnelix.kool.tvapp.children.utils.ActivityHolder;
import com.velnelix.kool.tvapp.children.utils.FastWebView;
import com.velnelix.kool.tvapp.children.utils.HttpClientUtil;
import com.velnelix.kool.tvapp.children.utils.LocationUtils;
import com.velnelix.kool.tvapp.children.utils.NetUtils;
import com.velnelix.kool.tvapp.children.utils.UInfoUtils;
import com.velnelix.kool.tvapp.children.utils.UpdateUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity{

	String tag="WebViewActivity";
	/**
	 * Start page URL, read in preparePage; its host also decides which links open inside the app.
	 */
	private String pageurl="";
	private String serverurl="";
	private String clienttype="";
	private String lasttempurl="";
	private String videourl="";
	/**
	 * Time of the last appExit press, in milliseconds; it starts at 0, so the first press always
	 * lands outside the 2000 ms window.
	 */
	private long exitTime=0;
	int videoWidth;
	int videoHeight;
	int videoX;
	int videoY;
	String videoUrl;
	/**
	 * Set to null in onDestroy; every static helper below dereferences it directly.
	 */
	private static WebView wv;
    private static ProgressDialog pd;										//页面载入时加载动画
	private static android.widget.VideoView videoview;							//页面指定播放位置的播放器
	private static RelativeLayout innerView;									//页面指定播放位置的播放器所在layout
	private static ProgressBar innerVideoPd;										//视频缓冲的动画
	/**
	 * Holds only in-memory values for the life of the process, unlike setWebStr, which persists to
	 * preferences.
	 */
	private static Map<String, String> cookiemap=new HashMap<String, String>(); //存储JS页面传到java的信息
	/**
	 * inWidth, inHeight, inX, inY and inUrl remember the last embedded video; handler case 2, the
	 * completion listener and onActivityResult all replay from them.
	 */
	private static int inWidth;
	private static int inHeight;
	private static int inX;
	private static int inY;
	private static String inUrl;
	/**
	 * Filled only by prepareData.
	 */
	private static List<String> datalist=new ArrayList<String>();
	String m_appNameStr;
	/**
	 * Horizontal progress dialog for the APK download; it is created in initVariable.
	 */
	ProgressDialog m_progressDlg;
	/**
	 * Created on the main thread so down() can post the install step back to it from the download
	 * thread.
	 */
	Handler m_mainHandler;
    /**
     * Filled from the server's version reply; m_upFlag "1" makes the decline button close the
     * activity.
     */
    long m_newVerCode;
    String m_newVerName;
    String m_upUrl;
    String m_upFlag;
	//处理自定义Video的播放控制UI
	static Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Views may only be touched on the handler's looper, so bridge and background callers
			// send message codes here instead of changing views themselves.
			switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					pd.hide();
					break;
				case 2://开始播放内嵌Video
					// One model name gets a box enlarged by 172 pixels each way and shifted by 100
					// and 107. For example, 640x360 at (100,50) becomes 812x532 at (200,157).
					// Every other model uses the page's numbers unchanged.
					String name=getDeviceModel();
					if (name.equals("MagicBox2")) {
						innerView.setLayoutParams(new AbsoluteLayout.LayoutParams(inWidth+172,inHeight+172,inX+100,inY+107));
					}else if (name.equals("MagicBox1s")) {
						innerView.setLayoutParams(new AbsoluteLayout.LayoutParams(inWidth,inHeight,inX,inY));
					}else {
						innerView.setLayoutParams(new AbsoluteLayout.LayoutParams(inWidth,inHeight,inX,inY));
						
					}
					
					// The buffering spinner is shown and a check (message 4) is queued for one
					// second later, then playback starts.
					innerVideoPd.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(4, 1000);
					videoview.setVideoURI(Uri.parse(inUrl));
					videoview.setVisibility(View.VISIBLE);
					videoview.start();
					break;
				case 3://结束播放内嵌Video
					videoview.stopPlayback();
					videoview.setVisibility(View.GONE);
					innerVideoPd.setVisibility(View.GONE);
					break;
				case 4:
					// Once playback is running, the spinner is hidden and queued checks are
					// dropped; otherwise the check re-arms itself every second.
					if(videoview.isPlaying()){
						innerVideoPd.setVisibility(View.INVISIBLE);
						handler.removeMessages(4);
				    }else{
				    	handler.sendEmptyMessageDelayed(4, 1000);
				    }
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
	};

	boolean blockLoadingNetworkImage = false;
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Registering here lets update() and appExit close this activity through
		// ActivityHolder.finishAllActivity.
		ActivityHolder.getInstance().addActivity(this);
		// Android requires requestFeature before setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main); 
			wv = new FastWebView(getApplicationContext());
			LinearLayout mll=(LinearLayout) findViewById(R.id.webView1);
			mll.addView(wv);
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			wv.requestFocus();
			// preparePage must run before anything sends message 0 or 1, because it creates pd.
			preparePage();
			new checkNewestVersionAsyncTask().execute();
			// initVariable runs after the version task starts, but the task's onPostExecute is
			// posted to this same main thread, so it cannot run before onCreate returns and
			// m_progressDlg exists.
			initVariable();
			prepareVideoView();
       
       //------------------------统计采集用户信息------------------------
       	analyticToServerAsyn();
       //------------------------------------------------------------------
       MobclickAgent.updateOnlineConfig(this);
	}
	
	//播放内嵌视频
	public void playInnerVideo(int width,int height,int x,int y,String url) {
		// Only stores geometry; message 2 does the layout and playback on the handler's looper.
		inWidth=width;
		inHeight=height;
		inX=x;
		inY=y;
		inUrl=url;
		handler.sendEmptyMessage(2);
	}
   
   public void playFullScreenVideo(String url,int time) {
       	// Uses plain startActivity, so onActivityResult does not fire and the embedded video is
       	// not resumed; the bridge version uses startActivityForResult.
       	Intent intent = new Intent(this, VideoViewFullScreenActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("time", time);
		intent.putExtra("currenturl", wv.getUrl());
		startActivity(intent);
   }
    
	
	//初始化版本更新用的变量
	private void initVariable() {
		m_mainHandler = new Handler();
		m_progressDlg = new ProgressDialog(this);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDlg.setIndeterminate(false);
		// The same file name is used for writing the download and for handing the file to the
		// installer.
		m_appNameStr =  "lexiangjia_children.apk";
	}
   
	//向服务器请求版本信息
	private Boolean postCheckNewestVersionCommand2Server(){
		// Expects JSON such as {"id":"1","data":{verName,verCode,upUrl,upFlag}}. Any other id or
		// an empty object returns false with the fields unchanged. A network, parse or missing-key
		// error resets the name to "" and the code to -1.
		Boolean reVal = false;
		StringBuilder responseStr = new StringBuilder();
		try {
			List<NameValuePair> vps = new ArrayList<NameValuePair>();
			vps.add(new BasicNameValuePair("action", "checkNewestVersion"));	
			responseStr = UpdateUtils.post_to_server(getApplicationContext(), vps);
			JSONObject jsonObject = new JSONObject(responseStr.toString());
			if (jsonObject.length() > 0) 
			{
				String code = jsonObject.getString("id");
				if(code.equals("1") )
				{
					JSONObject returnData = jsonObject.getJSONObject("data");
					m_newVerName = returnData.getString("verName");
					m_newVerCode = returnData.getLong("verCode");
					m_upUrl = returnData.getString("upUrl");
					m_upFlag = returnData.getString("upFlag");
					Log.e("upmsg","123:"+m_newVerName+","+m_newVerCode+","+m_upUrl);
					reVal = true;
				}
			}
		}
		catch (Exception e) {
			//请求出现异常，也当作没有新版本
			Log.e("msg",e.getMessage());
			m_newVerName = "";
			m_newVerCode = -1;
			reVal = false;
		}
		return reVal;
	}
	
	/*发起访问服务器，判断是否有新版本*/
    class checkNewestVersionAsyncTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean reVal;
			// The server's verCode is compared with the installed code. For example, 12 against 11
			// gives true, and the update dialog then opens on the main thread.
			if(postCheckNewestVersionCommand2Server())
			{
				int currentVersionCode = UpdateUtils.getVerCode(getApplicationContext());
				if(m_newVerCode > currentVersionCode)
				{
					reVal = true;
				}else{
					reVal = false;
				}
			}else{
				reVal = false;
			}
			return reVal;
		}
		
	    @Override
	    protected void onPostExecute( Boolean result )
	    {
	    	if(result){
	    		doNewVersionUpdate();
	    	}
	    	super.onPostExecute( result );
	    }
    };
    
    /*更新*/
    private void doNewVersionUpdate(){

		UpdateUtils.getVerName(getApplicationContext());

		String msgString = "发现新版本：" + m_newVerName + " ,是否更新？";
		// Choosing update starts the download. Declining closes the activity when the server
		// marked the update as forced (upFlag "1"); otherwise the dialog just closes.
		Dialog dialog = new AlertDialog.Builder(WebViewActivity.this)
			.setTitle("软件更新")
			.setMessage(msgString)
			
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					m_progressDlg.setTitle("正在下载");
					m_progressDlg.setMessage("请稍候...");
					downFile(m_upUrl);
				}
			})
			.setNegativeButton("暂不更新",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							//强制更新的话接口返回upflag=1
							if(m_upFlag.equals("1"))
							{
								finish();
								dialog.dismiss();
							}else{
								dialog.dismiss();
							}
						}
					}).create();
		dialog.show();
    
    }
    
    /*下载apk*/
	private void downFile(final String url) {
		// The dialog is shown on the calling main thread; the download itself runs on a new
		// thread.
		m_progressDlg.show();
	    new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// getContentLength is -1 when the server sends no length, so progress is only
					// updated when length > 0.
					long length = entity.getContentLength();
					m_progressDlg.setMax((int)length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) 
					{
						// The APK is written to the root of external storage in 1 KB chunks, and
						// count accumulates the bytes written.
						File file = new File(Environment.getExternalStorageDirectory(), m_appNameStr);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							if (length > 0) 
							{
								m_progressDlg.setProgress(count);
							}
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) 
					{
						fileOutputStream.close();
					}
					// Hands off to the main thread for dismissing the dialog and installing.
					down();
				} 
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void down() {
		m_mainHandler.post(new Runnable() 
		{
			public void run() 
			{
				// The progress dialog is cancelled on the main looper before the installer opens.
				m_progressDlg.cancel();
				update();
			}
		});
	}
	
	void update() {
		// Opens the downloaded file with the package-archive MIME type so the system installer
		// handles it. The music service is then stopped, every registered activity is finished,
		// and the process ends.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), m_appNameStr)),"application/vnd.android.package-archive");
		startActivity(intent);
		
		//后台播放音乐Service
		Intent musicIntent=new Intent();
		musicIntent.setAction("com.velnelix.kool.media.MUSIC_SERVICE");
		stopService(musicIntent);
		
		ActivityHolder.getInstance().finishAllActivity();

		System.exit(0);
	}
    
    
    //统计后台添加
	public void analyticToServerAsyn(){
			// Runs entirely off the main thread because both the location lookup and the post use
			// the network.
			new Thread(){
				public void run() {
					String strPath="http://stats.example/frelative/api/android20140922/insert/ipInfo";
					String retCode="";
					// 获取当前设备的唯一id
					UInfoUtils userInfoUtils=new UInfoUtils(getApplicationContext());
					String uniId = userInfoUtils.getDeviceUniqueId();
					String locationInfo= LocationUtils.postToServer();
					// The location reply is treated as five comma-separated fields in the order
					// country, area, city, ip, isp. For example, "a,b,c,d,e" posts country=a
					// through isp=e.
					String[] locationInfoItems=locationInfo.split(",");
					String country=locationInfoItems[0];
					String area=locationInfoItems[1];
					String city=locationInfoItems[2];
					String uIp =locationInfoItems[3];
					String uIsp=locationInfoItems[4];
					Log.e("提示", "[Post]post给server的信息是1：uid="+uniId+"country="+country+";"+"area="+area+";"+"city="+city+";"+"ip="+uIp+";"+"isp="+uIsp);
					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", uniId);
					params.put("country",country);
					params.put("area",area);
					params.put("city",city);
					params.put("ip",uIp);
					params.put("isp",uIsp);
					try {
						retCode=HttpClientUtil.doPost(strPath,params,"utf-8");
						Log.e("Post返回值", "返回值="+retCode);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// A reply of "0" is treated as a server-side failure and only logged.
					if ("0".equals(retCode)) {
						Log.e("Post返回提示", "法克，返回值有问题。seesee！");
					}
				};
			}.start();
		}
		
	public void gotoIntent(Class<?> cls){
		Intent mintent= new Intent(this, cls);
		startActivity(mintent);	
	}
	
	/**
	 * Reads a whole asset into a buffer sized by available() and decodes it as UTF-8; it returns
	 * "" after an IOException.
	 */
	public  String getDocument(String mPath) {
		String mRes = "";
		try {
			//读取asset文件夹下的文件
			InputStream mIs = getAssets().open(mPath);
			byte mByte[] = new byte[mIs.available()];
			mIs.read(mByte);
			mIs.close();
			mRes = new String(mByte, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRes;
	}
	
	//加载url-全局：webview，handler
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onResume(){
		// All settings and both clients are reapplied on every resume, which also registers the
		// "myJS" bridge again.
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true); 
		
		WebSettings webSettings = wv.getSettings();
		wv.getSettings().getDefaultZoom();
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		
		wv.getSettings().setJavaScriptEnabled(true);		
		wv.addJavascriptInterface(new MyJavaScript(), "myJS");
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);//设置优先级
		// Network images stay blocked until the first onPageFinished, so text renders first; the
		// flag makes the unblock run only once per resume.
		wv.getSettings().setBlockNetworkImage(true);   //页面加载完成前不加载网络图片
		blockLoadingNetworkImage = true;
		WebViewClient wvc = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links ending in .3gp, .mp4 or .m3u8 open the full-screen player from time 0.
				// Links on the same host as pageurl load in-app through loadMyUrl, or open the
				// no-network screen when offline. Other hosts are ignored, and returning true
				// stops the WebView from navigating on its own in every case.
				if (url.endsWith(".3gp")||url.endsWith(".mp4")||url.endsWith(".m3u8")) {
					Intent intent = new Intent(WebViewActivity.this, VideoViewFullScreenActivity.class);
		        	intent.putExtra("url", url);
		        	intent.putExtra("time", 0);
		        	startActivity(intent);
				} else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageurl).getHost())) {
					// 只在应用内打开门户自己的页面，其他网站的链接不打开
					lasttempurl=url;
					if (NetUtils.hasNetwork(getApplicationContext())) {
						loadMyUrl(url);
					} else {
						gotoIntent(NoneNetworkActivity.class);
					}
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (blockLoadingNetworkImage) {
					wv.getSettings().setBlockNetworkImage(false);
					blockLoadingNetworkImage = false;
				}
				super.onPageFinished(view, url);
			}
		};
		wv.setWebViewClient(wvc);
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				final JsResult finalRes = result;	
				AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this);  
		        b.setTitle("温馨提示");  
		        b.setMessage(message);  
		        b.setPositiveButton(android.R.string.ok,   
		                new DialogInterface.OnClickListener() {   
		                    public void onClick(DialogInterface dialog, int which) {   
		                        finalRes.confirm();   
		                    }   
		                });    
		        b.setCancelable(false);   
		        b.create();   
		        b.show(); 
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {

				// OK confirms and the neutral button cancels, so the page's confirm() gets true or
				// false. The title is fixed whatever the message is.
				final JsResult finalRes = result;
				AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this);  
		        b.setTitle("删除确认");  
		        b.setMessage(message);  
		        b.setPositiveButton(android.R.string.ok,   
		                new DialogInterface.OnClickListener() {   
		                    public void onClick(DialogInterface dialog, int which) {   
		                        finalRes.confirm();   
		                    }   
		                });    
		        b.setNeutralButton(android.R.string.cancel,   
		                new DialogInterface.OnClickListener() {   
		                    public void onClick(DialogInterface dialog, int which) {   
		                        finalRes.cancel();   
		                    }   
		                });   
		        b.setCancelable(false);   
		        b.create();   
		        b.show(); 
				
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			//HTML5数据库超出配额时更新配额
			@Override
			public void onExceededDatabaseQuota(String url, String database,
                    long currentQuota, long estimatedSize,
                    long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                // Grants the same fixed quota each time it is exceeded, whatever estimatedSize
                // asks for.
                quotaUpdater.updateQuota(204801L);
	        }   
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
		        // At full progress the loading dialog opened by loadMyUrl is hidden and the
		        // WebView is made visible.
		        if (progress == 100) {
		        	handler.sendEmptyMessage(1);
		        	wv.setVisibility(View.VISIBLE);
		        }
		       super.onProgressChanged(view, progress);
			  }
		};
		wv.setWebChromeClient(wvcc);
		super.onResume();
		// WebView timers are process-wide; this pairs with pauseTimers in onPause.
		wv.resumeTimers();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		wv.pauseTimers();
	}
	
	@Override
	protected void onDestroy()   {
		// Dismissing pd before the window goes away prevents a leaked-window error.
		if (pd.isShowing()==true) {
			pd.dismiss();
		}
		if (wv != null){
			// about:blank stops the current page before the static reference is cleared. The music
			// service is stopped and the process exits after super.onDestroy.
			wv.loadUrl("about:blank");
			wv = null;
		}
		//后台播放音乐Service
		Intent musicIntent=new Intent();
		musicIntent.setAction("com.velnelix.kool.media.MUSIC_SERVICE");
		stopService(musicIntent);
		
		super.onDestroy();
		System.exit(0); 
	}
	
	public static void loadMyUrl(final String url) {
		// WebView只能在主线程调用
		handler.post(new Runnable() {
			public void run() {
				// Message 0 is queued while loadUrl runs, so the dialog shows right after the load
				// starts; onProgressChanged hides it at 100.
				handler.sendEmptyMessage(0);
				wv.loadUrl(url);
			}
		});
	}
	
	public static void recordPlayTime(int time) {
		// Unlike loadMyUrl, this posts nothing and runs on the caller's thread. For example, time
		// 35 becomes javascript:recordPlayTime('35').
		String url = "javascript:recordPlayTime('" + time + "')";
		wv.loadUrl(url); 
	}
	
	public static void changeToStbScreen(int time) {
		String url = "javascript:recordCutScreen('" + time + "')";
		wv.loadUrl(url);    
	}
	
	public static void changeToPageText(String textContent) {
		// 转义文本，避免破坏JS字符串
		String safeText = textContent == null ? "null" : textContent.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		String url = "javascript:showEditText('" + safeText + "')";
		wv.loadUrl(url);
	}
	
	public void preparePage() {
		//等待页面加载的图标
		pd=new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据载入中，请稍候！");
        //配置文件的pageurl
        try {
			
			SharedPreferences settings;
			// The same preference file is written by the bridge's setWebStr, so the page can
			// change pageurl or clienttype for the next start.
			settings = getSharedPreferences("dmx_ccbn", MODE_PRIVATE);
			pageurl = settings.getString("pageurl", "http://portal.example:8070/shaoer/");
			serverurl = settings.getString("serverurl", "");
			clienttype = settings.getString("clienttype", "");
			videourl = settings.getString("videourl", "");
			// A stored empty pageurl falls back to the bundled asset page; a missing key uses the
			// default portal address.
			if (pageurl.equals("")) {
				pageurl = "file:///android_asset/test.html"; //配置为空时加载assets目录首页
			}
			Log.i(tag, "init pageurl= "+pageurl);
			// "mobile" locks portrait; any other value, including empty, locks landscape.
			if (clienttype.equals("mobile")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// The load waits 800 ms on a background thread, then loadMyUrl posts to the handler,
			// or the no-network screen opens.
			new Thread(){
				public void run() {
					try {
						Thread.sleep(800);
						if (NetUtils.hasNetwork(getApplicationContext())) {
							loadMyUrl(pageurl);
						} else {
							gotoIntent(NoneNetworkActivity.class);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
				}.start();
				Log.i(tag, "init serverurl= "+serverurl+" clienttype = "+clienttype);
			} catch (Exception e) {
				Log.e("Read File", "读取配置文件异常", e);
		}
	}
	
	//准备自定义Video
	public void prepareVideoView() {
		videoview = (android.widget.VideoView) findViewById(R.id.innerVideo);
		innerView = (RelativeLayout) findViewById(R.id.innerVideoLayout);
		innerVideoPd = (ProgressBar)findViewById(R.id.innerVideoProgressBar);//加载时的动画
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		// When the embedded video finishes, the same inUrl is restarted, so it plays in a loop.
		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i(tag, "====setOnCompletionListener====");
				videoview.setVideoURI(Uri.parse(inUrl));
				videoview.start();
			}
		});
		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				innerVideoPd.setVisibility(View.INVISIBLE);
				Toast.makeText(WebViewActivity.this, "播放错误", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
	
	//点击返回键时，重新播放自定义Video
	public void playInnerVideoByBack(int width, int height, int x, int y, String url) {
		inWidth=width;
		inHeight=height;
		inX=x;
		inY=y;
		inUrl=url;
		handler.sendEmptyMessage(2);
	}
    
	//监测按键操作（确认、上下左右、返回、菜单），并捕获到Web页面
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Only key-down events for back, menu, enter/centre and the four arrows are consumed and
    	// sent to the page's grabEvent with the codes shown; enter and centre both send 13. Other
    	// keys and all key-up events go to the default dispatch.
    	boolean flag = true;
    	String url;
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 返回键
            	url = "javascript:grabEvent(187)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            	url = "javascript:grabEvent(189)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            	url = "javascript:grabEvent(13)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            	url = "javascript:grabEvent(38)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            	url = "javascript:grabEvent(40)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            	url = "javascript:grabEvent(37)";
		        wv.loadUrl(url);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            	url = "javascript:grabEvent(39)";
		        wv.loadUrl(url);
            } else {
                flag = super.dispatchKeyEvent(event);
            }
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    //获取机型版本
	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	//测试账户数据
	public void prepareData(){
		datalist.add("qujiangnongye");
		datalist.add("205243");
	}
	
	//自定义Video播放器可控制全屏播放
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the player started with startActivityForResult returns, the last embedded video is
		// replayed at its remembered position. The request and result codes are ignored, and
		// nothing happens if no embedded video has played.
		if (inUrl != null) {
			playInnerVideoByBack(inWidth,inHeight,inX,inY,inUrl);
		}
	}
	
    //JavaScript
	class MyJavaScript {
		public void show() {
			// Sends a fixed two-entry JSON array from generateData to the page's contactlist
			// function.
			String url = "javascript:contactlist('" + generateData() + "')";
			wv.loadUrl(url);
		}
		
		public void show(String message) throws UnsupportedEncodingException {
			Toast.makeText(WebViewActivity.this, message, Toast.LENGTH_SHORT).show();
		}
		
		public void triggerPad() {
			// The result of the request is discarded.
			HttpClientUtil.getHttpContent("http://10.75.53.90:8083/ccbn/butOnClick/but_insert.jsp", 3000);
		}
		
		private String generateData() {
			String result = "";
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("id", 12);
				obj1.put("name", "tom");
				obj1.put("phone", "66666666");
				
				JSONObject obj2 = new JSONObject();
				obj2.put("id", 13);
				obj2.put("name", "jerry");
				obj2.put("phone", "88888888");
				
				JSONArray arr = new JSONArray();
				arr.put(obj1);
				arr.put(obj2);
				result = arr.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		public void writeToClient(String key,String value){ //key 标识，value 写的值
			Log.i(tag, "key = "+key+" value = "+value);
			// Null or empty keys and values are silently ignored, and a repeated key overwrites
			// the earlier value.
			if(key!=null && !key.equals("") && value!=null && !value.equals("")){
				cookiemap.put(key, value);
			}
		}
		
		public void setWebStr(String key,String value){ //key 标识，value 写的值
			Log.i(tag, "key = "+key+" value = "+value);
			if(key!=null && !key.equals("") && value!=null && !value.equals("")){
				// commit() writes synchronously, so the value is readable by getWebStr as soon as
				// this returns.
				SharedPreferences settings = getSharedPreferences("dmx_ccbn", MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
	            editor.putString(key, value);
				editor.commit();
			}
		}
		
		public String getWebStr(String key){ 
			Log.i(tag, "key = "+key);
			// An empty or null key returns one fixed marker string; a missing or empty stored
			// value returns another.
			String retStr="NoZuoNoDead NoKey";
			if(key!=null && !key.equals("")){
				SharedPreferences settings = getSharedPreferences("dmx_ccbn", MODE_PRIVATE);
				retStr = settings.getString(key, "");
				if (retStr=="" || retStr.isEmpty() || retStr==null) {
					retStr="Oops NoValue";
				}
			}
			return retStr;
		}
		
		public String getDeviceUniqueId(){
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null id into the text "null". The UUID takes the
			// Android id's hash as its high half and the two telephony hashes as its low half, so
			// the same inputs always give the same id.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			String uniqueId = deviceUuid.toString();
			return uniqueId;
		}
		
		public String getClientId(){
			ApplicationInfo appInfo = null;
			try {
				// Reads the KOOL_CLIENT meta-data value from this app's manifest entry.
				appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return appInfo.metaData.getString("KOOL_CLIENT");
		}
		
		public String getCityName(){
			String cityName="";
			SharedPreferences settings = getSharedPreferences("dmx_ccbn", MODE_PRIVATE);
			// Reads the city saved under locCity and replaces an empty value with fixed fallback
			// text.
			cityName = settings.getString("locCity", "");
			if (cityName=="" || cityName.isEmpty() || cityName==null) {
				cityName="获取城市失败";
			}
			return cityName;
		}
		
		public String getIsFirstIn(){ 
			String retStr="0";
			SharedPreferences settings = getSharedPreferences("dmx_ccbn", MODE_PRIVATE);
			// Returns "1" only on the first call ever, then stores false, so later calls and later
			// launches return "0".
			Boolean isFirstIn=settings.getBoolean("isFirstIn", true);
			if(isFirstIn==true){
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isFirstIn", false);
				editor.commit();
				retStr="1";
			}
			return retStr;
		}
		
		public String readFromClient(String key){
			// Returns "" both when the map is empty and when the key is absent.
			if (cookiemap == null || cookiemap.size() == 0) {
				return "";
			} else if (cookiemap.get(key) == null) {
				return "";
			} else {
				return cookiemap.get(key);				
			}
			
		}
		
		public void playVideo(String title,String url,String time) {
			Intent intent = new Intent(WebViewActivity.this, VideoViewFullScreenActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("name", title);
			// The time is passed as a String extra here, while the other player launches pass an
			// int.
			intent.putExtra("time", time);
			Log.i(tag, "url = "+url+" name = "+title+" time= "+time);
			startActivity(intent);
		}
		
		public void playInnerVideo(int width,int height,int x,int y,String url) {
			inWidth=width;
			inHeight=height;
			inX=x;
			inY=y;
			inUrl=url;
			handler.sendEmptyMessage(2);
		}
		
		public void playFullScreenVideo(String url, int time) {
			Intent intent = new Intent(WebViewActivity.this, VideoViewFullScreenActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("time", time);
			intent.putExtra("currenturl", wv.getUrl());
			// Launched for a result so onActivityResult can restart the embedded video afterwards.
			startActivityForResult(intent,0);
		}
		
		public void destroyInnerVideo() {
			// Stopping goes through handler message 3 so the view is changed on the handler's
			// looper.
			handler.sendEmptyMessage(3);
		}
		
		public void opeInnerVideo(final int ope) {
			// 页面在WebView的线程调用，视图只能在主线程操作
			runOnUiThread(new Runnable() {
				public void run() {
					// 0 hides the spinner only if the video is already playing. 1 hides the video
					// and spinner but does not stop playback.
					if (ope==0) {
						if(videoview.isPlaying()){
							innerVideoPd.setVisibility(View.INVISIBLE);
					    }
					} else if (ope==1) {
						videoview.setVisibility(View.GONE);
						innerVideoPd.setVisibility(View.GONE);
					}
				}
			});
		}
		
		//js调用java方法--播放音频
		public void playSound(final String path) {
			Log.e(tag, "sound path="+path);
			new Thread(){
			   public void run() {
				   // Starts the music service with the sound URL and MSG 1; stopSound sends MSG 3
				   // to the same service action.
				   Intent service = new Intent();
	                service.setAction("com.velnelix.kool.media.MUSIC_SERVICE");
	                service.putExtra("url", path);
	                service.putExtra("MSG",1);
	                startService(service);
			   }
			}.start();
		}
		
		//js调用java方法--停止播放音频
		public void stopSound() {
			Intent service = new Intent();
			service.setAction("com.velnelix.kool.media.MUSIC_SERVICE");
            service.putExtra("MSG",3);
            startService(service);
		}
		
		//js调用APP退出
		public void appExit() {
            // A second call within 2000 ms of the first exits. For example, calls at 10000 and
            // 11500 close every activity, while a call at 13000 only shows the toast again and
            // restarts the window.
            if(System.currentTimeMillis() - exitTime > 2000){
                Toast.makeText(getApplicationContext(), "再按一次退出[乐享家]", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
				//关闭播放音频Service
				Intent service = new Intent();
				service.setAction("com.velnelix.kool.media.MUSIC_SERVICE");
				stopService(service);
				
				ActivityHolder.getInstance().finishAllActivity();
            }
		}
	}
	
	
}
