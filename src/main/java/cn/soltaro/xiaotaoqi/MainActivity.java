/*
 * Shows a full-screen splash image over the web view, which loads a bundled HTML page, and hides
 * the image after three seconds. While the activity lives, it listens on the local broadcast bus
 * for the page's video-ad request. It answers each request with a LISTENER broadcast whose errCode
 * is "0" when a network is present, or "1" plus an alert when there is none. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package cn.soltaro.xiaotaoqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortalin.android_web.cast.JSBridgeType;
import com.dortalin.android_web.controllers.BaseWebActivity;
import com.dortalin.android_web.controllers.customs.Alert;
import com.dortalin.android_web.net.NetStatus;
import com.dortalin.android_web.tools.MyLog;

public class MainActivity extends BaseWebActivity{
	private ImageView img_wel;
	private boolean isLoadCompelte;
	private boolean isReward;
	private int loadNum;
	private final String ADVIEW_KEY="YOUR_ADVIEW_KEY";

	//广告加载监听
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(JSBridgeType.SHOW_VIDEOAD)) {
				// Once loading is marked complete, the request is dropped and no reply broadcast
				// is sent.
				if(isLoadCompelte){
					return;
				}
				Intent jsIntent=new Intent(JSBridgeType.LISTENER);
				jsIntent.putExtra("listenerName",JSBridgeType.SHOW_VIDEOAD);
				// A network type of 0 is treated as no connection; any other value counts as
				// connected.
				if(NetStatus.getNetworkType(MainActivity.this)!=0){
					jsIntent.putExtra("errCode","0");
				}else{
					jsIntent.putExtra("errCode","1");
					Alert.show(MainActivity.this, "当前无网络");
				}
				// Sent in both network cases; listenerName tells whoever handles LISTENER
				// broadcasts which request this answers.
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(jsIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter=new IntentFilter();
		filter.addAction(JSBridgeType.SHOW_VIDEOAD);

		// Registered before the page loads at the end of onCreate, so a request the page sends
		// during startup is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);

//		创建引导图
		img_wel=new ImageView(this);
		ViewGroup.LayoutParams lParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		img_wel.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img_wel.setImageResource(R.drawable.logo);
		// Added on top of the content the base class set up; MATCH_PARENT plus CENTER_CROP fill
		// the screen without distortion.
		addContentView(img_wel, lParams);

		Handler handler=new Handler();
		// Runs on the main thread after 3000 ms; INVISIBLE keeps the image in the layout but stops
		// drawing it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				img_wel.setVisibility(View.INVISIBLE);
			}
		},3000);
//		广告请求
		loadRewardedVideoAd();
		mWebView.initWebView();
		mWebView.loadUrl("file:///android_asset/web/index.html");
	}
//	广告加载
	private void loadRewardedVideoAd() {
		MyLog.print("请求广告");
		// Resets both flags so the receiver answers requests again until loading is marked
		// complete.
		isReward=false;
		isLoadCompelte=false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches the receiver during
		// teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}
