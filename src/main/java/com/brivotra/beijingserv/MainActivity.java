/*
 * Runs the launch screen: two images fade in over two seconds, and when the fade ends the activity
 * chooses where to go next. The choice rests on a first-run flag kept in private shared
 * preferences. A first run flips the flag, deletes the document path and opens the guide screen;
 * later runs open the main tab screen. Either way the message service is started if it is not
 * already running, and this activity then finishes so Back does not return to it.
 */
package com.brivotra.beijingserv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.brivotra.beijingserv.activity.AppGuideActivity;
import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.ImageHelper;
import com.brivotra.beijingserv.service.MessageService;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.SysUtils;

import java.util.List;

/**
 * 应用启动的Activity，显示图片的载入动画
 */
public class MainActivity extends Activity {
	/**
	 * Set only in onAnimationEnd: true when the guide screen was opened on first run, false
	 * otherwise; it stays at its previous value until the fade completes.
	 */
	public static boolean isFirst = false;
	private static final String TAG="MainActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.main_layout);
		CzzApplication.addActivity(this);
		
		String s = "xxxx";
		// Any exception from Decrypt is swallowed so a failure here never blocks the launch
		// sequence.
		try {
			SysUtils.Decrypt(s,this);
		} catch (Exception e) {
			// 解密失败时忽略
		}
		
		// 获取布局中的相关控件
		AlphaAnimation mFadein;
		ImageView imageView = (ImageView) findViewById(R.id.indexbackground);
		ImageView mImage = (ImageView) findViewById(R.id.inedximage);

		// Alpha goes from 0.1 to 1.0 over 2000 ms; both images start this same animation instance,
		// and navigation hangs on its end callback rather than on a timer.
		mFadein = new AlphaAnimation(0.1f, 1.0f);
		mFadein.setDuration(2000);

		mFadein.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 获得SharedPreferences对象
				SharedPreferences sp = getSharedPreferences("preference_info", Context.MODE_PRIVATE);
				// A missing key reads as true, so a fresh install or cleared data takes the
				// first-run branch.
				boolean isFirstRun = sp.getBoolean("key_pref_isfirstrun", true);
				//判断是否是第一次运行应用
				if (isFirstRun) {
					// 第一次运行应用，记得把KEY_ISFIRSTRUN更新
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("key_pref_isfirstrun", false);
					// commit writes synchronously, so the flag is stored before the next screen is
					// started.
					editor.commit();
					
					ImageHelper.delFile(AppRunInfo.PATH_DOCUMENT);
					
					Intent intent = new Intent(MainActivity.this,
							AppGuideActivity.class);
					startActivity(intent);
					isFirst = true;
				} else { 
					isFirst = false;
					Intent intent = new Intent(MainActivity.this,
							TabMainActivity.class);
					startActivity(intent);
				}
				//在启动界面开启消息服务
				if(!isServiceExist(MainActivity.this)){
					MessageService.actionStart(MainActivity.this);
				}
				
				// 设置该windows为非活动状态
				MainActivity.this.finish();
			}
		});

		imageView.startAnimation(mFadein);
		mImage.startAnimation(mFadein);
	}
	
	//判断服务是否存在
	private boolean isServiceExist(Context context) {
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are scanned, and the match is on the fully qualified
		// class name string.
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals("com.brivotra.beijingserv.service.MessageService")) {
				return true;
			}
		}
		return false;
	}
}
