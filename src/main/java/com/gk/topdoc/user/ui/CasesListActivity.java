/*
 * Shows the user's phone cases in a pull-to-refresh list, one page at a time. loadData sends a
 * getcases request carrying the cursor fromid and the page size. getcases_mHandler appends the
 * returned rows, clearing the list first when the first page was asked for, then moves fromid to
 * the last row's id and allows load-more only when a full page came back. Tapping a row opens the
 * detail screen for a result. On RESULT_OK the returned status is written into the tapped row.
 * Refresh resets fromid to 0 and loads again.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.CaseListAdapter;
import com.gk.topdoc.user.app.Config;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTaskChild;
import com.gk.topdoc.user.http.beans.GetcasesResultBean;
import com.gk.topdoc.user.http.beans.detail.CaseBean;
import com.gk.topdoc.user.ui.widget.dawn.MyXListView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CasesListActivity extends BaseActivity implements
		MyXListView.IXListViewListener {

	private Button btn_left;
	private Button btn_right;
	private TextView title_txt;
	private MyXListView mListView;
	private Handler mHandler;

	private CaseListAdapter mCaseListAdapter;
	private List<CaseBean> case_list = new ArrayList<CaseBean>();
	/**
	 * Paging cursor sent with each request. A value of 0 asks for the first page; after a response
	 * it holds the id of the last loaded case.
	 */
	private int fromid = 0;

	/**
	 * Written when a row is clicked and read in onActivityResult to find the row to update.
	 */
	int selectedPos;
	int originalStatus;

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracting 1 accounts for the header row at list position 0, so position 1 maps to
			// case_list[0].
			selectedPos = position - 1;
			// Kept as the fallback in case the detail screen's result carries no status extra.
			originalStatus = case_list.get(position - 1).status;
			Intent i = new Intent();
			i.setClass(context, PhoneCaseDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("caseid", case_list.get(position - 1).id);
			i.putExtra("from_compl", false);
			// Started for a result so that a status change made in the detail screen comes back
			// here.
			startActivityForResult(i, Config.ACTIVITY_REQUESTCODE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_cases);
		mHandler = new Handler();
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_phone_single);

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		mListView = (MyXListView) findViewById(R.id.xListView);
		// Load-more stays off until a response shows that a full page was returned.
		mListView.setPullLoadEnable(false);
		mCaseListAdapter = new CaseListAdapter(context, case_list);
		mListView.setAdapter(mCaseListAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(mOnItemClickListener);

		// The response handler closes this dialog whatever the outcome.
		showProgressDialog(context.getString(R.string.dlg_loading));
		loadData();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// data is dereferenced without a null check, and the row to update is taken from
			// selectedPos, recorded at click time.
			int status = data.getIntExtra("status", originalStatus);
			case_list.get(selectedPos).status = status;
			mCaseListAdapter.notifyDataSetChanged();
		}
	}

	private void loadData() {

		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userphone");
		map.put("operation", "getcases");
		map.put("token", GKApp.getInstance().getToken());
		map.put("fromid", fromid + "");
		map.put("count", Config.PAGE_SIZE + "");
		// The task posts its result to getcases_mHandler, which acts only on
		// TASK_NOTIFY_RETURN_DATA.
		mController.execute(new UIAsnTaskChild(getcases_mHandler, map,
				BaseHandlerUI.getcases_code));
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private Handler getcases_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the message type is checked, so the spinner also ends on errors.
			dismissProgressDialog();
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				if (msg.obj != null) {
					try {
						GetcasesResultBean bean = (GetcasesResultBean) msg.obj;
						if (bean.errorcode == 0) {
							if (bean.case_list.size() > 0) {
								// fromid 0 asked for the first page, which replaces the rows
								// shown before a refresh.
								if (fromid == 0)
									case_list.clear();
								case_list.addAll(bean.case_list);
								mCaseListAdapter.notifyDataSetChanged();
								// The next request asks for rows after this id, so loading more
								// continues from the last row shown.
								fromid = case_list.get(case_list.size() - 1).id;
								// A page shorter than PAGE_SIZE means nothing is left to load, so
								// pull-up loading is switched off.
								if (bean.case_list.size() < Config.PAGE_SIZE) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
							} else {
								// An empty page leaves the current rows as they are, even on
								// refresh, because the clear happens only inside the non-empty
								// branch.
								mListView.setPullLoadEnable(false);
							}

						} else {
							GKToast.showToast(context, bean.errormsg,
									Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A null result means the request returned no data; a toast reports the
					// failure.
					GKToast.showToast(context, R.string.dlg_get_msg_failed,
							Toast.LENGTH_SHORT);
				}
				// Stops the refresh and load-more indicators after every data message, success or
				// failure.
				onLoad();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Refresh resets the cursor and loads the first page again; the spinner stops after 500 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 500);
		// Reset before loadData so the request asks for the first page and the handler clears the
		// old rows.
		fromid = 0;
		loadData();
	}

	@Override
	public void onLoadMore() {
		// fromid 0 means no page has been loaded yet, or refresh is loading the first page again,
		// so load-more does nothing.
		if (fromid != 0) {
			// Any other cursor value continues paging from the last loaded row.
			loadData();
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		// Stamps the header with the current time as the last refresh time.
		mListView.setRefreshTime(ConfigUtil.getNowTime());

	}
}
