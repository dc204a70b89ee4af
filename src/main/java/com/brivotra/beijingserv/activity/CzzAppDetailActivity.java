/*
 * Shows the details of one app, found through CzzApplication.manager by the ID in the launching
 * intent, and offers like, favorite and back actions. onCreate reads the extras and looks up the
 * app, then init binds the views and fills them. onResume calls initView, which sets up the main
 * action button according to appType: uninstall, update, or download. In download mode a broadcast
 * receiver refreshes the button, and onDestroy unregisters it under the same condition that
 * registered it. addGood sends a GET request and, on success, raises the like count on screen and
 * in the manager.
 */
package com.brivotra.beijingserv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.ImageHelper;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DateTimeUtils;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.tencent.mm.sdk.platformtools.Log;

import java.util.List;

import org.json.JSONObject;

public class CzzAppDetailActivity extends SherlockActivity implements
		View.OnClickListener {
	/**
	 * Intent extra keys for the app ID and the button mode.
	 */
	public static final String APP_ID = "appID";
	public static final String APP_TYPE = "appType";
	/**
	 * Values of the appType extra. Any other value, including the default 0, puts the button in
	 * download mode.
	 */
	public static final int APP_TYPE_UPDATE = 2;
	public static final int APP_TYPE_UNINSTALL = 1;
	/**
	 * Page tag passed to PackageHelper with the action button.
	 */
	private static final String CURRENT_PAGE_NAME = CzzAppDetailActivity.class
			.getSimpleName();

	private TextView mTitle;
	private TextView appDescriptionTV;
	private TextView appGovNameTV;
	private TextView appDateTV;

	private TextView tv_good;
	private TextView appCountTV;
	// 图片
	private ImageView iv_app_icon;

	private Gallery desGallery;
	private TextView appVerTv;
	private TextView tv_app_downing;
	private TextView tv_app_type;

	/**
	 * appType is 0 and typeId is -1 when their extras are absent. typeId is only used as a tag on
	 * the download button.
	 */
	private int appID, typeId, appType;
	private CzzApp mCzzApp;

	private TextView tv_app_favorite;
	private Button mBtnBack;
	private TextView appSizeTV;
	private TextView appSpecialTv;
	private TextView app_special_function_tag;
	private Button btn_good;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_detail_layout);
		CzzApplication.addActivity(this);

		// With no extras, appID stays 0, mCzzApp stays null and appType stays 0, so the screen
		// shows only layout defaults with a download-mode button.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			appID = bundle.getInt(APP_ID);
			appType = bundle.getInt(APP_TYPE, 0);
			typeId = bundle.getInt("typeId", -1);
			// mCzzApp is null when no app has this ID. addGood() and addCollect() check for that;
			// the gallery adapter is only made when it is set.
			mCzzApp = CzzApplication.manager.selectOneApp(appID);
		}

		init();

	}

	/**
	 * Fills the app-dependent fields only when mCzzApp is set. The listeners are attached either
	 * way, so like and favorite still answer with a failure toast for a missing app.
	 */
	private void init() {
		mTitle = (TextView) findViewById(R.id.tv_title);
		iv_app_icon = (ImageView) findViewById(R.id.iv_app_icon);
		appDescriptionTV = (TextView) findViewById(R.id.app_description);
		appSpecialTv = (TextView) findViewById(R.id.app_special_function);
		app_special_function_tag = (TextView) findViewById(R.id.app_special_function_tag);
		appGovNameTV = (TextView) findViewById(R.id.tv_app_gov);
		appDateTV = (TextView) findViewById(R.id.tv_app_date);
		appCountTV = (TextView) findViewById(R.id.tv_app_count);
		appVerTv = (TextView) findViewById(R.id.tv_app_version);
		appSizeTV = (TextView) findViewById(R.id.tv_app_size);
		tv_app_type = (TextView) findViewById(R.id.tv_app_type);

		tv_good = (TextView) findViewById(R.id.tv_good);
		btn_good = (Button) findViewById(R.id.btn_good);

		desGallery = (Gallery) findViewById(R.id.des_gallery);

		btn_good = (Button) findViewById(R.id.btn_good);

		if (mCzzApp != null) {
			mTitle.setText(mCzzApp.getAppName());
			// The leading tab indents the description paragraph.
			appDescriptionTV.setText("\t" + mCzzApp.getAppDescription());
			appSizeTV.setText("大小:" + CzzApp.getShowSize(mCzzApp.getSize()));
			// The special-feature text and its label are shown together or hidden together.
			if (!TextUtils.isEmpty(mCzzApp.getAppSpecial())) {
				appSpecialTv.setVisibility(View.VISIBLE);
				appSpecialTv.setText("\t" + mCzzApp.getAppSpecial());
				app_special_function_tag.setVisibility(View.VISIBLE);
			} else {
				appSpecialTv.setVisibility(View.GONE);
				app_special_function_tag.setVisibility(View.GONE);
			}

			appGovNameTV.setText("单位:" + mCzzApp.getOrgName());
			// When there is no publish date, the date view keeps its layout text.
			if (mCzzApp.getDatePublished() != null) {
				appDateTV.setText("时间:"
						+ DateTimeUtils.javaDateToShortString(mCzzApp
								.getDatePublished()));
			}

			appCountTV.setText("下载:"
					+ PackageHelper.convertCount(mCzzApp.getCount()));
			appVerTv.setText("版本:" + mCzzApp.getVersion());
			// Without a type, the text reads "其它" with no "类型:" prefix.
			if (!TextUtils.isEmpty(mCzzApp.getAppTYpe())) {
				tv_app_type.setText("类型:" + mCzzApp.getAppTYpe());
			} else {
				tv_app_type.setText("其它");
			}

			String url = mCzzApp.getIconUrl();
			if (!TextUtils.isEmpty(url)) {
				// The icon uses image index 0. Screenshots use position + 1, so each image of one
				// app gets a distinct index.
				ImageHelper.loadImage(url, mCzzApp.getAppID(), 0, iv_app_icon,
						true);
			}

			// alignGalleryToLeft runs only when there is at least one screenshot; otherwise the
			// gallery is hidden.
			if (mCzzApp.getPicList() != null && mCzzApp.getPicList().size() > 0) {
				ImageGalleryAdapter imageGalleryAdapter = new ImageGalleryAdapter(
						mCzzApp.getPicList());
				desGallery.setAdapter(imageGalleryAdapter);
				alignGalleryToLeft(desGallery);
			} else {
				desGallery.setVisibility(View.GONE);
			}
			tv_good.setText(mCzzApp.getEvaluation() + "");
			// This is the same disabled state that addGood sets after a successful like.
			if (mCzzApp.isSayGood()) {
				btn_good.setEnabled(false);
				btn_good.setBackgroundResource(R.drawable.good2);
			}
		}
		// These views are bound outside the null check because initView and the listeners use them
		// whether or not the app was found.
		tv_app_downing = (TextView) findViewById(R.id.tv_app_downing);
		tv_app_favorite = (TextView) findViewById(R.id.tv_app_favorite);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		tv_app_favorite.setOnClickListener(this);
		btn_good.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the button reflects changes made while another screen was in
		// front.
		initView();
	}

	private void initView() {
		// Uninstall mode: the button uninstalls, returns the ID and closes the screen.
		if (appType == APP_TYPE_UNINSTALL) {
			tv_app_downing.setText("卸载");

			tv_app_downing.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PackageHelper.unInstalled2(CzzAppDetailActivity.this, appID);
					Intent in = new Intent();
					in.putExtra("unInstall", appID);
					// Returns AppUnInstallActivity.RESULT_CODE with the uninstalled ID under
					// "unInstall" to the caller.
					CzzAppDetailActivity.this.setResult(AppUnInstallActivity.RESULT_CODE, in);
					finish();
				}
			});
		} else if (appType == APP_TYPE_UPDATE) {
			tv_app_downing.setText("更新");
			tv_app_downing.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// PackageHelper gets the button and page tag, and the screen then closes right
					// away.
					PackageHelper.update(CzzAppDetailActivity.this, appID,
							tv_app_downing, CURRENT_PAGE_NAME);
					finish();
				}
			});
		} else {
			// Default download mode: set up the button now and again on every "App_Fresh_All_Data"
			// broadcast.
			initBtn();
			registerReceiver(appDetailReceiver, new IntentFilter(
					"App_Fresh_All_Data"));
		}
	}

	private BroadcastReceiver appDetailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!TextUtils.isEmpty(intent.getAction())
					&& intent.getAction().equals("App_Fresh_All_Data")) {
				initBtn();
			}
		}
	};

	private void initBtn() {
		// Stores appID and typeId on the button under the two tag keys before initDownloadBtns
		// receives it.
		tv_app_downing.setTag(R.id.app_list_position, appID);
		tv_app_downing.setTag(R.id.app_type, typeId);
		PackageHelper.initDownloadBtns(this, appID, tv_app_downing,
				CURRENT_PAGE_NAME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the default branch of initView, the only branch that registers the receiver.
		if (appType != APP_TYPE_UPDATE && appType != APP_TYPE_UNINSTALL) {
			unregisterReceiver(appDetailReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_good:
			addGood();
			break;
		case R.id.tv_app_favorite:
			addCollect();
			break;
		case R.id.btn_back:
			finish();
			break;
		}

	}

	/**
	 * Supplies one sized ImageView per screenshot URL to the gallery.
	 */
	private class ImageGalleryAdapter extends BaseAdapter {

		private List<String> picList;

		public ImageGalleryAdapter(List<String> picList) {
			this.picList = picList;
		}

		@Override
		public int getCount() {
			return picList == null ? 0 : picList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the URL; getView reads picList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv_app_gallery_item = (ImageView) convertView;
			if (null == iv_app_gallery_item) {
				iv_app_gallery_item = (ImageView) getLayoutInflater().inflate(
						R.layout.app_pic_gallery_item, parent, false);
			}
			ViewGroup.LayoutParams lps = iv_app_gallery_item.getLayoutParams();
			// Width is half the screen minus 30, with a 9:16 aspect. For example, a 720-pixel
			// screen gives 330 wide and 330 * 16 / 9 = 586 high.
			lps.width = getWindowManager().getDefaultDisplay().getWidth() / 2 - 30;
			lps.height = lps.width * 16 / 9;
			iv_app_gallery_item.setLayoutParams(lps);
			String picUrl = picList.get(position);
			if (!TextUtils.isEmpty(picUrl)) {
				// position + 1 keeps index 0 free for the icon loaded in init.
				ImageHelper.loadImage(picUrl, mCzzApp.getAppID(), position + 1,
						iv_app_gallery_item, false);
			}
			return iv_app_gallery_item;
		}
	}

	// 收藏该应用
	private void addCollect() {
		if (mCzzApp == null) {
			Toast.makeText(getApplicationContext(), R.string.app_not_exist,
					Toast.LENGTH_SHORT).show();
		} else if (mCzzApp.isStoreFlag()) {
			Toast.makeText(getApplicationContext(), R.string.collect_already,
					Toast.LENGTH_SHORT).show();
		} else {
			mCzzApp.setStoreFlag(true);
			CzzApplication.manager.collect(mCzzApp.getAppID(), true);
			Toast.makeText(getApplicationContext(), R.string.collect_success,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks in order: app missing, already liked, no network. Only when all three pass does it
	 * send the like request.
	 */
	private void addGood() {
		if (mCzzApp == null) {
			Toast.makeText(getApplicationContext(), R.string.good_failure,
					Toast.LENGTH_SHORT).show();
		} else if (mCzzApp.isSayGood()) {
			Toast.makeText(getApplicationContext(), R.string.has_good,
					Toast.LENGTH_SHORT).show();
		} else if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(getApplicationContext(), R.string.no_network_message,
					Toast.LENGTH_SHORT).show();
		} else {
			// GET to the app's evaluation URL, with normal-priority parameters from PackageHelper.
			String url = AppRunInfo.add_evaluation_url(mCzzApp.getAppID());
			CzzApplication.httpFresh.send(HttpRequest.HttpMethod.GET, url,
					PackageHelper.getParamsByPriority(PackageHelper.Priority_normal),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								String result = json.optString("result");
								// Only a "result" of exactly "success" counts. optString gives an
								// empty string for a missing key, which leads to the failure
								// toast.
								if (result != null && result.equals("success")) {
									Toast.makeText(getApplicationContext(),
											R.string.good_success,
											Toast.LENGTH_SHORT).show();
									// Adds one locally (for example 5 becomes 6), shows it, saves
									// it through alterEvaluation and disables the button.
									mCzzApp.setEvaluation(mCzzApp
											.getEvaluation() + 1);
									mCzzApp.setSayGood(true);
									Log.i("yyy",
											"投票人数是" + mCzzApp.getEvaluation());
									tv_good.setText(mCzzApp.getEvaluation()
											+ "");
									CzzApplication.manager.alterEvaluation(
											mCzzApp.getEvaluation(),
											mCzzApp.getAppID());
									btn_good.setEnabled(false);
									btn_good.setBackgroundResource(R.drawable.good2);
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.good_failure,
											Toast.LENGTH_SHORT).show();
								}

							} catch (Exception e) {
								// A malformed response is only logged; no toast is shown.
								Log.i("yyy", "点赞异常！");
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(getApplicationContext(),
									R.string.good_failure, Toast.LENGTH_SHORT)
									.show();
						}
					});
		}
	}

	/**
	 * Uses a negative left margin so the first screenshot starts at the left edge instead of the
	 * center. For example, a 720 screen minus 20 gives 700; the first item is (700 - 10) / 2 =
	 * 345, and the left margin becomes -(345 + 10) = -355.
	 */
	private void alignGalleryToLeft(Gallery gallery) {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// 第一张(和中间一张)
		width -= 20;// 减去间隔 10 + 10
		int fistItemWidth = (width - 10) / 2;
		int interval = 10;
		int offset = fistItemWidth + interval;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery
				.getLayoutParams();
		mlp.setMargins(-offset, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
	}
}
