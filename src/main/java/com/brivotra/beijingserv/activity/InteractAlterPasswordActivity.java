/*
 * Changes the logged-in user's password. Each of the three fields (old, new, repeat) has a watcher
 * that sets its own flag, and each watcher's afterTextChanged calls checkAll, which makes btn_ok
 * clickable only when all three flags are true. btn_ok calls changePwd, which calls sendRequest;
 * sendRequest checks the network and POSTs the old and new passwords. On success it stores the new
 * password, encrypted, in shared preferences and in UserManager, then changePwdSucceed locks the
 * form and turns the two buttons into re-login and return.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.UserManager;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.User;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DesCoder;
import com.brivotra.beijingserv.util.NetworkUtils;

public class InteractAlterPasswordActivity extends Activity {
	
	private EditText old_password,new_password,re_password;
	private TextView oldAlert,newAlert,reAlert;
    private TextView btn_ok,btn_cancel;
    private TextView success_alert;
    private Button btn_back;
    private ProgressBar	progressbar;
    /**
     * All three flags start false, so the checkAll at the end of onCreate greys out OK until every
     * field passes.
     */
    private boolean oldFlag=false,newFlag=false,reFlag = false;
	 
		

	/**
	 * Shared by the cancel and back buttons; it finishes without setting a result.
	 */
	private View.OnClickListener backListener = new View.OnClickListener(){
		 
 
		 public void onClick(View v) {
			 finish();
		 }
	};
	 

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password); 
        CzzApplication.addActivity(this);
        old_password = (EditText) findViewById(R.id.old_password);
        old_password.addTextChangedListener(oldWatcher);
        new_password = (EditText) findViewById(R.id.new_password);
        new_password.addTextChangedListener(newWatcher);
        re_password = (EditText) findViewById(R.id.re_password);
        re_password.addTextChangedListener(reWatcher);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        success_alert = (TextView) findViewById(R.id.success_alert);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        oldAlert = (TextView) findViewById(R.id.old_password_alert);
        newAlert = (TextView) findViewById(R.id.new_password_alert);
        reAlert = (TextView) findViewById(R.id.re_password_alert);
        
        btn_ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				changePwd();
			}
		});
        btn_cancel.setOnClickListener(backListener);
        btn_back.setOnClickListener(backListener);
        checkAll();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hide the spinner and the result message whenever the screen leaves the foreground.
		progressbar.setVisibility(View.GONE);
		success_alert.setVisibility(View.INVISIBLE);
		super.onPause();
	}

	/**
	 * Example: old and new are valid but the repeat does not match yet, so reFlag is false and OK
	 * stays grey.
	 */
	private void checkAll(){
		if(oldFlag && newFlag && reFlag)
			alterBtn(true);
		else
			alterBtn(false);
	}
	
	private void alterBtn(boolean enable){
		if(enable){
			btn_ok.setClickable(true);
			btn_ok.setBackgroundResource(R.drawable.bg_interact_login);
		}else{
			btn_ok.setClickable(false);
			btn_ok.setBackgroundResource(R.drawable.shape_grey);
		}
	}
	
	/**
	 * Both passwords are trimmed before sending, whereas the watchers validated the untrimmed
	 * text.
	 */
	private void changePwd(){

		sendRequest(CzzApplication.user.getId(),
				old_password.getText().toString().trim(),
				new_password.getText().toString().trim());
	}
	
	/**
	 * With no network, only a dialog is shown and nothing is sent. Otherwise the spinner shows and
	 * OK is made unclickable until a callback runs.
	 */
	public void sendRequest(long userId,String oldPass, final String pass){
		
		if(!NetworkUtils.isNetworkAvailable(this)){
			InteractHepler.showAlertDialog(this, R.string.alter_pass_title, R.string.no_network_message);
		}else{
			// The old password and user id go into the URL through AppRunInfo, and the new
			// password is added as the "password" query parameter.
			String url = AppRunInfo.get_alter_pass_url(this,oldPass, userId);
			RequestParams params = PackageHelper.getParamsByPriority(PackageHelper.Priority_high);
			params.addQueryStringParameter("password",pass);
			progressbar.setVisibility(View.VISIBLE);
			btn_ok.setClickable(false);
			CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url, params, 
					new RequestCallBack<String>(){

						public void onSuccess(ResponseInfo<String> info) {
							try{
							btn_ok.setClickable(true);
							progressbar.setVisibility(View.GONE);
							// ResponseHelper.alterPassword decides success from the response body
							// and the new password.
							boolean res = ResponseHelper.alterPassword(info.result,pass);
							if(res){
								SharedPreferences sp = getApplicationContext().getSharedPreferences("preference_info", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								// The seed comes from "password_ran_num", defaulting to 0. The
								// same seed encrypts the copy saved as "key_password" and the one
								// stored with the User in UserManager, so the two copies match.
								int seed = sp.getInt("password_ran_num", 0);
								editor.putString("key_password", DesCoder.encrypt(pass,seed));
								editor.commit();
								changePwdSucceed();
								success_alert.setText(R.string.alter_password_success);
								new UserManager(InteractAlterPasswordActivity.this).add(new User(CzzApplication.user.getUsername(),DesCoder.encrypt(pass,seed),seed));
								
							}else{
								success_alert.setText(R.string.alter_password_failure);
							}
							success_alert.setVisibility(View.VISIBLE);
							
							}catch(Exception e){
							}
						};
						
						// Treated like a failure: OK is re-enabled, the spinner is hidden and
						// network_timeout is written into the message.
						public void onCancelled() {
							try{
							btn_ok.setClickable(true);
							progressbar.setVisibility(View.GONE);
							success_alert.setText(R.string.network_timeout);
							}catch(Exception e){
							}
							super.onCancelled();
						};
						
						public void onFailure(HttpException error, String msg) {
							try{
							btn_ok.setClickable(true);
							progressbar.setVisibility(View.GONE);
							success_alert.setText(R.string.network_timeout);
							success_alert.setVisibility(View.VISIBLE);
							}catch(Exception e){
							}
						};
				
			});
		}
	}
	
   private TextWatcher oldWatcher = new TextWatcher(){

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// The flag is reset first, so any text that is not an exact match for
		// CzzApplication.user's password leaves it false.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			oldFlag = false;
			if(!TextUtils.isEmpty(s)){
				String old = s.toString();
				if(CzzApplication.user.getPassword().equals(old)){
					oldFlag = true;
					oldAlert.setTextColor(Color.GREEN);
					oldAlert.setText(R.string.right);
				}else{
					oldAlert.setTextColor(Color.RED);
					oldAlert.setText("密码不正确。");
				}
			}else{
				oldAlert.setTextColor(Color.RED);
				oldAlert.setText("密码不能为空。");
			}
			
		}

		public void afterTextChanged(Editable s) {
			checkAll();
		}
	   
   };
	
	private TextWatcher newWatcher = new TextWatcher(){
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			newFlag = false;
			if(!TextUtils.isEmpty(s)){
				// The new password is rejected if the old field is empty or the two are equal; for
				// example, old "abc123" and new "abc123" stay red. Otherwise
				// InteractHepler.checkPassword decides.
				if(TextUtils.isEmpty(old_password.getText()) || s.toString().equals(old_password.getText().toString())){
					newAlert.setTextColor(Color.RED);
				}
				else if(InteractHepler.checkPassword(s.toString())){
					newFlag = true;
					newAlert.setTextColor(Color.GREEN);

				}else{
					newAlert.setTextColor(Color.RED);
				}
				
			}
			else{
				newAlert.setTextColor(Color.RED);
			}
			// Re-validates the repeat field against the edited new password. reWatcher reads only
			// s, so the zero positions are placeholders, and this watcher's own checkAll then sees
			// the refreshed reFlag.
			if(!TextUtils.isEmpty(re_password.getText())){
				reWatcher.onTextChanged(re_password.getText(), 0, 0, 0);
			}
		}

		public void afterTextChanged(Editable s) {
			checkAll();
		}
	};
	
	private TextWatcher reWatcher = new TextWatcher(){

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// reFlag becomes true only when this field and the new password are both non-empty and
			// equal.
			reFlag = false;
			if(!TextUtils.isEmpty(s)){
				if(!TextUtils.isEmpty(new_password.getText())){
					if(new_password.getText().toString().equals(s.toString())){
						reFlag = true;
						reAlert.setTextColor(Color.GREEN);
						reAlert.setText(R.string.right);
					}else{
						reAlert.setTextColor(Color.RED);
						reAlert.setText("两次密码不一致");
					}
				}else{
					reAlert.setTextColor(Color.RED);
					reAlert.setText("您还未输入新密码。");
				}
			}else{
				reAlert.setTextColor(Color.RED);
				reAlert.setText(R.string.re_pass_empty);
			}
		}

		public void afterTextChanged(Editable s) {
			checkAll();
		}
	};

	/**
	 * Disables every field and clears the alerts. OK then returns RESULT_CODE to the caller and
	 * finishes, while cancel just finishes.
	 */
	private void changePwdSucceed(){
		disableText();
		btn_ok.setText(R.string.re_login);
		btn_cancel.setText(R.string.return_to_manager);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// result code telling the caller the password was changed
				setResult(InteractActivity.RESULT_CODE);
				finish();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * With the fields disabled, the watchers no longer receive input, so the flags stay as they
	 * were.
	 */
	private void disableText(){
		oldAlert.setText(null);
		newAlert.setText(null);
		reAlert.setText(null);
		old_password.setEnabled(false);
		new_password.setEnabled(false);
		re_password.setEnabled(false);
	}
}
