/*
 * Lets the user repost a shared text to Sina Weibo with an added comment, with the two together
 * kept within 140 characters. onCreate shows the text from the Intent extra "Content" and keeps a
 * remaining-character counter in step with the edit box. Sending checks the length and the
 * network, then starts authorization. Its onResult callback posts refreshView to the shared
 * Handler, and refreshView posts the comment plus source text and closes the screen once the
 * helper reports valid authorization. onActivityResult hands the sign-on result back to the helper
 * so this chain can finish.
 */
package com.brivotra.beijingserv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SinaWeiboUtil;
import com.brivotra.beijingserv.util.ToastUtils;

public class WeiboDetailActivity extends SherlockActivity {
    
    private static final String TAG = "WeiboDetailActivity";
    private static final int  MAX_LENGTH         = 140;
    private EditText EditTextView;
    private TextView Sourcetextview;
    private TextView sendtextview;
    private Button backtextview;
    private TextView tv_num;
    private static Handler mHandler = null;
    private String sourceContent = "";
    private Context mContext=null;
    private Boolean isAuthValid = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_detail);
        /**添加到Activity栈**/
 		CzzApplication.addActivity(this);
        mContext=this;
        Intent intent = getIntent();
        // The leading space separates the user's comment from the source text once they are
        // joined, and it counts toward the limit.
        sourceContent = " "+intent.getExtras().getString("Content");
        Sourcetextview = (TextView) this.findViewById(R.id.weibo_source);
        Sourcetextview.setText(sourceContent);
        // Characters left for the comment. For example, a 39-character Content becomes 40 with the
        // space, which leaves 100. The watcher subtracts the typed length from this fixed value.
        final int num = MAX_LENGTH  - sourceContent.length();
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_num.setText(""+num);
        backtextview = (Button) findViewById(R.id.weiboback);
        backtextview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        sendtextview = (TextView) this.findViewById(R.id.weibosend);
        sendtextview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // EditTextView is assigned further down in onCreate, but clicks arrive only after
                // onCreate returns, so it is set by then. The comment comes first and the source
                // second, in the same order refreshView posts them.
                if(( EditTextView.getText() + sourceContent ).length() > MAX_LENGTH ){
                    ToastUtils.showToast(WeiboDetailActivity.this, "您输入的的文字过长");
                }else if(NetworkUtils.isNetworkAvailable(mContext)){
                    SinaWeiboUtil.getInstance(mContext).auth(new WeiboListener(){
                        @Override
                        public void onResult() {
                            // Going through the shared Handler makes refreshView run on that
                            // Handler's thread, not on whichever thread delivers onResult.
                            WeiboDetailActivity.getHandler().post(new Runnable(){
                                @Override
                                public void run() {
                                    refreshView();
                                }});
                        }
                    });
                }
            }
        });
        
        EditTextView = (EditText) this.findViewById(R.id.weibo_edit);
        EditTextView.setFocusable(true);
        EditTextView.setFocusableInTouchMode(true);
        EditTextView.requestFocus();  
        EditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }
            
            private CharSequence temp;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // With 100 left and 10 typed, the counter shows 90. It goes negative once the user
                // types past the limit, and the send check then refuses with a toast.
                int number = num - s.length();
                tv_num.setText("" + number);
            }
        });
    }
    private void refreshView() {
        SinaWeiboUtil.getInstance(mContext).initSinaWeibo(new WeiboListener(){

            @Override
            public void init(boolean isValid) {
                // Only this callback writes isAuthValid. Nothing is posted when the helper reports
                // false.
                isAuthValid = isValid;
                if (isAuthValid) {
                    SinaWeiboUtil.getInstance(mContext).update( EditTextView.getText()+ sourceContent, null, null);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新浪微博SSO授权请求码
        if(requestCode == 32973){
            SinaWeiboUtil.getInstance(mContext).authCallBack(requestCode, resultCode, data);
        }
    }
    
    /**
     * Creates one Handler lazily and shares it across every instance. It binds to the Looper of
     * the thread that first calls this method.
     */
    public static Handler getHandler(){
        if (mHandler==null) {
            mHandler = new Handler();
        }
        return mHandler;
    }
    
    /**
     * Callback type with empty default bodies, so callers override only what they need: init for
     * initSinaWeibo and onResult for auth.
     */
    public class WeiboListener{
        /**
        * 微博初始化监听器
        * 
        * @param isAuthValid 是否授权成功
        */
        public void init(boolean isAuthValid) {
        }
        /**
        * sso授权回调
        */
        public void onResult() {
        }
    
    }
}
