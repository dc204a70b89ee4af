/*
 * Runs a chat-style complaint conversation that first collects a title and then text and photo
 * entries, keeping them in mList for the ListView adapter and writing each one through
 * ComplaintManager under recordId. onCreate either seeds a new conversation with system prompts or
 * reloads a saved one. onClick then drives sending, attaching images and submitting. Submission
 * and voting run on SubmitThread and VoteThread; their results come back as message codes 0 to 3
 * to the handler, which changes views and stored state on the main thread. The flags isSubmit and
 * haveTitle gate which actions are allowed, and oldTime with limitTime decides which entries show
 * a timestamp.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzComplaintAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.models.CzzComplain;
import com.brivotra.beijingserv.models.CzzInteract;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener, so the single onClick below serves every control that
 * init registers, choosing the action by view id.
 */
public class CzzInteractComplaintActivity extends SherlockActivity implements
		OnClickListener {
	public final String TAG = CzzInteractComplaintActivity.class
			.getSimpleName();
	private TextView btnSubmit;
	private ImageView btnAdd;
	private TextView btnSend;
	private Button btnBack;
	private EditText etInput;
	private ImageView ivOpenCamera;
	private ImageView ivOpenPicture;
	private LinearLayout layoutAdd;// 包含相机图标的布局
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	private final int IMAGE_REQUEST_CODE = 101;
	private final int CAMERA_REQUEST_CODE = 102;
	private CzzComplaintAdapter complaintAdapter;
	private ListView listView;
	/**
	 * Key for every ComplaintManager read and write in this screen; it defaults to 0 when the
	 * intent carries no "recordId" extra.
	 */
	private int recordId = 0;
	/**
	 * Once true, send, submit, camera and picture all refuse with a toast; the handler sets it
	 * after a successful submission.
	 */
	private boolean isSubmit = false;
	/**
	 * False until the first text entry is sent; that text becomes the title and images are refused
	 * until then.
	 */
	private boolean haveTitle = false;
	/**
	 * Shared with complaintAdapter; every entry added here is also passed to addComplaints, so the
	 * screen and the stored rows stay in step.
	 */
	private ArrayList<CzzComplain> mList = null;
	/**
	 * Time in milliseconds of the last entry that was marked to show its timestamp.
	 */
	public long oldTime = 0;
	/**
	 * Five minutes: an entry shows its time only if more than 300000 ms have passed since oldTime.
	 * For example, with oldTime at 0, a message at 240000 gets no time, while one at 300001 shows
	 * it and becomes the new oldTime.
	 */
	private final long limitTime = 300000;// 毫秒
	private ComplaintManager complaintManager = null;
	/**
	 * Set when the confirm button is pressed, and dismissed by the handler in both the success
	 * case and the failure case.
	 */
	private DialogInterface submitDialog = null;
	/**
	 * Built by addListViewFooter; the handler reads its FooterHolder back through getTag after a
	 * vote succeeds.
	 */
	private View footerView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interact_complaint);
		CzzApplication.addActivity(this);
		complaintManager = new ComplaintManager(this,
				"bjservice", Context.MODE_PRIVATE, null);
		// The three extras pick the branch below: a fresh record has neither isSubmit nor
		// haveTitle set.
		recordId = getIntent()
				.getIntExtra("recordId", 0);
		isSubmit = getIntent().getBooleanExtra(
				"isSubmit", false);
		haveTitle = getIntent().getBooleanExtra(
				"haveTitle", false);
		// New conversation: seed a greeting and a title prompt and store both, so the list already
		// has 2 entries before the user types anything.
		if (!isSubmit && !haveTitle) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createTime = df.format(new Date());
			mList = new ArrayList<CzzComplain>();
			CzzComplain complain0 = new CzzComplain();
			complain0.setRecordId(recordId);
			complain0.setSystemMsg(true);
			complain0.setMessage("您好！请按照提示输入咨询投诉的相关内容。");
			complain0.setTime(createTime);
			// Only the first seeded entry shows its time; it starts the five-minute window and
			// updateInteract is told the same time.
			long newTime = System.currentTimeMillis();
			complain0.setShowTime(true);
			oldTime = newTime;
			complaintManager.updateInteract(recordId, newTime);
			mList.add(complain0);
			complaintManager.addComplaints(complain0);// 添加到数据库

			CzzComplain complain = new CzzComplain();
			complain.setRecordId(recordId);
			complain.setSystemMsg(true);
			complain.setMessage("请问您要投诉的标题是什么？");
			complain.setTime(createTime);
			mList.add(complain);
			complaintManager.addComplaints(complain);// 添加到数据库
		} else {
			mList = (ArrayList<CzzComplain>) complaintManager
					.getComplaints(recordId);// 更新列表
			CzzInteract czzInteract = complaintManager.getCzzInteract(recordId);
			oldTime = czzInteract.getLastShowTime();// 获取最后一次展现时间
			if (czzInteract.getHasNewReply() == 1) {
				czzInteract.setHasNewReply(0);
				complaintManager.updateCzzInteract(czzInteract);// 更新
			}
		}
		listView = (ListView) findViewById(R.id.listView);
		complaintAdapter = new CzzComplaintAdapter(this, mList);
		listView.setAdapter(complaintAdapter);
		// Scrolls to the newest entry when the screen opens.
		listView.setSelection(complaintAdapter.getCount() - 1);// 设置默认为最后一行
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// init runs after the adapter is set, so the send and submit handlers find mList and
		// complaintAdapter ready.
		init();
	}

	/**
	 * Builds a text header with the greeting; ListView header views are added before the adapter
	 * is set.
	 */
	private void addListViewHeader(ListView listView) {
		TextView tv = new TextView(this);
		tv.setTextSize(18);
		tv.setPadding(10, 5, 10, 5);
		tv.setBackgroundResource(R.drawable.bg_interact_header);
		tv.setTextColor(Color.WHITE);
		tv.setText("\t\t您好！请按照提示输入咨询投诉的相关内容。");
		listView.addHeaderView(tv);// 使用这种方式，在调用adapter前要先调用方法
	}

	/**
	 * Builds the rating footer and keeps its widgets in a FooterHolder stored as the view's tag,
	 * so the handler can lock them later.
	 */
	private void addListViewFooter(ListView listView) {
		footerView = LayoutInflater.from(this).inflate(
				R.layout.view_complaint_vote, null);
		final FooterHolder holder = new FooterHolder();
		holder.radio1 = (RadioButton) footerView.findViewById(R.id.radio1);
		holder.radio2 = (RadioButton) footerView.findViewById(R.id.radio2);
		holder.radio3 = (RadioButton) footerView.findViewById(R.id.radio3);
		holder.voteSubmit = (TextView) footerView
				.findViewById(R.id.vote_submit);
		holder.layout = (RelativeLayout) footerView.findViewById(R.id.rl_vote);
		footerView.setTag(holder);
		OnClickListener listener = new OnClickListener() {// 评价
			@Override
			public void onClick(View v) {
				// Maps the checked radio to 1, 2 or 3; with none checked it shows a toast and
				// sends nothing.
				int vote = 0;
				if (holder.radio1.isChecked()) {
					vote = 1;
				} else if (holder.radio2.isChecked()) {
					vote = 2;
				} else if (holder.radio3.isChecked()) {
					vote = 3;
				} else {
					Toast.makeText(CzzInteractComplaintActivity.this, "请先选择！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				new VoteThread(vote).start();
			}
		};

		holder.voteSubmit.setOnClickListener(listener);
		listView.addFooterView(footerView);
		CzzInteract czzInteract = complaintManager.getCzzInteract(recordId);
		// The rating area shows only when the record is marked finished; a stored voteType other
		// than 0 preselects that radio and locks the controls so the user cannot vote twice.
		if (czzInteract.getIsFinish() == 0) {// 未完成
			holder.layout.setVisibility(View.GONE);
		} else {
			if (czzInteract.getVoteType() != 0) {
				switch (czzInteract.getVoteType()) {
				case 1:
					holder.radio1.setChecked(true);
					break;
				case 2:
					holder.radio2.setChecked(true);
					break;
				case 3:
					holder.radio3.setChecked(true);
					break;
				}
				holder.radio1.setEnabled(false);
				holder.radio2.setEnabled(false);
				holder.radio3.setEnabled(false);
				holder.voteSubmit.setBackgroundResource(R.drawable.shape_grey);
				holder.voteSubmit.setText("已评论");
				holder.voteSubmit.setClickable(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the seeding in onCreate: leaving a fresh conversation before a title was sent
		// removes its record.
		if (!isSubmit && !haveTitle) {// 未提交且未填内容，删除记录
			complaintManager.deleteCzzInteract(recordId);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches re-encode the picture as JPEG at quality 50 into complaint/image under
		// external storage, named by the current time as yyyyMMddHHmmss.jpg, and then hand that
		// path to addResultPic.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAMERA_REQUEST_CODE) {
				// The camera was told in onClick to write its full-size image to temp.jpg, so the
				// picture is read back from that same file.
				String path = Environment.getExternalStorageDirectory()
						.toString();
				String name = "temp.jpg";
				Bitmap bitmap = BitmapFactory
						.decodeFile(path + "/" + name);
				File file = new File(path + "/complaint/image/");
				if (!file.exists()) {
					file.mkdirs();
				}
				// 以拍摄时间作为图片名字
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String img_name = df.format(new Date()) + ".jpg";
				String img_path = path + "/complaint/image/" + img_name;
				try {
					FileOutputStream outputStream = new FileOutputStream(
							img_path);
					bitmap.compress(CompressFormat.JPEG, 50, outputStream);
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "未获得图片，没有权限！", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				addResultPic(img_path);// 将照片添加到列表
			}
			if (requestCode == IMAGE_REQUEST_CODE) {
				String img_path = null;
				// Gallery result: the returned content Uri is decoded through MediaStore; any
				// failure leaves img_path null, which leads to the toast below.
				if (data.getData() != null) {
					Uri uri = data.getData();
					try {
						ContentResolver resolver = getContentResolver();
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								resolver, uri);// 先得到bitmap图片
						String path = Environment
								.getExternalStorageDirectory().toString();
						File file = new File(path + "/complaint/image/");
						if (!file.exists()) {
							file.mkdirs();
						}
						// 以当前时间作为图片名字
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String name = df.format(new Date()) + ".jpg";
						img_path = path + "/complaint/image/" + name;
						FileOutputStream outputStream = new FileOutputStream(
								img_path);
						bitmap.compress(CompressFormat.JPEG, 50, outputStream);
						outputStream.flush();
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						img_path = null;
					}
				}
				if (img_path == null) {
					Toast.makeText(this, "未获得图片，没有权限！", Toast.LENGTH_SHORT)
							.show();
				} else {
					addResultPic(img_path);
				}
			}
		}
	}

	/**
	 * 添加拍照图片到列表
	 */
	private void addResultPic(String img_path) {
		// 获得当前时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = df.format(new Date());
		CzzComplain complain = new CzzComplain();
		complain.setSystemMsg(false);
		complain.setRecordId(recordId);
		complain.setImgUrl(img_path);
		complain.setTime(time);
		mList.add(complain);
		complaintManager.addComplaints(complain);// 添加到数据库
		complaintAdapter.notifyDataSetChanged();
		listView.setSelection(listView.getBottom());
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		btnSubmit = (TextView) findViewById(R.id.btn_submit);
		btnAdd = (ImageView) findViewById(R.id.btn_add);
		btnSend = (TextView) findViewById(R.id.btn_send);
		etInput = (EditText) findViewById(R.id.et_input);
		layoutAdd = (LinearLayout) findViewById(R.id.layout_add);
		ivOpenCamera = (ImageView) findViewById(R.id.btn_open_camera);
		ivOpenPicture = (ImageView) findViewById(R.id.btn_open_picture);
		btnSubmit.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		ivOpenCamera.setOnClickListener(this);
		ivOpenPicture.setOnClickListener(this);
		etInput.setOnClickListener(this);
		etInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (layoutAdd.getVisibility() == View.VISIBLE) {
						layoutAdd.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every branch that acts on the conversation first hides the attachment panel.
		switch (v.getId()) {
		case R.id.btn_submit:// 提交
			if (layoutAdd.getVisibility() == View.VISIBLE) {
				layoutAdd.setVisibility(View.GONE);
			}
			if (!isSubmit) {
				// Needs a title and more than 4 entries. A fresh record has 2 prompts, and sending
				// the title adds the title and a content prompt to reach 4, so at least one
				// content text or image is required.
				if (!haveTitle || mList.size() <= 4) {// 无输入无标题或列表小于等于4
					Toast.makeText(CzzInteractComplaintActivity.this,
							"标题和内容不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// The network check comes before the confirm dialog, so no dialog opens while
					// offline.
					if (!NetworkUtils.isNetworkAvailable(this)) {
						ToastUtils.showToast(CzzInteractComplaintActivity.this,
								R.string.no_network_message);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage("确认提交吗？");
						builder.setTitle("提示");
						// The positive button, labelled as cancel, only closes the dialog; the
						// negative button, labelled as confirm, starts the submission.
						builder.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Kept so the handler can dismiss the dialog once
												// the network result arrives. The button closes the
												// dialog, so submit stays off while SubmitThread runs.
												submitDialog = dialog;
												btnSubmit.setClickable(false);
												new SubmitThread().start();
											}
										});
						builder.create().show();
					}

					// 未提交且有输入且有标题且列表大于4
				}
			} else {
				Toast.makeText(this, "该诉求已提交，请新建诉求!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_add:// 添加相机图标
			// Hides the soft keyboard before toggling the camera and gallery panel so the panel is
			// not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			if (layoutAdd.getVisibility() == View.GONE) {
				layoutAdd.setVisibility(View.VISIBLE);
			} else {
				layoutAdd.setVisibility(View.GONE);
			}
			break;
		case R.id.et_input:
			if (layoutAdd.getVisibility() == View.VISIBLE) {
				layoutAdd.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_send:// 发送
			if (layoutAdd.getVisibility() == View.VISIBLE) {
				layoutAdd.setVisibility(View.GONE);
			}
			if (!isSubmit) {
				// Empty input is ignored without a message.
				if (etInput.getText() != null
						&& etInput.getText().toString().length() > 0) {
					String message = etInput.getText().toString();
					// 获得当前时间
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = df.format(new Date());
					CzzComplain complain = new CzzComplain();
					complain.setSystemMsg(false);
					complain.setMessage(message);
					complain.setTime(time);
					complain.setRecordId(recordId);
					long newTime = System.currentTimeMillis();
					// Applies the five-minute timestamp rule and records the new show time with
					// updateInteract.
					if (newTime - oldTime > limitTime) {
						complain.setShowTime(true);
						oldTime = newTime;
						complaintManager.updateInteract(recordId, newTime);
					}
					mList.add(complain);
					complaintManager.addComplaints(complain);// 添加到数据库
					complaintAdapter.notifyDataSetChanged();
					listView.setSelection(listView.getBottom());
					etInput.setText(null);
					// The first text sent is the title: a prompt asking for the content is
					// appended and the text is saved as the record's title.
					if (!haveTitle) {
						haveTitle = true;
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String t = sdf.format(new Date());
						CzzComplain mComplain = new CzzComplain();
						mComplain.setSystemMsg(true);
						mComplain
								.setMessage("请问您要投诉的内容是什么（包括：投诉内容、联系方式、图片等）？完成后请点击屏幕右上角的”提交“按键，确认提交后，您的诉求才可提交成功。");
						mComplain.setTime(t);
						mComplain.setRecordId(recordId);
						// Time is read again for the prompt; since oldTime may have just been
						// reset for the title, the prompt normally shows no time.
						newTime = System.currentTimeMillis();
						if (newTime - oldTime > limitTime) {
							mComplain.setShowTime(true);
							oldTime = newTime;
							complaintManager.updateInteract(recordId, newTime);
						}
						mList.add(mComplain);
						complaintManager.addComplaints(mComplain);// 添加到数据库
						complaintAdapter.notifyDataSetChanged();
						listView.setSelection(listView.getBottom());
						CzzInteract czzInteract = complaintManager
								.getCzzInteract(recordId);
						czzInteract.setTitle(message);
						complaintManager.updateCzzInteract(czzInteract);
					}
				}
			} else {
				Toast.makeText(this, "该诉求已提交，请新建诉求!", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_open_camera:
			if (!isSubmit) {
				// Images are refused until a text title exists, since the title must be text.
				if (!haveTitle) {
					Toast.makeText(this, "标题不能为图片！", Toast.LENGTH_SHORT).show();
				} else {
					// 打开相机
					Intent iCamera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					String path = Environment.getExternalStorageDirectory()
							.toString();
					String name = "temp.jpg";
					// Same file that the CAMERA_REQUEST_CODE branch of onActivityResult decodes.
					Uri uri = Uri.fromFile(new File(path, name));
					iCamera.putExtra("orientation", 0);
					iCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(iCamera, CAMERA_REQUEST_CODE);
				}
			} else {
				Toast.makeText(this, "该诉求已提交，请新建诉求!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_open_picture:
			if (!isSubmit) {
				if (!haveTitle) {
					Toast.makeText(this, "标题不能为图片！", Toast.LENGTH_SHORT).show();
				} else {
					// 打开图库
					Intent iPhoto = new Intent(Intent.ACTION_GET_CONTENT);
					iPhoto.setType("image/*");
					startActivityForResult(iPhoto, IMAGE_REQUEST_CODE);
				}
			} else {
				Toast.makeText(this, "该诉求已提交，请新建诉求!", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 提交诉求，发送json数据
	 * 
	 * @return boolean 发送成功返回true，发送失败返回false
	 */
	public boolean sendByPhone() {
		// Posts the record and its entries from getComplaints(recordId, false) as one JSON body.
		// It returns true whenever no exception is thrown; the response text is only logged and
		// not checked.
		final String urlStr = AppRunInfo.getSendByPhoneUrl();
		// 发送请求，返回结果
		String resultString = null;
		try {
			URL url = new URL(urlStr);
			final HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			// Only the connect timeout is set here; reads use the connection default.
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			connection.connect();
			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			CzzInteract czzInteract = complaintManager.getCzzInteract(recordId);
			// 文本内容
			ArrayList<CzzComplain> arrayList = (ArrayList) complaintManager
					.getComplaints(recordId, false);
			String content = getJson(czzInteract, arrayList);
			// The escaped slashes in values are sent as plain slashes; every other escape stays.
			content = content.replace("\\/", "/");
			out.write(content.getBytes());
			out.flush();
			out.close();
			// 读取响应
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					(connection.getInputStream())));
			String lines;
			StringBuffer sb = new StringBuffer("");
			while ((lines = reader.readLine()) != null) {
				// Each response line is re-encoded to bytes and decoded again as UTF-8 before it
				// is added to the buffer.
				lines = new String(lines.getBytes(), "utf-8");
				sb.append(lines);
			}
			resultString = sb.toString();
			Log.d("submitThread", resultString);
			reader.close();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 上传图片
	 * 
	 * @return boolean 上传成功返回true，否则false
	 */
	public boolean sendImage() {
		// With no entries from getComplaints(recordId, true) this returns true, so a submission
		// with no images depends only on sendByPhone.
		ArrayList<CzzComplain> list = (ArrayList<CzzComplain>) complaintManager
				.getComplaints(recordId, true);
		if (list == null || list.isEmpty()) {
			return true;
		}
		final int TIME_OUT = 100000000; // 超时时间
		final String CHARSET = "utf-8"; // 设置编码
		// A random UUID serves as the multipart boundary, making a clash with file bytes unlikely.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		// The upload URL is built from the logged-in user's id.
		String RequestURL = AppRunInfo.getSendImageUrl((int) CzzApplication.user
				.getId());
		try {
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", CHARSET);// 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			OutputStream outputSteam = conn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(outputSteam);
			// Each entry's imgUrl becomes one multipart part under the form name "image". Its
			// filename is userId_recordId_fileName, the same string getJsonContent sends as the
			// text of that image entry.
			for (int i = 0; i < list.size(); i++) {
				File file = new File(list.get(i).getImgUrl());
				Log.d(TAG, "fileName=" + file.getName());
				if (file != null) {
					StringBuffer sb = new StringBuffer();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINE_END);
					/**
					 * 这里重点注意： name里面的值为服务器端需要的key 只有这个key 才可以得到对应的文件 filename是文件的名字，包含后缀名的 比如:abc.jpg
					 */
					sb.append("Content-Disposition: form-data; "
							+ "name=\"image\"; " + "filename=\""
							+ CzzApplication.user.getId() + "_"
							+ list.get(i).getRecordId() + "_" + file.getName()
							+ "\"" + LINE_END);
					sb.append("Content-Type: application/octet-stream; charset="
							+ CHARSET + LINE_END);
					sb.append(LINE_END);
					dos.write(sb.toString().getBytes());
					InputStream is = new FileInputStream(file);
					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = is.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					// Each part ends with CRLF; after the loop comes the closing boundary, which
					// is the boundary with "--" before and after it.
					dos.write(LINE_END.getBytes());
					is.close();
				}
			}
			dos.write(LINE_END.getBytes());
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
			dos.write(end_data);
			dos.flush(); // 以上部分 为固定用法或规格
			// Only HTTP 200 counts as success; other codes and IO errors fall through to false.
			int res = conn.getResponseCode();
			if (res == 200) {
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 发送评价
	 * 
	 * @param vote
	 *            评价选项
	 * @return boolean 发送成功返回true，发送失败返回false
	 */
	private boolean sendVote(int vote) {
		// Posts the user id, platform id and chosen value as JSON. It succeeds only when the
		// response body contains "success".
		final String urlStr = AppRunInfo.getSendVoteUrl();
		// 发送请求，返回结果
		String resultString = null;
		try {
			URL url = new URL(urlStr);
			final HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			connection.connect();
			CzzInteract czzInteract = complaintManager.getCzzInteract(recordId);
			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			// Unlike sendByPhone, the body is built directly here rather than through getJson.
			JSONObject json = new JSONObject();
			json.put("userId", czzInteract.getServerId());
			json.put("platformId", czzInteract.getPlatformId());
			json.put("value", vote);
			Log.d("submitThread", "json=" + json.toString());
			out.write(json.toString().getBytes());
			out.flush();
			out.close();
			// 读取响应
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					(connection.getInputStream())));
			String lines;
			StringBuffer sb = new StringBuffer("");
			while ((lines = reader.readLine()) != null) {
				lines = new String(lines.getBytes(), "utf-8");
				sb.append(lines);
			}
			resultString = sb.toString();
			Log.d("submitThread", resultString);
			reader.close();
			connection.disconnect();
			if (resultString.contains("success")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 将诉求记录结构化为json字符串
	 * 
	 * @param interact
	 * @param list
	 * @return String
	 */
	public String getJson(CzzInteract interact, List<CzzComplain> list) {
		// A JSONException is caught, so the method still returns the fields put before the
		// failure.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", interact.getServerId());
			jsonObject.put("title", interact.getTitle());
			jsonObject.put("id", interact.getId());
			jsonObject.put("createDate", interact.getCreateTime());
			jsonObject.put("content", getJsonContent(list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Entries with a null message become type 1 with a prefixed file name; others become type 2
	 * with their text. For example, with user id 7 and record 3, an imgUrl of
	 * ".../complaint/image/a.jpg" is cut after the last slash to "a.jpg" and sent as "7_3_a.jpg".
	 */
	public JSONArray getJsonContent(List<CzzComplain> list) {
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		for (int i = 0; i < list.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", list.get(i).getId());
				jsonObject.put("createDate", list.get(i).getTime());
				if (list.get(i).getMessage() == null) {// 图片
					jsonObject.put("type", 1);
					String picName = list.get(i).getImgUrl();
					picName = picName
							.substring(picName.lastIndexOf('/') + 1,
									picName.length());
					picName = CzzApplication.user.getId() + "_"
							+ list.get(i).getRecordId() + "_" + picName;
					jsonObject.put("text", picName);
					Log.d("getContent", "picName=" + picName);
				} else {// 文字
					jsonObject.put("type", 2);
					jsonObject.put("text", list.get(i).getMessage());
					Log.d("getContent", "text=" + list.get(i).getMessage());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The object is added even if a put failed, so the array keeps one element per entry
			// in list order.
			jsonList.add(jsonObject);
		}
		JSONArray jsonArray = new JSONArray(jsonList);
		return jsonArray;
	}

	/**
	 * The && short-circuits: images are uploaded only after the JSON post succeeds. The handler
	 * gets 0 when both steps succeed, otherwise 1.
	 */
	class SubmitThread extends Thread {
		@Override
		public void run() {
			if (sendByPhone() && sendImage()) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Sends code 2 with the chosen value in arg1 on success, or 3 on failure.
	 */
	class VoteThread extends Thread {
		int vote;

		public VoteThread(int vote) {
			this.vote = vote;
		}

		@Override
		public void run() {
			if (sendVote(vote)) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = vote;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Keeps the footer's widgets so the vote listener and the handler reach them without another
	 * lookup.
	 */
	class FooterHolder {
		RadioButton radio1;
		RadioButton radio2;
		RadioButton radio3;
		TextView voteSubmit;
		RelativeLayout layout;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open attachment panel first; only a second press leaves the screen.
		if (layoutAdd.getVisibility() == View.VISIBLE) {
			layoutAdd.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The handler is built while the activity is constructed on the main thread, so these cases
	 * run on that thread and may touch views and the adapter.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CzzInteract czzInteract;
			FooterHolder holder;
			switch (msg.what) {
			// Success: store the submit time, append the confirmation prompt under the usual
			// timestamp rule, then set isSubmit so the conversation accepts no more input.
			case 0:
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String submitTime = df.format(new Date());
				czzInteract = complaintManager.getCzzInteract(recordId);
				czzInteract.setSubmitTime(submitTime);
				complaintManager.updateCzzInteract(czzInteract);
				CzzComplain mComplain = new CzzComplain();
				mComplain.setSystemMsg(true);
				mComplain
						.setMessage("您的诉求已提交成功，并将在2个工作日内转至相应办理部门。其中咨询问题将在7个工作日内答复，业务投诉问题将在70个工作日内处理并答复，政风投诉问题将在45个工作日内处理并答复。如您有其他问题，请重新新建诉求。");
				mComplain.setTime(submitTime);
				mComplain.setRecordId(recordId);
				long newTime = System.currentTimeMillis();
				if (newTime - oldTime > limitTime) {
					mComplain.setShowTime(true);
					oldTime = newTime;
					complaintManager.updateInteract(recordId, newTime);
				}

				mList.add(mComplain);
				complaintManager.addComplaints(mComplain);// 添加到数据库
				complaintAdapter.notifyDataSetChanged();
				listView.setSelection(listView.getBottom());
				Toast.makeText(CzzInteractComplaintActivity.this, "提交成功！",
						Toast.LENGTH_SHORT).show();
				submitDialog.dismiss();
				// Submit is made clickable again even though isSubmit now blocks a second
				// submission through its toast.
				btnSubmit.setClickable(true);
				isSubmit = true;
				break;
			// Failure keeps isSubmit false and re-enables the button so the user can retry.
			case 1:
				Toast.makeText(CzzInteractComplaintActivity.this, "提交失败！",
						Toast.LENGTH_SHORT).show();
				submitDialog.dismiss();
				btnSubmit.setClickable(true);
				break;
			// Stores the vote value so addListViewFooter shows it preselected and locked next
			// time, then locks the controls now.
			case 2:
				czzInteract = complaintManager.getCzzInteract(recordId);
				czzInteract.setVoteType(msg.arg1);
				complaintManager.updateCzzInteract(czzInteract);
				holder = (FooterHolder) footerView.getTag();
				holder.radio1.setEnabled(false);
				holder.radio2.setEnabled(false);
				holder.radio3.setEnabled(false);
				holder.voteSubmit.setBackgroundResource(R.drawable.shape_grey);
				holder.voteSubmit.setText("已评价");
				holder.voteSubmit.setClickable(false);
				Toast.makeText(CzzInteractComplaintActivity.this, "评价成功！",
						Toast.LENGTH_SHORT).show();
				break;
			// A failed vote leaves the controls enabled so the user can try again.
			case 3:
				Toast.makeText(CzzInteractComplaintActivity.this, "评价失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
