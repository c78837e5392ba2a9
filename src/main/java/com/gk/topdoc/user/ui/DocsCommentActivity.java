/*
 * Lists the comments on the doctor given by the "doctorid" extra, loading them from the server in
 * pages of ten with the last comment id as the cursor. onCreate builds the view and sends the
 * first request. mHandler appends each returned page, advances the cursor and disables load-more
 * after a short page, and onLoadMore requests the next page. Unlike the consultation list, data is
 * loaded once in onCreate rather than on every resume.
 */
package com.gk.topdoc.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.adapter.HistoryCommentAdapter;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.BaseHandlerUI;
import com.gk.topdoc.user.http.UIAsnTask;
import com.gk.topdoc.user.http.beans.JsonData;
import com.gk.topdoc.user.http.beans.detail.CommentBean;
import com.gk.topdoc.user.ui.widget.XListView;
import com.gk.topdoc.user.utils.ConfigUtil;
import com.gk.topdoc.user.utils.GKToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 医生评价列表
 */
public class DocsCommentActivity extends BaseActivity implements XListView.IXListViewListener  {

	private XListView mListView;
	private ArrayList<CommentBean> mDataList;
	private HistoryCommentAdapter mAdapter;
	private Button btn_left,btn_right;
    private TextView title_txt,noDataTxt;
    private int doctorid;
    private GKApp mApp;
    /**
     * Starts at 1 and rises once per non-empty page; it picks between the last-page and no-data
     * toasts on an empty reply.
     */
    private int curPage = 1;
    /**
     * Cursor sent as fromid: 0 before any data, then the id of the last comment held.
     */
    private int lastid = 0;
    private static final int PAGE_COUNT = 10;
    static int refreshCount = 0;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataList = new ArrayList<CommentBean>();
		setContentView(R.layout.docs_comment);
		mApp = GKApp.getInstance();
		Intent i = getIntent();
		if(i != null){
			doctorid = i.getIntExtra("doctorid", 0);
		}
		initView();
		mAdapter = new HistoryCommentAdapter(this,mListView);
		mDataList = new ArrayList<CommentBean>();
		// Loading here rather than in onResume means comments are fetched once per activity
		// instance.
		showProgressDialog(getString(R.string.dlg_loading));
		loadData();
	}


	private void initView(){
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_doc_comment);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		noDataTxt = (TextView) findViewById(R.id.no_data_txt);
		mListView = (XListView) findViewById(R.id.comment_list);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}

	private void loadData(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("service", "userresource");
		map.put("operation", "getcomments");
		// Example: after a page ending with comment id 88, the next request sends doctorid,
		// fromid=88 and count=10.
		map.put("doctorid", doctorid+"");
		map.put("fromid", lastid+"");
		map.put("count", PAGE_COUNT+"");
		map.put("token", GKApp.getInstance().getToken());
		// UIAsnTask posts the reply under TASK_NOTIFY_RETURN_DATA, not under the request code.
		mController.execute(new UIAsnTask(mHandler, map, BaseHandlerUI.getdoc_comment_code));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume only refreshes the app reference; it does not reload the list.
		mApp = GKApp.getInstance();
	}

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			refreshCount++;
			switch (msg.what) {
			case BaseHandlerUI.TASK_NOTIFY_RETURN_DATA:
				dismissProgressDialog();
				if(msg.obj != null){
					try {
						@SuppressWarnings("unchecked")
						JsonData<CommentBean> bean = (JsonData<CommentBean>) msg.obj;
						// The reply is a JsonData wrapper whose getT array holds the page; a null
						// or empty array is treated as no new rows.
						if(bean.getT() != null && bean.getT().length > 0){
							CommentBean[] list = bean.getT();
							for(CommentBean c:list){
								mDataList.add(c);
							}
							// Example: with 10 comments held and 3 arriving, the list grows to 13,
							// lastid comes from the 13th, and load-more is turned off because 3 is
							// less than 10. A full page leaves load-more as it was, and nothing
							// here turns it back on.
							lastid = mDataList.get(mDataList.size()-1).id;
							curPage++;
							mAdapter.setList(mDataList);
							mListView.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();
							if(list.length < PAGE_COUNT){
								mListView.setPullLoadEnable(false);
							}
						}else{
							// An empty page after earlier pages means the last page was reached.
							if(curPage > 1){
								// Toasts use the application context here rather than the activity
								// context.
								GKToast.showToast(getApplicationContext(), R.string.is_last_page, Toast.LENGTH_SHORT);
							}else{
								GKToast.showToast(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Stops both pull indicators on every reply, including a null one.
				onLoad();
				removeMessages(BaseHandlerUI.TASK_NOTIFY_RETURN_DATA);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_left:
				finish();
				break;
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(ConfigUtil.getNowTime());
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh does not fetch again; it only stops the indicator after 200 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 200);
	}

	@Override
	public void onLoadMore() {
		// lastid stays 0 until the first non-empty page, so load-more is ignored before then.
		if(lastid == 0)return;
		loadData();
	}
}
