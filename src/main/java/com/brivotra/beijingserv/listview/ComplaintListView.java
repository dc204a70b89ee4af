/*
 * Shows the logged-in user's complaint records from the local ComplaintManager in a
 * pull-to-refresh list, then brings them up to date from the server. The constructor, onRefresh
 * and freshView each start a FeedBackThread. That thread POSTs the user id, decrypts the reply,
 * turns it into CzzComplain messages through parse, stores them, and then sends message 0 to
 * handler; any failure sends 1. On 0, handler reloads the list from the database; on 1, it only
 * stops the refresh. List positions are one ahead of mList indexes because of the header row.
 */
package com.brivotra.beijingserv.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzInteractComplaintActivity;
import com.brivotra.beijingserv.activity.adapter.InteractAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.listview.xlistview.XListView;
import com.brivotra.beijingserv.models.CzzComplain;
import com.brivotra.beijingserv.models.CzzInteract;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintListView implements XListView.IXListViewListener
{
	/**
	 * Ten seconds in milliseconds. A reply's time is shown only if it is more than this after the
	 * last shown time.
	 */
	private final long limitTime = 10 * 1000;
	
	private Context context;
	private View view = null;
	private XListView listView = null;
	private List<CzzInteract> mList = null;
	private ComplaintManager complaintManager = null;
	private InteractAdapter interactAdapter = null;

	/**
	 * Needs CzzApplication.user to be set. Cached records fill the list before the network fetch
	 * starts.
	 */
	public ComplaintListView(Context context)
	{
		this.context = context;
		complaintManager = new ComplaintManager(context,
				"bjservice", 0, null);
		mList = complaintManager.getCzzInteracts(CzzApplication.user.getId());
		view = LayoutInflater.from(context).inflate(R.layout.view_list_view, null);
		view.findViewById(R.id.btn_add).setOnClickListener(textClicked);
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		interactAdapter = new InteractAdapter(context, mList, false);
		listView.setAdapter(interactAdapter);
		listView.setOnItemClickListener(itemClicked);
		listView.setOnItemLongClickListener(itemLongClicked);
		new FeedBackThread().start();
	}

	public View getView()
	{
		return view;
	}
	
	private void AddFooterView(ListView listView){
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setMinHeight(120);
        textView.setBackgroundResource(R.drawable.bg_interact_text);
        textView.setText("+新建诉求");
        textView.setOnClickListener(textClicked);
        listView.addFooterView(textView);
    }
	
	private View.OnClickListener textClicked = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(context, CzzInteractComplaintActivity.class);
			// Creates an empty record first, so the opened activity edits a row that already
			// exists.
			intent.putExtra("recordId", complaintManager.createCzzInteract().getId());
			context.startActivity(intent);
		}
	};
	
	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id)
		{	
			// position 0 is the list header
			if(position != 0){
				Intent intent = new Intent(context,
						CzzInteractComplaintActivity.class);
				// For example, position 3 maps to mList index 2.
				CzzInteract czzInteract = mList.get(position - 1);
				intent.putExtra("recordId", czzInteract.getId());
				// These flags tell the activity whether the record already has a title and whether
				// it was already submitted.
				intent.putExtra("haveTitle", czzInteract.getTitle() != null);
				intent.putExtra("isSubmit", czzInteract.getSubmitTime() != null);
				context.startActivity(intent);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClicked = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id)
		{
			// position 0 is the list header
			if(position == 0){
				return false;
			}
			CzzInteract interact = mList.get(position - 1);
			// Records that are submitted but unfinished get only a toast. Drafts and finished
			// records get the delete menu. Returning true consumes the long press.
			if(interact.getSubmitTime() != null && interact.getIsFinish() != 1){
				ToastUtils.showToast(context, R.string.interact_no_finish);
			}else{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("快捷操作");
				builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showAlert(position - 1);
					}
				});
				builder.create().show();
			}
			return true;
		}
		
	};
	
	private void showAlert(final int position){
		final CzzInteract czzInteract = mList.get(position);
		// Checks again the same submitted-but-unfinished rule before allowing deletion.
		if(czzInteract.getIsFinish() != 1 && czzInteract.getSubmitTime() != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("该诉求尚未完成，不可删除。");
			builder.setTitle("提示");
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("确认删除吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// The delete runs from the negative button. The positive button only closes the
			// dialog.
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the record and its messages from the database before
							// dropping it from mList. The adapter is then notified, so the rows
							// stay aligned with positions.
							complaintManager.deleteCzzInteract(czzInteract.getId());
							complaintManager.deleteComplaint(czzInteract.getId());
							mList.remove(position);
							interactAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * Reloads cached records at once, then fetches replies in the background.
	 */
	public void freshView(){
		mList = complaintManager.getCzzInteracts(CzzApplication.user.getId());
		interactAdapter.setList(mList);
		new FeedBackThread().start();
	}

	@Override
	public void onRefresh()
	{
		new FeedBackThread().start();
	}

	@Override
	public void onLoadMore()
	{
	}
	
	/**
	 * Created when this object is built, so it runs on that thread's Looper. The background thread
	 * goes through it so that views are touched only there.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 0)
			{
				// 停止刷新
				listView.stopRefresh();
				SimpleDateFormat myFmt = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				listView.setRefreshTime(myFmt.format(new Date()));
				complaintManager = new ComplaintManager(context, "bjservice", 0, null);
				if (CzzApplication.user != null)// else logged out meanwhile
				{
					mList = complaintManager.getCzzInteracts(CzzApplication.user.getId());
					interactAdapter.setList(mList);
				}
			}
			else if (msg.what == 1)
			{
				listView.stopRefresh();
			}
		}
	};
	
	
	class FeedBackThread extends Thread
	{
		@Override
		public void run()
		{

			URL url = null;
			String urlStr = AppRunInfo.getInteractFeedBackUrl();
			try
			{
				url = new URL(urlStr);
				Log.d("FeedBackThread", "url=" + url);

				// 网络交换
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				// Allow Inputs & Outputs
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");

				connection.setConnectTimeout(5000);
				connection.setUseCaches(false);

				// 如果http响应是3xx,是否要自动执行重定向
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type",
						"application/json;charset=utf-8");
				connection.connect();

				// The request body is JSON with userId and isIosEncrpty set to false. It is
				// written with the platform's default charset.
				DataOutputStream out = new DataOutputStream(
						connection.getOutputStream());
				JSONObject json = new JSONObject();
				json.put("userId", CzzApplication.user.getId());
				json.put("isIosEncrpty", false);
				out.write(json.toString().getBytes());
				out.flush();
				out.close();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				String lines;
				while ((lines = reader.readLine()) != null)
				{
					lines = new String(lines.getBytes(), "utf-8");
					sb.append(lines);
				}

				// The reply is decrypted before parsing. The new messages are stored before
				// message 0 is sent, so the reload sees them.
				String res = SysUtils.Decrypt(sb.toString(), context);
				List list = parse(res);
				complaintManager.addComplaintList(list);
				reader.close();
				connection.disconnect();
				// 主线程刷新数据
				handler.sendEmptyMessage(0);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}

	}

	/**
	 * For each item in "content", finds the local record by "pid" and skips items with no match.
	 * It updates the record's status and units, marks a new reply, and marks it finished when
	 * "checkend" is 1. It returns one system message per item, plus a second one when finished.
	 * Non-JSON input leaves json null, so optString throws to the caller.
	 */
	public List parse(String response)
	{
		JSONObject json = null;
	
		try
		{
			json = new JSONObject(response);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String content = json.optString("content");
	
		JSONArray jsonArray = null;
		try
		{
			jsonArray = new JSONArray(content);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	
		List list = new ArrayList();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = null;
			try
			{
				jsonObject = (JSONObject) jsonArray.get(i);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			int recordId = jsonObject.optInt("pid");
			
			CzzInteract czzInteract = complaintManager.getCzzInteract(recordId);
	
			if (czzInteract != null){
				String returnStatus = jsonObject.optString("returnStatus");
				String units = jsonObject.optString("units");
	
				czzInteract.setStatus(returnStatus);
				czzInteract.setUnits(units);
				if(czzInteract.getHasNewReply() != 1){
					czzInteract.setHasNewReply(1);
				}
				boolean addVote = false;
				if (jsonObject.optInt("checkend") == 1){
					addVote = true;
					czzInteract.setIsFinish(1);
				}
				complaintManager.updateCzzInteract(czzInteract);

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The stored message time is the local current time, not the server's createDate.
				String time = df.format(new Date());
	
				CzzComplain complain = new CzzComplain();
				complain.setRecordId(recordId);
				complain.setMessage(jsonObject.optString("content"));
				complain.setSystemMsg(true);
				complain.setTime(time);
				long oldTime = complaintManager.getLastShowTime(recordId);
				long newTime = InteractCollection.getTimeFromJSON(jsonObject, "createDate");
				// For example, with oldTime 1,000,000 and newTime 1,015,000, the gap of 15,000
				// exceeds 10,000. The time is shown and newTime becomes the last shown time. A gap
				// of 5,000 leaves the time hidden.
				if(newTime - oldTime > limitTime){
					complain.setShowTime(true);
					complaintManager.updateInteract(recordId, newTime);
				}
				list.add(complain);
				
				// For finished records, a second system message carries only platformId, with no
				// text.
				if (addVote){
					CzzComplain czzComplain = new CzzComplain();
					czzComplain.setRecordId(recordId);
					czzComplain.setSystemMsg(true);
					czzComplain.setTime(time);
					czzComplain.setPlatformId(jsonObject.optString("platformId"));
					list.add(czzComplain);
				}
			}
		}
		return list;
	}
}
