/*
 * Shows a swipeable pager of message details, one message per page, starting at the message the
 * caller picked and passed in through the intent. Each page that is shown has its message marked
 * read, both in the in-memory list and in the local linked-list store, keyed by publish time
 * followed by server id. Moving forward or back also asks the server for neighbouring messages and
 * links them into that store. A fling past the last page pulls more messages from the server and
 * rebuilds the list from the store, keeping the pager on the same message. Toolbar buttons delete,
 * favourite, share or rate the current message; share and rate use two popup windows that init
 * builds once and that toggle above their buttons.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.linkedlistmanager.DeleteData;
import com.example.linkedlistmanager.NodeData;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzMsgPagerAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.http.HttpBridge;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.PromptManager;
import com.brivotra.beijingserv.util.ShareUtil;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详细内容界面
 */
public class CzzMsgDetailsActivity extends Activity implements View.OnClickListener {

    private final String TAG = "CzzMsgDetailsActivity";

    private Button btnBack;// 后退
    private TextView tvTitle;// 标题
    private TextView tvDelete;// 删除
    private ImageButton btnShare;
    private ImageButton btnFavorite;
    private ImageButton btnComment;
    private ImageView msgAlertTypeIcon;// 紧急程度图标

    private ViewPager viewPager = null;
    /**
     * Shared store handle used by actionPullDown and getDataFromDb, built from the application
     * context when the activity object is created; other methods open their own local LinkManager
     * with the same arguments.
     */
    LinkManager linkManager = new LinkManager(CzzApplication.getContext(), "bjservice", 0, null);

    /**
     * Built in init over the same list object held in messages; getDataFromDb hands it the
     * refilled list through setList.
     */
    CzzMsgPagerAdapter pagerAdapter;

    // 先靠这个变量来进行数据传递
    private ArrayList messages = null;

    // 当前页码
    private int currentPage = 0;

    /**
     * Page shown before the latest selection, used only to tell a forward swipe from a backward
     * one.
     */
    private int prePageIndex = 0;
    /**
     * Message category filter for reloads: 0 loads all, 1 urgent, 2 announcements, 3 prompts; any
     * other value leaves a reload with no rows.
     */
    private int type = 0;
    /**
     * When set, the back button opens the main tab screen before finishing.
     */
    private boolean arrive = false;
    /**
     * When set, the delete action is hidden.
     */
    private boolean fromSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_czz_msg_details);
        Log.d(TAG,"oncreate");
        // 为定位到消息的哪一条信息作准备
        messages = getIntent().getParcelableArrayListExtra("msgList");
        currentPage = getIntent().getIntExtra("currentPage", 0);
        arrive = getIntent().getBooleanExtra("arrive", false);
        fromSearch = getIntent().getBooleanExtra("fromSearch", false);
        type = getIntent().getIntExtra("type",type);
        // Seeds the previous index with the start page, so the first swipe is compared against
        // where the pager opened.
        prePageIndex = currentPage;
        init();
    }

    /**
     * Wires the toolbar, the pager, the page-change and fling listeners and the two popups; it
     * must run before any click, because popShareMenuShow and popCommentMenuShow read popup
     * windows that are only created at its end.
     */
    private void init() {

        tvTitle = (TextView) findViewById(R.id.tv_title);

        // 删除
        tvDelete = (TextView) findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(this);
        if(fromSearch){
            tvDelete.setVisibility(View.INVISIBLE);
        }
        // 页面后退
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        btnShare = (ImageButton) findViewById(R.id.ibtn_share);
        btnShare.setOnClickListener(this);

        btnFavorite = (ImageButton) findViewById(R.id.ibtn_favorite);
        btnFavorite.setOnClickListener(this);

        btnComment = (ImageButton) findViewById(R.id.ibtn_comment);
        btnComment.setOnClickListener(this);

        /* 消息内容滑动控制器 */
        viewPager = (ViewPager) findViewById(R.id.vp_msg_details);
        pagerAdapter = new CzzMsgPagerAdapter(this, messages);
        viewPager.setAdapter(pagerAdapter);

        // 跳转到当前页
        viewPager.setCurrentItem(currentPage);
        // The opening message counts as read even without a page change, because setCurrentItem on
        // a new adapter does not always fire onPageSelected.
        CzzMessage czzMessage = (CzzMessage) messages.get(currentPage);
        czzMessage.setReadstate(1);
        LinkManager linkManager = new LinkManager(this, "bjservice", 0, null);
        Log.d(TAG,"TuisongId:"+czzMessage.getPublishtime()+czzMessage.getSeversqlid());
        // Store rows are keyed by publish time concatenated with server id, the same key the
        // delete and favourite actions build; the returned node is used directly, so a message
        // missing from the store stops here.
        NodeData nodeData = linkManager.selectOneNode( czzMessage.getPublishtime()+czzMessage.getSeversqlid());
        nodeData.setReadFlag(true);
        linkManager.update(nodeData,nodeData.getCacheId());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                CzzMessage czzMessage = (CzzMessage) messages.get(position);
                czzMessage.setReadstate(1);

                LinkManager linkManager = new LinkManager(CzzMsgDetailsActivity.this, "bjservice", 0, null);
                NodeData nodeData = linkManager.selectOneNode( czzMessage.getPublishtime()+czzMessage.getSeversqlid());
                nodeData.setReadFlag(true);
                linkManager.update(nodeData, nodeData.getCacheId());

                if (position > prePageIndex) {
                    insertNext();
                } else {
                    insertPre(position + 1);
                }

                prePageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 设置监听,主要是处理滑到最后一条时加载更多
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {

                        // 向右划动
                        if (e2.getX() - e1.getX() > 100
                                && Math.abs(velocityX) > 200) {

                            if (currentPage == 0) {

                                ToastUtils.showToast(getApplicationContext(),
                                        R.string.no_message);

                            }

                        } else if (e1.getX() - e2.getX() > 100
                                && Math.abs(velocityX) > 200) {

                            // A leftward swipe on the last page asks the server for 20 more
                            // messages and shows feedback through actionPullDown.
                            if(currentPage == messages.size()-1){
                                ToastUtils.showToast(getApplicationContext(),"已经到最后了，正在加载更多!");
                                actionPullDown(20,true);
                            }
                        }

                        return false;
                    }
                });

        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);

                return false;
            }
        });

        // Both popups are built here, after the pager is set up, so the click handlers can always
        // assume they exist.
        setShareMenuEvent();
        setCommentMenuEvent();
    }

    /**
     * Takes the publish time of messages.get(pos) to find the store's top breakpoint. When that
     * node exists and is not the topmost node, it asks the server for 3 messages with direction
     * code "1" from the breakpoint time. The results are linked in after the breakpoint and the
     * store is trimmed. Nothing happens offline, when no breakpoint is found, or when the
     * breakpoint is already the top.
     */
    private void insertPre(int pos) {
        if (NetworkUtils.isNetworkAvailable(this)) {

            LinkManager linkManager = new LinkManager(this, "bjservice", 0, null);
            CzzMessage czzMessage = (CzzMessage)messages.get(pos);
            NodeData breakNode = linkManager.getTopBreakpoint(czzMessage.getPublishtime());
            NodeData topNode = linkManager.selectTopNode();
            Log.d(TAG,"breakNode:"+(breakNode == null ? null : breakNode.getCacheId())+"\ttopNode:"+(topNode == null ? null : topNode.getCacheId()));
            if (breakNode != null && topNode != null &&!breakNode.getCacheId().equals(topNode.getCacheId()) ) {
                // Turns the stored timestamp's T separator into an encoded space for the URL, so a
                // value shaped like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd%20HH:mm:ss.
                String date = breakNode.getCachePubTime().replace("T", "%20");

                String deviceId = SysUtils.getDeviceID(this);
                final String url = HttpBridge.getPullUrl(deviceId, 3, "1",
                        date);
                Log.d(TAG,"url:"+url);
                HttpUtils httpUtils = new HttpUtils();

                httpUtils.send(
                        HttpRequest.HttpMethod.GET,
                        url,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(
                                    ResponseInfo<String> objectResponseInfo) {
                                try {
                                    JSONObject jsObj = new JSONObject(
                                            objectResponseInfo.result);
                                    JSONArray jsArray = jsObj
                                            .getJSONArray("content");
                                    if (jsArray != null) {
                                        String[] jsons = new String[jsArray
                                                .length()];
                                        for (int i = 0; i < jsArray.length(); i++) {
                                            // Each array entry is decrypted with this activity as
                                            // context before it is treated as message JSON.
                                            String str = SysUtils.Decrypt(
                                                    jsArray.get(i).toString(),
                                                    CzzMsgDetailsActivity.this);
                                            jsons[i] = str;
                                            Log.d(TAG, "json:" + jsons[i]);
                                        }

                                        // 删除节点过滤
                                        String[] jsonss = deleteNodeFilter(jsons);
                                        Log.d(TAG, "newJsonLen:" + jsonss.length);
                                        if (jsonss.length > 0) {
                                            linkManager.insertSuffixLink(breakNode == null ? null : breakNode
                                                    .getCacheId(), jsonss);

                                            // Called only after an insert, to trim the store once
                                            // it grows past its limit.
                                            linkManager.manageExceedNode();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {

                            }
                        });
            }
        }
    }

    /**
     * Mirrors insertPre toward the other end of the store. It finds the breakpoint through
     * getBreakpoint(null, true) and compares it against the bottom node. It asks the server for 10
     * messages with direction code "2" and links them in before the breakpoint with insertPreLink.
     * It does nothing offline, without a breakpoint, or when the breakpoint is the bottom node.
     */
    private void insertNext() {
        if(NetworkUtils.isNetworkAvailable(this)){
            LinkManager linkManager = new LinkManager(this,"bjservice",0,null);
            NodeData breakNode = linkManager.getBreakpoint(null,true);
            NodeData bottomNode = linkManager.selectBottomNode();
            if(breakNode != null && bottomNode != null && !breakNode.getCacheId().equals(bottomNode.getCacheId())){
                String date = breakNode.getCachePubTime().replace("T","%20");

                String deviceId = SysUtils.getDeviceID(this);
                final String url = HttpBridge.getPullUrl(deviceId,10,"2",date);

                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        try {
                            JSONObject jsObj = new JSONObject(objectResponseInfo.result);
                            JSONArray jsArray = jsObj.getJSONArray("content");
                            if( jsArray != null ){
                                String[] jsons = new String[jsArray.length()];
                                for(int i = 0; i < jsArray.length(); i++ ){
                                    String str = SysUtils.Decrypt(jsArray.get(i).toString(),CzzMsgDetailsActivity.this);
                                    jsons[i] = str;
                                }

                                // 删除节点过滤
                                String[] jsonss = deleteNodeFilter(jsons);
                                if(jsonss.length > 0){
                                    linkManager.insertPreLink(breakNode == null ? null : breakNode.getCacheId(),jsonss);
                                    linkManager.manageExceedNode();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {

                    }
                });
            }
        }
    }

    // oldstr表示原始的json字符串数组， 返回值为过滤删除之后的
    private String[] deleteNodeFilter(String[] oldStr) {
        // Returns the input array itself when it is null or empty, or when the delete store has no
        // records; otherwise it returns a new array that keeps the input order.
        DeleteManager deleteManager = new DeleteManager(this, "bjservice", 0,
                null);
        String[] newStr;
        ArrayList<String> arrayList = new ArrayList<String>();
        if (oldStr == null || oldStr.length == 0
                || deleteManager.getCount() == 0) {
            newStr = oldStr;
            return newStr;
        } else {
            for (int i = 0; i < oldStr.length; i++) {
                // Each JSON string is parsed into a NodeData only to read its cache id; for
                // example, 5 entries with 2 of them in the delete store give a 3-entry result.
                NodeData mNodeData = new NodeData(oldStr[i]);
                if (deleteManager.isDeleteNode(mNodeData.getCacheId())) {
                    // 已删除的消息不再加入
                } else {
                    arrayList.add(oldStr[i]);
                }
            }

            newStr = new String[arrayList.size()];
            for (int i = 0; i < arrayList.size(); i++) {
                newStr[i] = arrayList.get(i);
            }
        }
        return newStr;
    }

    private void registerWeChat() {
    }

    /**
     * 界面控件的点击动作处理
     */
    @Override
    public void onClick(View v) {
        // The first switch handles the toolbar; the second maps the four share buttons to a share
        // mode, and its default returns early, so a toolbar click never reaches the sharing code
        // below.
        switch (v.getId()) {

            // 界面后退
            case R.id.btn_back:
                // 如果有选择的弹出菜单，需要先消失掉
                if (popShareWin != null && popShareWin.isShowing()) {
                    popShareWin.dismiss();
                }
                if(popComment != null && popComment.isShowing()){
                    popComment.dismiss();
                }
                // arrive 为真时，后退回到首页
                if (arrive) {
                    startActivity(new Intent(this,TabMainActivity.class));
                }
                finish();
                break;
            // 删除
            case R.id.tv_delete:
                this.btnDeleteClicked();
                break;
            case R.id.ibtn_share:
                // Opening one popup closes the other, so at most one of them is shown at a time.
                if(popComment != null && popComment.isShowing()) popComment.dismiss();
                this.btnShareClicked();
                break;
            case R.id.ibtn_favorite:
                this.btnFavoriteClicked();
                break;
            case R.id.ibtn_comment:
                if(popShareWin != null && popShareWin.isShowing()) popShareWin.dismiss();
                this.btnCommentClicked();
                break;
            default:
                break;
        }

        int eventCode;
        switch (v.getId()){
            case R.id.ib_share_weibo:
                eventCode = ShareUtil.SHARE_WEIBO;
                break;
            case R.id.ib_share_wechat:
                eventCode = ShareUtil.SHARE_WECHAT;
                break;
            case R.id.ib_share_sms:
                eventCode = ShareUtil.SHARE_SMS;
                break;
            case R.id.ib_share_email:
                eventCode = ShareUtil.SHARE_EMAIL;
                break;
            default:
                return;
        }
        // Both popups are closed before sharing, because the share call may leave this screen.
        if (popShareWin != null && popShareWin.isShowing()) popShareWin.dismiss();
        if (popComment != null && popComment.isShowing()) popComment.dismiss();

        // The text to share is built as the title, a colon, the content, a CRLF and a fixed source
        // line; it comes from the pager's live position, so it always matches the visible page.
        CzzMessage mCzzMessage = (CzzMessage)messages.get(viewPager.getCurrentItem());
        StringBuffer strSb = new StringBuffer();
        strSb.append(mCzzMessage.getTitle());
        strSb.append(":");
        strSb.append(mCzzMessage.getContent());
        strSb.append("\r\n");
        strSb.append("（本信息来源于北京服务您，下载链接 http://www.beijing.gov.cn/zhuanti/bjfwn/ )");
        ShareUtil.shareNoticeByMode(this, eventCode, strSb.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private ProgressDialog progressDialog;// 等待对话框
    private PopupWindow popShareWin;
    private View share_menu;
    private ImageButton ib_share_weibo;
    private ImageButton ib_share_wechat;
    private ImageButton ib_share_sms;
    private ImageButton ib_share_email;

    private PopupWindow popComment;
    private View comment_menu;
    private RadioGroup rg_clock;
    private RadioGroup rg_good;
    private Button btn_submit;
    private Button btn_canel;
    private StringBuffer comment;
    private String used;
    private String timed;

    /**
     * Batch size added to the list length in getShowNum when rebuilding from the store.
     */
    private final int SHOW_NUM = 20;
    public final int PULL_UP = SHOW_NUM;

    /**
     * Delete current msg item
     */
    private void btnDeleteClicked() {
        // Only the confirm callback changes anything. It removes the row from the link store and
        // records the same key in the delete store, so deleteNodeFilter later skips it. It calls
        // the delete store's overflow check, drops the message from the list, then clicks back to
        // leave the screen, which also opens the main tab when arrive is set.
        PromptManager.showDeleteDialog(this, new PromptManager.Processor() {
            @Override
            public void onPositiveClick() {
                int position = CzzMsgDetailsActivity.this.viewPager.getCurrentItem();

                 // 删除数据表中的相应记录
                CzzMessage mCzzMessage = (CzzMessage)(CzzMsgDetailsActivity.this.messages.get(position));
                String tuiSongId = mCzzMessage.getPublishtime()+mCzzMessage.getSeversqlid();

                LinkManager linkManager = new LinkManager(CzzMsgDetailsActivity.this, "bjservice", 0, null);
                linkManager.deleteNode(tuiSongId);

                DeleteManager deleteManager = new DeleteManager(CzzMsgDetailsActivity.this,"bjservice",0,null);
                DeleteData deleteData = new DeleteData();
                deleteData.setCacheId(tuiSongId);
                deleteManager.add(deleteData);
                deleteManager.isOverflow();

                CzzMsgDetailsActivity.this.messages.remove(position);
                CzzMsgDetailsActivity.this.btnBack.performClick();
            }

            @Override
            public void onNegativeClick() {
                // 不删除消息
            }
        });
    }

    private void btnShareClicked() {
        popShareMenuShow(btnShare);
    }

    /**
     * Favourites are capped at 20 stored messages: with 19 stored the current one can still be
     * added, with 20 the full toast shows; a message already starred shows a notice and is not
     * written again.
     */
    private void btnFavoriteClicked() {
        int position = viewPager.getCurrentItem();

        CzzMessage mCzzMessage = (CzzMessage)(messages.get(position));

        LinkManager linkManager = new LinkManager(this,"bjservice",0,null);

        if(linkManager.selectStoreCount() < 20){
            NodeData nodeData = linkManager.selectOneNode(mCzzMessage.getPublishtime()+mCzzMessage.getSeversqlid());

            if(nodeData.getStoreFlag()){
                Toast.makeText(this, R.string.collect_already, Toast.LENGTH_SHORT).show();
            }else{
                nodeData.setStoreFlag(true);

                linkManager.update(nodeData,nodeData.getCacheId());

                Toast.makeText(this, R.string.collect_success, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, R.string.collect_full, Toast.LENGTH_SHORT).show();
        }
    }

    private void btnCommentClicked() {
        popCommentMenuShow(btnComment);

    }

    /**
     * Toggles the share popup. The negative y offset, the button height plus the popup height,
     * moves the drop-down from below the button to above it. With a 48 px button and a 300 px
     * popup the offset is -348.
     */
    private void popShareMenuShow(ImageButton parent) {

        int xoff = 0;
        int yoff = - (parent.getHeight() + popShareWin.getHeight());
        if (popShareWin.isShowing()) {
            popShareWin.dismiss();
        } else {
            popShareWin.showAsDropDown(parent,xoff,yoff);
        }
    }

    private void setShareMenuEvent() {
        popShareWin = new PopupWindow(this);
        share_menu = View.inflate(getApplicationContext(),
                R.layout.popwin_share, null);
        popShareWin.setContentView(share_menu);
        popShareWin.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is given in dp and converted to pixels, so the popup keeps the same physical
        // size on any screen density.
        popShareWin.setHeight(DensityUtil.dip2px(this, 100));
        ib_share_weibo = (ImageButton) share_menu
                .findViewById(R.id.ib_share_weibo);
        ib_share_wechat = (ImageButton) share_menu
                .findViewById(R.id.ib_share_wechat);
        ib_share_sms = (ImageButton) share_menu.findViewById(R.id.ib_share_sms);
        ib_share_email = (ImageButton) share_menu
                .findViewById(R.id.ib_share_email);

        ib_share_weibo.setOnClickListener(this);
        ib_share_wechat.setOnClickListener(this);
        ib_share_sms.setOnClickListener(this);
        ib_share_email.setOnClickListener(this);
    }

    /**
     * Builds the rating popup with two radio groups and submit and cancel buttons. Each group
     * change refreshes the two cached choices. The first read happens right here, so the layout
     * must have one button checked in each group, or the RadioButton lookup fails.
     */
    private void setCommentMenuEvent() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在提交 ");
        progressDialog.setMessage("请稍后");

        popComment = new PopupWindow(this);
        comment_menu = View.inflate(getApplicationContext(),
                R.layout.popwin_comment,null);
        popComment.setContentView(comment_menu);
        popComment.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popComment.setHeight(DensityUtil.dip2px(this, 200));

        rg_clock = (RadioGroup) comment_menu.findViewById(R.id.rg_clock);
        rg_good = (RadioGroup) comment_menu.findViewById(R.id.rg_good);
        btn_submit = (Button)comment_menu.findViewById(R.id.btn_submit);
        btn_canel = (Button) comment_menu.findViewById(R.id.btn_canel);

        comment = new StringBuffer();
        getComment();

        RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                getComment();
            }
        };
        rg_clock.setOnCheckedChangeListener(checkedChangeListener);
        rg_good.setOnCheckedChangeListener(checkedChangeListener);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_submit:
                        // used comes from rg_good and timed from rg_clock; the buffer is cleared
                        // after submitting so comments do not pile up.
                        comment.append(used).append(timed);
                        submitCommentToServer();
                        popComment.dismiss();
                        comment.setLength(0);
                        break;
                    case R.id.btn_canel:
                        popComment.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        btn_submit.setOnClickListener(onClickListener);
        btn_canel.setOnClickListener(onClickListener);
    }

    /**
     *   获取用户选择的评论
     */
    public void getComment(){
        timed = getComment(rg_clock);
        used = getComment(rg_good);
    }
    /**
     * Reads the label of the checked button, trimmed, by looking its id up inside the popup's own
     * view.
     */
    public String getComment(RadioGroup radioGroup) {
        return ((RadioButton) comment_menu.findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString().trim();
    }
    /**
     * 提交当前消息的评论到服务器
     */
    protected void submitCommentToServer() {
        CzzMessage czzMsg = (CzzMessage)messages.get(viewPager.getCurrentItem());
        new SendCommentTask().execute(String.valueOf(czzMsg.getSeversqlid()),comment.toString());
    }

    /**
     * Sends one comment in the background and yields true only for a success reply. It yields
     * false with no network, on a non-200 status, on any other result value, on a missing body,
     * and on any exception, including a timeout (30 s to connect, 50 s to read).
     */
    private class SendCommentTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... stringArgs) {
           //  test  net available
            if (!NetworkUtils.isNetworkAvailable(CzzMsgDetailsActivity.this)) {
                return false;
            }

            try {
                String url = AppRunInfo.get_send_comment_url(CzzMsgDetailsActivity.this) +
                        "&msgid=" + stringArgs[0] + "&comment=" + Uri.encode(stringArgs[1]);

                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 50000);

                DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpclient.execute(httpGet);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    return false;
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String jsonString = EntityUtils.toString(entity);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.getString("result").equals("success")) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, so showing the toast here is allowed.
            if (result) {
                Toast.makeText(getApplicationContext(), R.string.send_comment_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }



    private void popCommentMenuShow(ImageButton parent) {
        int xoff = 0;
        // Same placement rule as the share popup: the negative offset lifts the 200 dp popup above
        // the rating button, and a second tap closes it.
        int yoff = - (parent.getHeight() + popComment.getHeight());
        if (popComment.isShowing()) {
            popComment.dismiss();
        } else {
            popComment.showAsDropDown(parent, xoff, yoff);
        }
    }

    /**
     * Loads more messages, then rebuilds the list from the store. Offline, or when no breakpoint
     * exists and showMsg is set, it only reloads the store with room for 20 more. With no
     * breakpoint and showMsg unset, it pulls from the current time instead.
     */
    private void actionPullDown(final int number,final boolean showMsg){
        Log.d(TAG, "actionPullDown");
        if(!NetworkUtils.isNetworkAvailable(this)){
            getDataFromDb(getShowNum());
        }else{
            final NodeData breakNode = linkManager.getBreakpoint(null,true);
            String date;
            if(breakNode != null){
                date = breakNode.getCachePubTime().replace("T", "%20");
                Log.d(TAG,"break:"+breakNode.getCacheId());
            }else{
                if(showMsg){
                    getDataFromDb(getShowNum());
                    return;
                }
                // Builds the same URL date form as a stored time, with the space encoded as %20.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String nowDate = dateFormat.format(new Date());
                date = nowDate.replace(" ","%20");
            }

            String deviceId = SysUtils.getDeviceID(this);
            // Asks for number messages with direction code "2"; the fling handler passes 20.
            String url = HttpBridge.getPullUrl(deviceId, number, "2",
                    date);
            Log.d(TAG,"url:"+url);
            HttpUtils httpUtils = new HttpUtils();

            httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    Log.d(TAG,"successed");
                    // The Runnable is called directly with run(), so parsing, inserting and
                    // reloading all happen inside the success callback.
                    new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsObj = new JSONObject(objectResponseInfo.result);
                                        JSONArray jsArray = jsObj.getJSONArray("content");
                                        if( jsArray != null ){
                                            String[] jsons = new String[jsArray.length()];
                                            Log.d(TAG,"size:"+jsons.length);
                                            for(int i = 0; i < jsArray.length(); i++ ){
                                                String str = SysUtils.Decrypt(jsArray.get(i).toString(),getApplicationContext());
                                                jsons[i] = str;
                                                Log.d(TAG,"str:"+str);
                                            }
                                            String[] jsonss = deleteNodeFilter(jsons);
                                            Log.d(TAG,"newJsonSize="+jsons.length);
                                            // When the batch is too small, nothing is inserted
                                            // and, if asked, a no-more-messages toast shows; the
                                            // reload that follows runs in both cases.
                                            if(jsonss.length > 1){
                                                linkManager.insertPreLink(breakNode == null ? null : breakNode.getCacheId(),jsonss);
                                                linkManager.manageExceedNode();
                                            }else if(showMsg){
                                                ToastUtils.showToast(getApplicationContext(), R.string.no_more_messages);
                                            }
                                            // Asks for the current list length plus 20, so a
                                            // reload can bring in newly linked rows beyond what
                                            // was shown.
                                            getDataFromDb(getShowNum());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d(TAG,"Exception"+e.getMessage());
                                        Message msg = new Message();
                                        msg.what = 1;
                                        if(showMsg){
                                            msg.arg1 = 1;
                                        }else{
                                            msg.arg1 = 0;
                                        }

                                    }
                                }
                            }.run();

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed request only shows a toast when the user triggered it, and leaves
                    // the list unchanged.
                    if(showMsg){
                        ToastUtils.showToast(getApplicationContext(),R.string.getdata_failed);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the message list in place from the store, filtered by type, and then keeps the
     * pager on the message that was visible before. The visible message's server id is saved
     * before clear(), so the list must not be empty on entry.
     */
    private void getDataFromDb(int num) {
        int currentId = ((CzzMessage)messages.get(currentPage)).getSeversqlid();
        messages.clear();
        ArrayList<NodeData> arrNode = null;
        switch (type){
            case 0:
                // Type 0 passes 0 as the category, which is how this code asks for all messages.
                arrNode = linkManager.selectNodeByPage(num,0);
                break;
            case 1:
                arrNode = linkManager.selectNodeByPage(num,CzzMessage.MESSAGE_TYPE_ERGENT);
                break;
            case 2:
                arrNode = linkManager.selectNodeByPage(num,CzzMessage.MESSAGE_TYPE_ANNOUNCEMENT);
                break;
            case 3:
                arrNode = linkManager.selectNodeByPage(num,CzzMessage.MESSAGE_TYPE_PROMPT);
                break;
            default:
                break;
        }
        if(arrNode != null){
            for(NodeData node : arrNode){
                String str = node.getCacheDetail();
                JSONObject jsObj = null;
                try {
                    // A row whose detail is not valid JSON ends the reload at that point; the
                    // entries before it stay in the list, and the adapter and pager are not
                    // updated.
                    jsObj = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jsObj != null){
                    CzzMessage czzMessage = CzzMessage.fromJSON(jsObj);
                    // Read state comes from the store's flag, so messages marked read earlier stay
                    // read after the rebuild.
                    czzMessage.setReadstate(node.getReadFlag() ? 1 : 0);
                    messages.add(czzMessage);
                }else{
                    return;
                }
            }

            pagerAdapter.setList(messages);

            for(int i = 0; i < messages.size(); i++){
                int itemId = ((CzzMessage)messages.get(i)).getSeversqlid();
                // Matching is by server id, not by position, so after a reload of, say, 40 items
                // the page index and the pager are moved to wherever the same message now sits.
                if(currentId == itemId){
                    currentPage = i;
                    viewPager.setCurrentItem(i, false);
                    return;
                }
            }
            // 当前消息不在新列表中时通知应用
            ((CzzApplication)getApplication()).getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
        }
    }

    /**
     * Current list size plus 20; with 15 messages loaded the reload asks for 35.
     */
    private int getShowNum(){
        return messages.size() + SHOW_NUM;
    }

}
