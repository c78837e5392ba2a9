/*
 * Shows a paged grid of doctors for one disease, whose name and id arrive as intent extras.
 * onCreate builds the views and the adapter, then requests the first page. Each reply arrives on
 * mHandler, which appends the doctors to itemsGrid, moves the lastid cursor and rebinds the grid.
 * Pulling the footer requests the next page from that cursor. Tapping a doctor opens
 * DocsIndexActivity with that doctor's fields.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DocsInDepActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private Button btn_left, btn_right;
	private TextView title_txt;
	private String diseasename;
	/**
	 * Sent as diseaseid in every page request and passed on to the detail screen; it is 0 when the
	 * extra is absent.
	 */
	private int diseaseid;

	private ArrayList<DoctorBean> itemsGrid = new ArrayList<DoctorBean>();
	private TextView noDataTxt;

	/**
	 * Paging cursor holding the id of the last doctor held, sent as fromid; it starts at 0 and
	 * moves only when a page with at least one doctor arrives.
	 */
	private int lastid = 0;
	private static final int PAGE_COUNT = 10;
	/**
	 * Incremented on each footer pull but never sent to the server; on an empty page it only
	 * decides between the last-page toast and the server's message.
	 */
	private int curPage = 1;// 当前页
	private PullToRefreshView mPullToRefreshView_grid;
	private GridView mGrid;
	private DocListAdapter mAdapter;
	private int selectPos = 0;

	private LinearLayout ll_loading;

	private static final String TAG = "DocsInDepActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read before initView, because initView puts diseasename into the title.
		Intent i = getIntent();
		if (i != null) {
			diseasename = i.getStringExtra("diseasename");
			diseaseid = i.getIntExtra("diseaseid", 0);
		}
		setContentView(R.layout.a_docs_in_dep);
		initView();
		// Built after initView because it needs mGrid; it is attached to the grid only when a
		// non-empty page arrives.
		mAdapter = new DocListAdapter(this, mGrid);
		itemsGrid = new ArrayList<DoctorBean>();
		loadData();
	}

	private void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userresource");
		map.put("operation", "getdoctors");
		map.put("diseaseid", String.valueOf(diseaseid));
		map.put("fromid", String.valueOf(lastid));
		map.put("count", PAGE_COUNT + "");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getdoclist_code));
	}

	public void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		// The title is the disease name plus a fixed suffix, and a missing name shows as the text
		// null.
		title_txt.setText(diseasename + "专家");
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

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void handleMessage(Message msg) {
			// These run for every message, whatever its what, so the loading row and the footer
			// spinner are cleared even when a reply carries no doctors.
			ll_loading.setVisibility(View.GONE);
			mPullToRefreshView_grid.onFooterRefreshComplete();
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				JsonData<DoctorBean> data = (JsonData<DoctorBean>) msg.obj;
				if (data != null) {
					DoctorBean[] docs = data.getT();
					// Taken before appending, so it points at the last old row: with 10 doctors
					// held and a new page of 10, selectPos is 9 and the grid stays at the
					// boundary.
					selectPos = itemsGrid.size() - 1;
					if (docs != null && docs.length > 0) {
						int size = docs.length;
						for (int i = 0; i < size; i++) {
							DoctorBean d = docs[i];
							itemsGrid.add(d);
						}

						// If the last new doctor's id is 57, the next footer pull sends fromid=57
						// and count=10.
						lastid = itemsGrid.get(itemsGrid.size() - 1).id;
						mAdapter.setList(itemsGrid);

						mGrid.setAdapter(mAdapter);
						mGrid.setSelection(selectPos);

						mAdapter.notifyDataSetChanged();
					} else {
						// An empty page after at least one footer pull means the list has ended;
						// on the first load the server's message explains why nothing came back.
						if (curPage > 1) {
							GKToast.showToast(getApplicationContext(), R.string.is_last_page, Toast.LENGTH_SHORT);
						} else {
							GKToast.showToast(getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT);
						}
					}
				}

				// Drops any further queued replies of the same kind.
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pulling down does not reload the list; it only closes the header after 100 ms.
		mPullToRefreshView_grid.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView_grid.onHeaderRefreshComplete();
			}
		}, 100);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		curPage++;
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes itemsGrid directly, and itemsGrid is the same list the adapter shows.
		DoctorBean obj = itemsGrid.get(pos);
		MobclickAgent.onEvent(context, "onclick_doctor", "doc_" + obj.id);
		Intent tar = new Intent(this, DocsIndexActivity.class);
		tar.putExtra("doctorid", obj.id);
		tar.putExtra("headpic", obj.headpic);
		tar.putExtra("title", obj.title);
		tar.putExtra("name", obj.name);
		tar.putExtra("hospital", obj.hospitalname);
		tar.putExtra("department", obj.department);
		tar.putExtra("diseasename", obj.diseasename);
		tar.putExtra("onlineallow", obj.onlineallow);
		tar.putExtra("phoneallow", obj.phoneallow);
		// This is the disease id of this screen, not a field of the doctor.
		tar.putExtra("diseaseid", diseaseid);
		startActivity(tar);
	}
}
