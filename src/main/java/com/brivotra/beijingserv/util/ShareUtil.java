/*
 * Lets the user pick a channel and send a text through it. showShareDialog inflates a layout with
 * four options, wires one shared listener to them, and shows it in an AlertDialog held in a static
 * field. Each click maps the view id to a SHARE_* mode, passes the same activity and text to
 * shareNoticeByMode, then dismisses the dialog. shareNoticeByMode builds and launches one intent
 * per mode and can also be called directly without the dialog.
 */
package com.brivotra.beijingserv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.WeiboDetailActivity;

/** 
 * 功能：分享方式 
 */
public class ShareUtil {

    /**
     * Mode codes that shareNoticeByMode switches on; any other value falls to the default branch
     * and does nothing.
     */
    public static final int SHARE_WEIBO = 100;
    public static final int SHARE_WECHAT = 200;
    public static final int SHARE_SMS = 300;
    public static final int SHARE_EMAIL = 400;

    /**
     * Fallback text for the SMS and email branches when the given content is null or empty;
     * shareMessage2 is the same text preceded by a line break.
     */
    public static final String shareMessage = "推荐您使用《北京服务您》,下载链接http://www.beijing.gov.cn/zhuanti/bjfwn/";
    public static final String shareMessage2 = "\r\n推荐您使用《北京服务您》,下载链接http://www.beijing.gov.cn/zhuanti/bjfwn/";

    /**
     * Shared by all calls: each showShareDialog overwrites it, so a click dismisses whichever
     * dialog was created most recently.
     */
    private static AlertDialog dialog;

    /**
     * 显示分享方式对话框
     */
    public static void showShareDialog(final Activity act, final String shareContent) {
        View view = View.inflate(act, R.layout.dialog_setting_share, null);
        view.setMinimumWidth(DensityUtil.dip2px(act, 250f));  //设置对话框宽高
        view.setMinimumHeight(DensityUtil.dip2px(act, 300f));
        dialog = new AlertDialog.Builder(act).create();
        dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部时Dialog消失
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_setting_share_sms: //短信
                        shareNoticeByMode(act, ShareUtil.SHARE_SMS, shareContent);
                        break;
                    case R.id.tv_setting_share_email: //邮箱
                        shareNoticeByMode(act, ShareUtil.SHARE_EMAIL, shareContent);
                        break;
                    case R.id.tv_setting_share_weibo: //微博
                        shareNoticeByMode(act, ShareUtil.SHARE_WEIBO, shareContent);
                        break;
                    case R.id.tv_setting_share_wechat: //微信
                        shareNoticeByMode(act, ShareUtil.SHARE_WECHAT, shareContent);
                        break;
                    default:
                        break;
                }
                // Runs after every click, the default case included, so the dialog closes once a
                // channel has been launched.
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.tv_setting_share_sms).setOnClickListener(listener);
        view.findViewById(R.id.tv_setting_share_email).setOnClickListener(listener);
        view.findViewById(R.id.tv_setting_share_weibo).setOnClickListener(listener);
        view.findViewById(R.id.tv_setting_share_wechat).setOnClickListener(listener);

        // Zero spacing on all four sides lets the inflated layout fill the dialog edge to edge.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * 分享方式选择
     */
    public static void shareNoticeByMode(Activity act, int shareMode, String shareContent) {
        switch (shareMode){
            case SHARE_WEIBO: //微博
                // The text reaches WeiboDetailActivity under the "Content" key; unlike SMS and
                // email, null or empty content is passed through unchanged.
                Intent i = new Intent(act, WeiboDetailActivity.class);
                Bundle extras = new Bundle();
                extras.putString("Content", shareContent);
                i.putExtras(extras);
                act.startActivity(i);
                break;
            case SHARE_WECHAT: //微信
                // Targets one fixed component in another app; if that app is absent, startActivity
                // throws ActivityNotFoundException, which the catch turns into a short toast
                // instead of a crash.
                try {
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setType("text/plain");
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TEXT", shareContent);
                    act.startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showToast(act, R.string.no_wechat, ToastUtils.Duration.SHORT);
                }
                break;
            case SHARE_SMS: //短信
                Uri smsToUri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
                // Null or "" falls back to shareMessage, so the message composer never opens with
                // a blank body.
                if (shareContent != null && !shareContent.equals("")) {
                    sendIntent.putExtra("sms_body", shareContent);
                } else {
                    sendIntent.putExtra("sms_body", shareMessage);
                }
                sendIntent.setType("vnd.android-dir/mms-sms");
                // 1002 here and 1001 for email are request codes returned to the calling
                // activity's onActivityResult.
                act.startActivityForResult(sendIntent, 1002);
                break;
            case SHARE_EMAIL: //邮箱
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("plain/text");
                if (shareContent != null && !shareContent.equals("")) {
                    email.putExtra(Intent.EXTRA_TEXT, shareContent);
                } else {
                    email.putExtra(Intent.EXTRA_TEXT, shareMessage);
                }
                // The chooser lets the user pick any installed app that accepts ACTION_SEND with
                // this type, titled with the prompt string.
                act.startActivityForResult(Intent.createChooser(email, "请选择邮件发送软件"), 1001);
                break;
            default:
                break;
        }
    }
}
