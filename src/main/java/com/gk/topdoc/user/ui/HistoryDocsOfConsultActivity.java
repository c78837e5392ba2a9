/*
 * Lists, page by page, the doctors the user has consulted, fetched with the "getmydoctors"
 * operation, and opens a doctor's page on tap. Loading starts in onCreate only for a logged-in
 * user; each pull on the footer calls loadData again. mHandler appends every reply to itemsGrid,
 * which is also the adapter's list and the source for onItemClick. Paging is keyed on time:
 * fromtime starts at 0 and after each non-empty page becomes the lastcasetime of the last item, so
 * the next request continues from there.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.DocListAdapter;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.JsonData;
import com.gk.topdoc.user.http.beans.detail.DoctorBean;
import com.gk.topdoc.user.ui.widget.PullToRefreshView;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 历史咨询医生
 */
public class HistoryDocsOfConsultActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "HistoryDocsOfConsultActivity";

	private DocListAdapter mAdapter;
	private ArrayList<DoctorBean> itemsGrid = new ArrayList<DoctorBean>();
	private GridView mGrid;
	private long fromtime = 0;
	private int lastid = 0;
	private PullToRefreshView mPullToRefreshView_grid;
	private LinearLayout ll_loading;
	/**
	 * Page size sent as "count". curPage starts at 1 and counts only non-empty pages; it tells an
	 * empty first page apart from the end of the list.
	 */
	private static final int PAGE_COUNT = 10;
	private int curPage = 1;
	private TextView noDataTxt;
	private GKApp mApp;

	private TextView title_txt;
	private Button btn_left;
	private Button btn_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_docs_in_dep);
		mApp = GKApp.getInstance();
		initView();
		mAdapter = new DocListAdapter(HistoryDocsOfConsultActivity.this, mGrid);
		itemsGrid = new ArrayList<DoctorBean>();
		// Without a non-empty token and a server login nothing is requested here, and the grid
		// stays empty.
		if (!TextUtils.isEmpty(mApp.getToken()) && mApp.isLoginServer()) {
			loadData();
		}
	}

	private void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userpersonal");
		map.put("operation", "getmydoctors");
		// Example: the first request sends fromtime 0 and count 10; if its last doctor has
		// lastcasetime T, the next request sends fromtime T.
		map.put("fromtime", fromtime + "");
		map.put("count", PAGE_COUNT + "");
		map.put("token", GKApp.getInstance().getToken());

		// The reply is delivered to mHandler under TASK_NOTIFY_RETURN_DATA.
		mController.execute(new UIAsnTask(mHandler, map,
				BaseHandlerUI.gethistory_doclist_code));
	}

	public void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(getString(R.string.title_history_docs));
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		ll_loading = (LinearLayout) findViewById(R.id.doc_list_load_more);
		noDataTxt = (TextView) findViewById(R.id.no_data_txt);

		mPullToRefreshView_grid = (PullToRefreshView) findViewById(R.id.main_pull_refresh_gridview);
		mPullToRefreshView_grid.setOnFooterRefreshListener(this);
		mPullToRefreshView_grid.setOnHeaderRefreshListener(this);
		mGrid = (GridView) findViewById(R.id.result_grid);
		mGrid.setOnItemClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// These run for every message, before the switch, so the loading footer is hidden and
			// the pull animation ends even for replies this switch does not handle.
			ll_loading.setVisibility(View.GONE);
			mPullToRefreshView_grid.onFooterRefreshComplete();
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA: {
				dismissProgressDialog();

				JsonData<DoctorBean> data = (JsonData<DoctorBean>) msg.obj;
				if (data != null) {
					DoctorBean[] docs = data.getT();
					// A null or empty array means no more rows: after at least one page it is
					// reported as the last page, otherwise the no-data text is shown.
					if (docs != null && docs.length > 0) {
						for (DoctorBean d : docs) {
							itemsGrid.add(d);
						}
						curPage++;
						// Takes lastcasetime from the last item of the whole list, which is the
						// last row of the page just added.
						fromtime = itemsGrid.get(itemsGrid.size() - 1).lastcasetime;
						mAdapter.setList(itemsGrid);
						// The adapter is set again for each page, then setSelection scrolls to the
						// last row, bringing the new rows into view.
						mGrid.setAdapter(mAdapter);
						mGrid.setSelection(itemsGrid.size() - 1);
						mAdapter.notifyDataSetChanged();
					} else {
						if (curPage > 1) {
							GKToast.showToast(getApplicationContext(),
									R.string.is_last_page, Toast.LENGTH_SHORT);
						} else {
							noDataTxt.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// A null reply object also shows the no-data text, even when earlier pages are
					// already listed.
					noDataTxt.setVisibility(View.VISIBLE);
				}
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull on the header reloads nothing; after 100 ms it only closes the refresh animation.
		mPullToRefreshView_grid.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView_grid.onHeaderRefreshComplete();
			}
		}, 100);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// Requests the next page with the current fromtime; no login check is made on this path.
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes itemsGrid directly because the adapter was given that same list.
		DoctorBean obj = itemsGrid.get(pos);
		Intent tar = new Intent(this, DocsIndexActivity.class);
		tar.putExtra("doctorid", obj.id);
		tar.putExtra("headpic", obj.headpic);
		tar.putExtra("title", obj.title);
		tar.putExtra("name", obj.name);
		tar.putExtra("hospital", obj.hospitalname);
		tar.putExtra("diseasename", obj.diseasename);
		startActivity(tar);
	}
}
