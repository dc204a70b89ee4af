/*
 * Renders a chat-like list of complaint records. A system message with a platform id becomes a
 * three-choice vote card. Every other record becomes a bubble: system messages on the left, user
 * messages on the right, and a user's picture in place of text when it has an image path.
 * Submitting a vote starts a VoteThread that posts JSON through sendVote. On a response containing
 * "success" it saves the vote through ComplaintManager and messages the Handler built in the
 * constructor, which redraws the list and shows a toast. Bubble pictures are scaled to 200 pixels
 * wide, and the tap-to-enlarge popup caps width at 720.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.models.CzzComplain;
import com.brivotra.beijingserv.models.CzzInteract;
import com.brivotra.beijingserv.util.AppRunInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class CzzComplaintAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CzzComplain> arrayList;
	private final String TAG="CzzComplaintAdapter";
	
	public CzzComplaintAdapter(Context context, ArrayList arrayList) {
		super();
		// The Handler binds to the Looper of the thread running the constructor, so VoteThread's
		// results are handled there. Case 2 is the success message and case 3 the failure message
		// that VoteThread.run sends. The redraw on success lets getVoteView see the stored vote
		// and lock the card.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					notifyDataSetChanged();
					Toast.makeText(CzzComplaintAdapter.this.context, "评价成功！", Toast.LENGTH_SHORT).show();
					break;
				case 3:
				    Toast.makeText(CzzComplaintAdapter.this.context, "评价失败！", Toast.LENGTH_SHORT).show();
					break;
				default:
				    break;
				}
				
			};
		};
		this.arrayList = arrayList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CzzComplain complain = arrayList.get(position);
		Log.d("czz get view", "i="+position+" s="+complain.isSystemMsg()+" p="+(complain.getPlatformId()==null));
		// Both conditions must hold for a vote card. A system message without a platform id still
		// shows as a plain left-hand bubble.
		if(complain.isSystemMsg()&&complain.getPlatformId()!=null){
			return getVoteView(position,convertView,parent,complain);
		}else {
			return getMessageView(position,convertView,parent,complain);
		}
	}

	private View getMessageView(int position, View convertView,
			ViewGroup parent, CzzComplain complain) {
		// A new row is inflated on every call and convertView is not reused, so no state carries
		// over between rows.
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(R.layout.czzinteract_list_item,null);
		holder.tagSendTime=(TextView)view.findViewById(R.id.tag_send_time);
		holder.tagSendMsg=(TextView) view.findViewById(R.id.tag_send_msg);
		holder.imgPic=(ImageView)view.findViewById(R.id.iv_pic);
		view.setTag(holder);
		
		String time = complain.getTime();
		// Keeps the characters at index 5 up to 15. A string shaped like yyyy-MM-dd HH:mm:ss
		// becomes MM-dd HH:mm. Strings shorter than 16 characters throw
		// StringIndexOutOfBoundsException.
		time=time.substring(5, 16);
		holder.tagSendTime.setText(time);
		if(!complain.isShowTime()){
			holder.tagSendTime.setVisibility(View.GONE);
		}
		
		//居左或居右
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tagSendMsg
				.getLayoutParams();
		// The 100-pixel margin on the side opposite the alignment keeps a bubble from spanning the
		// full width. System messages sit left and user messages right.
		if (complain.isSystemMsg()) {
			holder.tagSendMsg.setBackgroundResource(R.drawable.chatfrom_bg_normal);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(0, 30, 100, 0);
		} else {
			holder.tagSendMsg.setBackgroundResource(R.drawable.chatto_bg_normal);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(100, 30, 0, 0);
			
			if(complain.getImgUrl()!=null){
				Bitmap bitmap;
				// The scaled bitmap is cached on the record after the first decode, so later
				// redraws skip the file read. If the file is missing, the record gets a
				// placeholder icon and nothing is cached.
				if(complain.getImgBitmap()!=null){
					bitmap=complain.getImgBitmap();
				}else{
					File file=new File(complain.getImgUrl());
					if(file.exists()){
						bitmap = BitmapFactory.decodeFile(complain.getImgUrl());
						complain.setImgBitmap(zoomImage(bitmap));
						
					}else{
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_miss);
					}
				}
				holder.tagSendMsg.setVisibility(View.GONE);
				holder.imgPic.setBackgroundResource(R.drawable.chatto_bg_normal);
				// Scaling runs again here. For a cached bitmap that is already 200 wide, the
				// factor is 1 and only a copy is made.
				holder.imgPic.setImageBitmap(zoomImage(bitmap));
				holder.imgPic.setVisibility(View.VISIBLE);
				
				// showImgPop reads this position to find the record whose full image to open.
				holder.imgPic.setTag(R.id.complaint_img_position, position);
				holder.imgPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImgPop(v);
					}
				});
			}
			
		}
		holder.tagSendMsg.setLayoutParams(params);
		holder.tagSendMsg.setText(complain.getMessage());
		
		return view;
	}

	private View getVoteView(int position, View convertView,
			ViewGroup parent, final CzzComplain complain) {
		// 加载布局
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_complaint_vote, null);
		// 获取控件
		final VoteHolder holder = new VoteHolder();
		holder.radio1 = (RadioButton) view.findViewById(R.id.radio1);
		holder.radio2 = (RadioButton) view.findViewById(R.id.radio2);
		holder.radio3 = (RadioButton) view.findViewById(R.id.radio3);
		holder.voteSubmit = (TextView) view.findViewById(R.id.vote_submit);
		holder.layout = (RelativeLayout) view.findViewById(R.id.rl_vote);
		view.setTag(holder);

		// 提交按钮事件
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The radio buttons map to vote values 1 to 3. With none checked, a toast asks for
				// a choice and nothing is sent.
				int vote;
				if (holder.radio1.isChecked()) {
					vote = 1;
				} else if (holder.radio2.isChecked()) {
					vote = 2;
				} else if (holder.radio3.isChecked()) {
					vote = 3;
				} else {
					Toast.makeText(context, "请先选择！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The network request runs on its own thread, and the result comes back through
				// the Handler messages.
				new VoteThread(vote, complain).start();
			}
		};
		
		holder.voteSubmit.setOnClickListener(listener);
		// A value of 0 means no vote has been stored. Any other value restores the matching radio
		// button and disables the card, so the same record cannot be voted on twice through this
		// view.
		if (complain.getVoteType() != 0) {
		    switch (complain.getVoteType()) {
		    case 1:
		        holder.radio1.setChecked(true);
		        break;
		    case 2:
		        holder.radio2.setChecked(true);
		        break;
		    case 3:
		        holder.radio3.setChecked(true);
		        break;
		    default:
		        break;
		    }
		    holder.radio1.setEnabled(false);
		    holder.radio2.setEnabled(false);
		    holder.radio3.setEnabled(false);
		    holder.voteSubmit.setBackgroundResource(R.drawable.shape_grey);
		    holder.voteSubmit.setText("已评论");
		    // setClickable(false) comes after the listener was set, so the earlier
		    // setOnClickListener call cannot make the button clickable again.
		    holder.voteSubmit.setClickable(false);
		}
		
		return view;
	}

	/**
	 * 弹出显示大图
	 * @param view
	 */
	private void showImgPop(View view) {
		// The full image is decoded from the stored path, not from the cached thumbnail, and is
		// shrunk only if wider than 720.
		int position=(Integer) view.getTag(R.id.complaint_img_position);
		View pView = LayoutInflater.from(context).inflate(
				R.layout.popup_show_img, null);
		final ImageView image=(ImageView)pView.findViewById(R.id.image);
		String imgPath=arrayList.get(position).getImgUrl();
		
		File file=new File(imgPath);
		if(file.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
			image.setImageBitmap(popZoomImage(bitmap));
		}
		// The popup covers the whole parent. Tapping anywhere on its content dismisses it.
		final PopupWindow popup = new PopupWindow(pView,RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
        popup.setAnimationStyle(R.style.PopupAnimation);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);

	}
	class ViewHolder{
		private TextView tagSendTime;
		private TextView tagSendMsg;
		private ImageView imgPic;
	}
	class VoteHolder{
		private RadioButton radio1;
		private RadioButton radio2;
		private RadioButton radio3;
		private TextView voteSubmit;
		RelativeLayout layout;
	}
	
	/**
	 * 按宽度200等比缩放图片
	 * @param bitmap
	 * @return
	 */
	public Bitmap zoomImage(Bitmap bitmap) {
		// Scales to a fixed width of 200 and keeps the aspect ratio. A 400×300 bitmap gets factor
		// 0.5 on both axes and becomes 200×150. Smaller images are enlarged the same way.
		float width1 = (float) bitmap.getWidth();
		float height1 = (float) bitmap.getHeight();
		// 按新的宽高进行缩放
		double width2 = (double) 200;
		double height2 = width2 * height1 / width1;
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) width2) / width1;
		float scaleHeight = ((float) height2) / height1;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width1, (int) height1,
				matrix, true);
		return mBitmap;
	}
	/**
	 * @param bitmap
	  * 尺寸大于720的图片压缩处理
	 * @return
	 */
	public Bitmap popZoomImage(Bitmap bitmap) {
		float width1 = (float) bitmap.getWidth();
		float height1 = (float) bitmap.getHeight();
		// Only images wider than 720 are reduced. A 1440×960 image gets factor 0.5 and becomes
		// 720×480. Otherwise the same bitmap object is returned unchanged.
		if(width1 > 720){
	        // 按新的宽高进行缩放
	        double width2 = (double) 720;
	        double height2 = width2 * height1 / width1;
	        Matrix matrix = new Matrix();
	        float scaleWidth = ((float) width2) / width1;
	        float scaleHeight = ((float) height2) / height1;
	        matrix.postScale(scaleWidth, scaleHeight);
	        Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width1, (int) height1,
	                matrix, true);
	        return mBitmap;
		}else{
			return bitmap;
		}
	}
	
	Handler handler;
	
	/**
	 * Carries one vote for one record off the UI thread. The record is changed and saved only
	 * after the server reports success.
	 */
	class VoteThread extends Thread{
		int vote;
		CzzComplain complain;
		public VoteThread(int vote, CzzComplain complain) {
			this.vote = vote;
			this.complain = complain;
		}
		@Override
		public void run() {
			
			//提交网络投票
			if(sendVote(vote,complain)){
				//成功后,修改本地数据库
				complain.setVoteType(vote);
				// The local copy is updated only after the server accepts the vote, so a failed
				// request leaves the card open for another try.
				ComplaintManager manager= new ComplaintManager(context, "bjservice", 0, null);
				manager.updateComplaint(complain);
				handler.sendEmptyMessage(2);
			}else{
				handler.sendEmptyMessage(3);
			}
			
		}
	}
	
	private boolean sendVote(int vote, CzzComplain complain) {

		// Sends a POST with a JSON body, a 5-second connect timeout and no caching.
		String urlStr = AppRunInfo.getSendVoteUrl();

		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();

			// 设置是否向HttpURLConnection输出
			urlConn.setDoOutput(true);
			// 设置是否从httpUrlConnection读入，默认情况下是true;
			urlConn.setDoInput(true);
			// Post 请求不能使用缓存
			urlConn.setRequestMethod("POST");
			urlConn.setConnectTimeout(5000);
			urlConn.setUseCaches(false);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			urlConn.connect();

			ComplaintManager manager= new ComplaintManager(context, "bjservice", 0, null);
			// The userId sent is the server id of the interaction record found by this complaint's
			// record id.
			CzzInteract czzInteract = manager.getCzzInteract(complain.getRecordId());
			
			DataOutputStream out = new DataOutputStream(
					urlConn.getOutputStream());
			JSONObject inter = new JSONObject();
			inter.put("userId", czzInteract.getServerId());
			inter.put("platformId", complain.getPlatformId());
			inter.put("value", vote);

			Log.d("submitThread", "json=" + inter.toString());
			out.write(inter.toString().getBytes());
			out.flush();
			out.close();

			// 读取返回数据
			String readLine0;
			StringBuffer result0 = new StringBuffer("");
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			while ((readLine0 = in.readLine()) != null) {
				// 将结果转换为utf-8
				String utf8ReadLine = new String(readLine0.getBytes(), "utf-8");
				result0.append(utf8ReadLine);
			}

			Log.d("submitThread", result0.toString());

			in.close();

			urlConn.disconnect();

			// Any response whose body contains "success" anywhere counts as accepted. Any
			// exception on the way, from URL to reading, is printed and yields false.
			if (result0.toString().contains("success")) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
