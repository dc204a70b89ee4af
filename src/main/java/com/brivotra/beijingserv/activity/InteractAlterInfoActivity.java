/*
 * Shows the logged-in user's name, email and phone, and lets the user replace the bound email
 * through a POST request; changing the phone is handed to InteractBindPhoneActivity. btnEmail
 * switches to edit mode, and each keystroke runs emailWatcher, which validates the text and calls
 * check to enable or grey out btnOK. btnOK calls bindEmail, which shows a waiting popup; every
 * request callback closes that popup and then calls alterEmailSuccess or alterEmailFailure. All
 * screens read the account from the shared CzzApplication.user, and the single popupWindow is also
 * closed on pause and on back.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.tencent.mm.sdk.platformtools.Log;

public class InteractAlterInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * alterEmailFailure shows bind_failure only for FLAG_FAILURE (server said no); any other flag,
	 * such as FLAG_TIMEOUT, shows the timeout text.
	 */
	private static final int FLAG_FAILURE = 0;
	private static final int FLAG_TIMEOUT = 1;
	private Button btnBack1;
	private TextView btnBack2;
	private TextView btnEmail, btnPhone;
	private TextView tvEmail,tvPhone,tvUser;
	private EditText etEmail;
	private TextView btnOK,btnCancel;
	private TextView alertEmail;
	/**
	 * At most one popup exists, because showPop dismisses any previous one and closePop nulls the
	 * reference.
	 */
	private PopupWindow popupWindow;


	@Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
		setContentView(R.layout.interact_alter_info);
		
		CzzApplication.addActivity(this);
		tvUser = (TextView) this.findViewById(R.id.tvUser);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		etEmail = (EditText) this.findViewById(R.id.etEmail);
		btnEmail = (TextView) this.findViewById(R.id.btnEmail);
		btnOK = (TextView) this.findViewById(R.id.btnOK);
		btnCancel = (TextView) this.findViewById(R.id.btnCancel);
		alertEmail = (TextView) this.findViewById(R.id.alertEmail);
		alertEmail.setText(null);
		tvPhone = (TextView) this.findViewById(R.id.tvPhone);
		btnPhone = (TextView) this.findViewById(R.id.btnPhone);

		btnBack1 = (Button) this.findViewById(R.id.btn_back1);
		btnBack2 = (TextView) this.findViewById(R.id.btn_back2);
		
		etEmail.addTextChangedListener(emailWatcher);
		
		btnEmail.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnPhone.setOnClickListener(this);
		
		btnBack1.setOnClickListener(this);
		btnBack2.setOnClickListener(this);
		
		// The early return skips the reads below, which would dereference the null user.
		if(CzzApplication.user == null){// no one logged in, as after the process was restarted
			finish();
			return;
		}
		tvUser.setText(CzzApplication.user.getUsername());
		tvEmail.setText(CzzApplication.user.getEmail());
		
		tvPhone.setText(CzzApplication.user.getTelephone());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the phone each time the screen comes back to the front, so a number bound in
		// the activity opened by jumpToBindPhone shows on return.
		if(CzzApplication.user!=null && tvPhone!=null){
			tvPhone.setText(CzzApplication.user.getTelephone());
		}
	}

	@Override
	protected void onPause() {
		// Dismiss the popup here so it is not left attached to a window that is going away.
		closePop();
		super.onPause();
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back1:
		case R.id.btn_back2:
			onBackPressed();
			break;
		case R.id.btnEmail:
			rebindEmail();
			break;
		case R.id.btnCancel:
			cancelEmail();
			break;
		case R.id.btnOK:
			// Sends whatever etEmail holds; emailWatcher has toggled btnOK's clickability as that
			// text changed.
			bindEmail(CzzApplication.user.getId(),etEmail.getText().toString());
			break;
		case R.id.btnPhone:
			jumpToBindPhone();
			break;
		default:
			break;
		}
	}
	
	/**
	 * An empty field shows email_empty, and text failing InteractHepler.checkEmail shows
	 * email_format_error. Only text that passes sets res to true, and check then colours the
	 * message and toggles btnOK.
	 */
	private TextWatcher emailWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			boolean res = false;
			if(!TextUtils.isEmpty(s)){
				String email = s.toString();
				if(InteractHepler.checkEmail(email)){
					res = true;
					alertEmail.setText(R.string.email_format_right);
				}else{
					alertEmail.setText(R.string.email_format_error);
				}
			}else{
				alertEmail.setText(R.string.email_empty);
			}
			check(res);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};

	/**
	 * A true result gives a green message and a clickable OK with the active background; false
	 * gives red and a grey, unclickable OK.
	 */
	private void check(boolean isFormat) {
		if(isFormat){
			alertEmail.setTextColor(Color.GREEN);
			btnOK.setClickable(true);
			btnOK.setBackgroundResource(R.drawable.bg_interact_login);
		}else{
			alertEmail.setTextColor(Color.RED);
			btnOK.setClickable(false);
			btnOK.setBackgroundResource(R.drawable.shape_grey);
		}
	}
	

	/**
	 * Clearing etEmail fires emailWatcher, which writes email_empty and disables OK. The alert is
	 * then blanked on the last line, so the edit mode opens with no message but OK still disabled.
	 */
	private void rebindEmail(){
		tvEmail.setVisibility(View.INVISIBLE);
		etEmail.setText(null);
		etEmail.setVisibility(View.VISIBLE);
		btnEmail.setVisibility(View.INVISIBLE);
		btnOK.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		alertEmail.setText(null);
	}
	
	/**
	 * The URL is built from the user id, the new email and the stored password. The popup is shown
	 * before sending, and each callback closes it before updating views.
	 */
	private void bindEmail(long userId,final String email){
		String url = AppRunInfo.get_alter_email_url(this,userId,email,CzzApplication.user.getPassword());
		Log.i("yyy","bindEmail request sent");
		showPop();
		CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url, PackageHelper.getParamsByPriority(PackageHelper.Priority_high),
				new RequestCallBack<String>(){

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						try{
						closePop();
						// ResponseHelper.alterEmail judges success from the response body and the
						// email that was sent.
						boolean res = ResponseHelper.alterEmail(info.result, email);
						if(res){
							alterEmailSuccess(email);
						}else{
							alterEmailFailure(FLAG_FAILURE);
						}
						}catch(Exception e){
						}
					}

					@Override
					public void onCancelled() {
						try{
						closePop();
						super.onCancelled();
						alterEmailFailure(FLAG_TIMEOUT);
						}catch(Exception e){
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						try{
						closePop();
						alterEmailFailure(FLAG_TIMEOUT);
						}catch(Exception e){
						}
					}
			
		});
	}
	
	/**
	 * Reverses rebindEmail. Clearing the text triggers the watcher, so the alert is blanked after
	 * it.
	 */
	private void cancelEmail(){
		tvEmail.setVisibility(View.VISIBLE);
		etEmail.setVisibility(View.INVISIBLE);
		etEmail.setText(null);
		btnEmail.setVisibility(View.VISIBLE);
		btnOK.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
		alertEmail.setText(null);
	}
	/**
	 * The bind_success text is set after etEmail is cleared, so the watcher's email_empty message
	 * does not overwrite it.
	 */
	private void alterEmailSuccess(String email){

		tvEmail.setText(email);
		tvEmail.setVisibility(View.VISIBLE);
		etEmail.setVisibility(View.INVISIBLE);
		etEmail.setText(null);
		alertEmail.setText(R.string.bind_success);
		btnEmail.setVisibility(View.VISIBLE);
		btnOK.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Stays in edit mode. Clearing the text runs the watcher first, and then this message replaces
	 * its text; for example, flag 0 gives bind_failure and flag 1 gives timeout.
	 */
	private void alterEmailFailure(int flag){
		etEmail.setText(null);
		if(flag==FLAG_FAILURE){
			alertEmail.setText(R.string.bind_failure);
		}else{
			alertEmail.setText(R.string.timeout);
		}
	}
	
	/**
	 * The alterInfo=true extra is passed along with the user id; the new phone is picked up by
	 * onResume when the user returns.
	 */
	private void jumpToBindPhone(){
		try{
		Intent in = new Intent(this,InteractBindPhoneActivity.class);
		in.putExtra("userId", CzzApplication.user.getId());
		in.putExtra("alterInfo", true);
		startActivity(in);
		}catch(Exception e){
		}
	}
	

	/**
	 * DensityUtil converts 200x70 dp to pixels. The popup is centred in the window that tvEmail
	 * belongs to.
	 */
	private void showPop() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		popupWindow = new PopupWindow(this);
		View popView = View.inflate(this, R.layout.popwindow_bind, null);
		popupWindow.setContentView(popView);
		popupWindow.setWidth(DensityUtil.dip2px(this, 200));
		popupWindow.setHeight(DensityUtil.dip2px(this, 70));
		popupWindow.showAtLocation(tvEmail, Gravity.CENTER, 0, 0);
	}
	private void closePop() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}


	@Override
	public void onBackPressed() {
		// Close the popup before the activity finishes.
		closePop();
		super.onBackPressed();
	}

	
}
