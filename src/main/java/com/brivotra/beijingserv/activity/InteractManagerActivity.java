/*
 * Lets the user pick and delete their stored consultation/complaint records. onCreate loads the
 * user's records from ComplaintManager into InteractAdapter. The select-all control toggles the
 * adapter's selection flag. The delete control asks for confirmation, then deletes every selected
 * record, reloads the list from the database and hands it back to the adapter. initState switches
 * between the empty message and the bottom button bar, based on whether any records remain.
 */
package com.brivotra.beijingserv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.InteractAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.models.CzzInteract;

import java.util.List;

public class InteractManagerActivity extends SherlockActivity implements
		View.OnClickListener {
	ListView listView;
	List<CzzInteract> interacts;
	InteractAdapter interactAdapter;
	LinearLayout layoutBtn;
	ComplaintManager complaintManager;
	TextView noMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manipulate_message_layout);

		complaintManager = new ComplaintManager(this, "bjservice",
				0, null);

		// Loads the current user's records. The delete handler repeats this same call to rebuild
		// the list.
		interacts = complaintManager.getManagerCzzInteracts(CzzApplication.user
				.getId());
		interactAdapter = new InteractAdapter(this, interacts, true);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setDivider(getResources().getDrawable(R.drawable.cutoff_line));
		listView.setAdapter(interactAdapter);

		layoutBtn = (LinearLayout) findViewById(R.id.ll_bottom);
		noMessage = (TextView) findViewById(R.id.empty_tv);
		noMessage.setText("没有可删除的诉求！");
		findViewById(R.id.tv_function_selall).setOnClickListener(this);
		findViewById(R.id.tv_function_operation).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		initState();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tv_function_selall:
			// Toggles select-all based on the adapter's current state.
			if (interactAdapter.getSelectAll()) {
				interactAdapter.setSelectAll(false);
			} else {
				interactAdapter.setSelectAll(true);
			}
			break;
		case R.id.tv_function_operation:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认删除吗？");
			builder.setTitle("提示");
			// The positive button carries the cancel label and only dismisses. The negative button
			// carries the confirm label and runs the deletion.
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For each selected record, the same id is passed to both
							// deleteCzzInteract and deleteComplaint.
							for (CzzInteract i : interacts) {
								if (i.isSelect()) {
									complaintManager.deleteCzzInteract(i
											.getId());
									complaintManager.deleteComplaint(i.getId());
								}
							}
							// The list is reloaded from the database after the loop ends, so
							// interacts is not changed while it is being iterated, and the adapter
							// shows only what remains.
							interacts = complaintManager
									.getManagerCzzInteracts(CzzApplication.user
											.getId());
							interactAdapter.setList(interacts);
							initState();
						}
					});
			builder.create().show();
			break;
		default:
			break;
		}

	}

	/**
	 * A null or empty list shows the empty message and hides the select-all/delete bar; otherwise
	 * the bar is shown.
	 */
	private void initState() {
		if (interacts == null || interacts.size() == 0) {
			noMessage.setVisibility(View.VISIBLE);
			layoutBtn.setVisibility(View.GONE);
		} else {
			noMessage.setVisibility(View.GONE);
			layoutBtn.setVisibility(View.VISIBLE);
		}
	}

}
