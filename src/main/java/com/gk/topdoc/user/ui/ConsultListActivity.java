/*
 * Shows the user's single-consultation cases in a pull-to-load list, fetched page by page with the
 * id of the last loaded case as the cursor. onResume resets the list, cursor and page counter and
 * starts the first request through loadData. mHandler appends each returned page, moves the cursor
 * and decides whether more can be loaded, and onLoadMore asks for the next page. Tapping a row
 * opens the detail screen for that case. The list, cursor and counter are shared between these
 * main-thread callbacks.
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
import com.gk.topdoc.user.adapter.ConsultListItemAdapter;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.ui.widget.XListView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 单次咨询记录
 *
 */
public class ConsultListActivity extends BaseActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener  {

	private XListView mListView;
	/**
	 * Accumulates every page received since the last onResume; the adapter is handed this same
	 * list.
	 */
	private ArrayList<ConsultCaseBean> mDataList;
	private ConsultListItemAdapter mAdapter;
	private Button btn_left,btn_right;
    private TextView title_txt,noDataTxt;
    /**
     * curPage starts at 1 on each resume and rises once per non-empty page. A value above 1 means
     * data has arrived, which picks the toast shown for an empty reply.
     */
    private int doctorid,curPage;
    private GKApp mApp;
    /**
     * Paging cursor sent as fromid: 0 for the first request, then the id of the last case after
     * each non-empty page.
     */
    private int lastid = 0;
    private static final int PAGE_COUNT = 10;
    /**
     * Index of the first row of the newest page, used to scroll the list to it.
     */
    private int selectPos = 0;
    /**
     * Static, so it counts every message the handler receives across all instances of this screen.
     */
    static int refreshCount = 0;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataList = new ArrayList<ConsultCaseBean>();
		setContentView(R.layout.consult_list);
		mApp = GKApp.getInstance();
		Intent i = getIntent();
		if(i != null){
			doctorid = i.getIntExtra("doctorid", 0);
		}
		initView();
		mAdapter = new ConsultListItemAdapter(context,mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding from scratch on every resume makes returning from the detail screen show
		// fresh data.
		mDataList = new ArrayList<ConsultCaseBean>();
		mListView.setVisibility(View.GONE);
	    curPage = 1;
	    lastid = 0;
		// When offline, only a toast is shown and the list stays hidden; no request is sent.
		if(!isConnect(context)) {
			showToast(getString(R.string.network_state));
			mListView.setVisibility(View.GONE);
		}else{
			showProgressDialog(getString(R.string.dlg_loading));
			loadData();
		}
	}

	private void initView(){
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_online_single);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		
		noDataTxt = (TextView) findViewById(R.id.no_data_txt);
		mListView = (XListView) findViewById(R.id.consult_list);
		mListView.setOnItemClickListener(this);
		// Load-more starts enabled; the handler turns it off once a page shorter than PAGE_COUNT
		// arrives.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;
		}
	}

	private void loadData(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "useronline");
		map.put("operation", "getcases");
		// Example: if the first page ends with case id 57, the next request sends fromid=57 and
		// count=10.
		map.put("fromid", lastid+"");
		map.put("count", PAGE_COUNT+"");
		map.put("token", GKApp.getInstance().getToken());
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getconsult_list_code));
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			refreshCount++;
			switch (msg.what) {
			case BaseHandlerUI.getconsult_list_code:
				dismissProgressDialog();
				if(msg.obj != null){
					try {
						@SuppressWarnings("unchecked")
						ArrayList<ConsultCaseBean> list = (ArrayList<ConsultCaseBean>) msg.obj;
						if(list != null && list.size() != 0){
							mListView.setVisibility(View.VISIBLE);
							// Example: with 10 rows shown and 4 arriving, selectPos is 10 and
							// lastid comes from row 13. The list scrolls to row 10, and load-more
							// is disabled because 4 is less than 10.
							selectPos = mDataList.size();
							mDataList.addAll(list);
							mAdapter.setList(mDataList);
							lastid = mDataList.get(mDataList.size() - 1).id;
							System.out.println("lastid======"+lastid);
							// The adapter is set again on each page, and setSelection then
							// restores the view to the first new row.
							mListView.setAdapter(mAdapter);
							mListView.setSelection(selectPos);
							mAdapter.notifyDataSetChanged();
							curPage ++;
							if(list.size() < PAGE_COUNT){
								mListView.setPullLoadEnable(false);
							}else{
								mListView.setPullLoadEnable(true);
							}
						}else{
							// An empty page after shown data means the end was reached; otherwise
							// there is no data at all, so the list is hidden.
							if(curPage > 1 && mDataList.size() > 0){
								GKToast.showToast(context, R.string.is_last_page, Toast.LENGTH_SHORT);
							}else{
								mListView.setVisibility(View.GONE);
								GKToast.showToast(context, R.string.no_data, Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {}
				}else{
					// A null reply only gives the last-page toast once a page has loaded; on the
					// first request it is silent.
					if(curPage > 1){
						GKToast.showToast(context, R.string.is_last_page, Toast.LENGTH_SHORT);
					}
				}
				// Stops both pull indicators on every reply, whether data came back or not.
				onLoad();
				removeMessages(BaseHandlerUI.getconsult_list_code);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is treated as the list header, so row data sits at position - 1.
		if(position > 0 && mDataList.size() > 0){
			ConsultCaseBean bean = mDataList.get(position - 1);
			if(bean != null){
				Intent i = new Intent();
				i.setClass(context, ConsultDetailActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("caseid", bean.id);
				// The case status is passed under the key "state".
				i.putExtra("state", bean.status);
				startActivity(i);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh does not reload; it only stops the indicator after 2 seconds, since
		// reloading happens in onResume.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// lastid is 0 until a non-empty page arrives after a resume, so load-more is ignored until
		// then.
		if(lastid == 0)return;
		loadData();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(ConfigUtil.getNowTime());
	}
}
