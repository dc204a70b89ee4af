/*
 * Builds the app's local storage paths and every server request address. getServer() is read again
 * on each call, so setting the system property before the first request redirects all addresses.
 * device() adds the deviceid query that most builders start from, and builders then append further
 * parameters, passing strings through encode and numbers unchanged. Where a builder's comment says
 * the caller appends "&...", the returned string already ends inside a query, so the caller must
 * continue with "&", not "?".
 */
package com.brivotra.beijingserv.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;

/**
 * 运行信息：服务器接口地址与本地文件路径
 * 
 * Every address is built on one base, the system property beijingserv.server (no trailing slash),
 * which defaults to the back end's address. Builders whose callers append "&..." already hold a
 * query; values put in a query are URL-encoded.
 */
public class AppRunInfo {
	/** 本地文件根目录 */
	public static final String PATH_ROOT = Environment.getExternalStorageDirectory().getPath() + File.separator
		+ "beijingserv" + File.separator;

	/** 应用安装包目录 */
	public static final String APP_APK_PATH = PATH_ROOT + "app" + File.separator + "apk" + File.separator;

	/** 文档目录，首次运行时删除 */
	public static final String PATH_DOCUMENT = PATH_ROOT + "document" + File.separator;

	/**
	 * 服务器地址
	 */
	public static String getServer() {
		return System.getProperty("beijingserv.server", "http://203.0.113.10");
	}

	/**
	 * A null value becomes an empty parameter, so a null username yields "&username=". If UTF-8
	 * encoding throws, the raw value goes out unencoded. Example: "a b&c" becomes "a+b%26c".
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Example: device("/alert", ctx) gives getServer() + "/alert?deviceid=andr_" followed by the
	 * encoded Android ID, and the caller then adds "&type=...&level=...".
	 */
	private static String device(String path, Context context) {
		return getServer() + path + "?deviceid=" + encode(SysUtils.getDeviceID(context));
	}

	/** 信息评论，调用者追加 &msgid=&comment= */
	public static String get_send_comment_url(Context context) {
		return device("/comment", context);
	}

	/** 预警说明，调用者追加 &type=&level= */
	public static String get_alert_url(Context context) {
		return device("/alert", context);
	}

	/** 版本检查，调用者追加 &appver= */
	public static String get_last_appversion_url(Context context) {
		return device("/version", context);
	}

	/** 意见反馈，调用者追加 &feedback= */
	public static String get_feedback_url(Context context) {
		return device("/feedback", context);
	}

	/** 建议，调用者追加 &suggest= */
	public static String get_send_suggest_url(Context context) {
		return device("/suggest", context);
	}

	/** 平台回复 */
	public static String get_all_replies_url(Context context) {
		return device("/replies", context);
	}

	/** 应用列表：lastTime 之后发布的应用、下载次数与下架的应用 */
	public static String get_apps_url(Context context, String lastTime) {
		// DateTimeUtils.convertTime yields a value of this kind: yyyyMMddHHmmss, or "0" when the
		// cached time cannot be parsed.
		return device("/apps", context) + "&lastTime=" + encode(lastTime);
	}

	/** 下载次数加一，调用者追加 &id= */
	public static String add_count_url(Context context) {
		return device("/app/count", context);
	}

	/** 应用点赞 */
	public static String add_evaluation_url(int appId) {
		// Unlike the device-based builders, this address carries no deviceid, and the int id goes
		// in unencoded.
		return getServer() + "/app/evaluation?id=" + appId;
	}

	/** 获取短信验证码（JSON 请求体） */
	public static String get_check_code_url() {
		return getServer() + "/checkcode";
	}

	/** 注册，调用者追加 password */
	public static String getRegisterUrl(String username, String telephone, String email, String code) {
		// There is no deviceid here, so the query starts at username; a null field becomes an
		// empty value, not "null".
		return getServer() + "/register?username=" + encode(username) + "&telephone=" + encode(telephone)
			+ "&email=" + encode(email) + "&code=" + encode(code);
	}

	/** 登录，密码在表单中 */
	public static String get_login_url(Context context, String username) {
		return device("/login", context) + "&username=" + encode(username);
	}

	/** 用户是否存在，用户名或电话可为空 */
	public static String get_check_userExist_url(Context context, String username, String telephone) {
		return device("/userExist", context) + "&username=" + encode(username) + "&telephone=" + encode(telephone);
	}

	/** 修改密码，调用者追加新密码 password */
	public static String get_alter_pass_url(Context context, String oldPass, long userId) {
		return device("/alterPassword", context) + "&userId=" + userId + "&oldPassword=" + encode(oldPass);
	}

	/** 修改邮箱 */
	public static String get_alter_email_url(Context context, long userId, String email, String password) {
		return device("/alterEmail", context) + "&userId=" + userId + "&email=" + encode(email) + "&password="
			+ encode(password);
	}

	/** 绑定手机 */
	public static String get_alter_phone_url(Context context, long userId, String telephone, String password) {
		return device("/alterPhone", context) + "&userId=" + userId + "&telephone=" + encode(telephone)
			+ "&password=" + encode(password);
	}

	/** 征集调查列表：action 1 比 id 新（-1 为首页），2 比 id 旧，3 仅 id */
	public static String get_collections_url(long userId, long id, int action) {
		// Example: get_collections_url(5, -1, 1) gives base +
		// "/collections?userId=5&id=-1&action=1", which is the first page under the action rule
		// above.
		return getServer() + "/collections?userId=" + userId + "&id=" + id + "&action=" + action;
	}

	/** 提交征集意见（JSON 请求体） */
	public static String get_summit_collection_url(long userId) {
		return getServer() + "/collection/submit?userId=" + userId;
	}

	/** 调查问卷页面 */
	public static String get_questionnaire_url(String weburl, long userId, String username, long collectionId) {
		return getServer() + "/questionnaire?weburl=" + encode(weburl) + "&userId=" + userId + "&username="
			+ encode(username) + "&id=" + collectionId;
	}

	/** 提交诉求（JSON 请求体） */
	public static String getSendByPhoneUrl() {
		return getServer() + "/complaint";
	}

	/** 上传诉求图片（multipart） */
	public static String getSendImageUrl(int userId) {
		// userId is an int here, while the other builders take long user ids.
		return getServer() + "/complaint/image?userId=" + userId;
	}

	/** 诉求回复（JSON 请求体，加密应答） */
	public static String getInteractFeedBackUrl() {
		return getServer() + "/complaint/feedback";
	}

	/** 诉求评价（JSON 请求体） */
	public static String getSendVoteUrl() {
		return getServer() + "/complaint/vote";
	}
}
