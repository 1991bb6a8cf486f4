/*
 * Lists the user's paid orders a page at a time, with a load-more footer and pull-to-refresh, and
 * opens a record's detail when it is tapped. initAdapter resets to page 1 with a fresh listData
 * shared with the adapter, then starts InitTask. A tap on the footer label starts InitTask for the
 * next page. Each task appends its page to listData and keeps or removes the footer, treating
 * fewer than ten records as the last page. A pull on the header waits 500 ms, marks the refresh
 * done and calls initAdapter again.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.adapter.CstRecordAdapter;
import android.jiuliudaijia.model.PaidInfo;
import android.jiuliudaijia.service.HttpData;
import android.jiuliudaijia.view.PullToRefreshView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消费记录
 */
public class PaidListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnHeaderRefreshListener
{
	private ListView listview;
	private CstRecordAdapter adapter;
	/**
	 * Backing list handed to the adapter; InitTask appends to it, and initAdapter replaces it
	 * together with the adapter.
	 */
	private List<PaidInfo> listData;
	
	/**
	 * Footer row under the list. Its tv_loading label requests the next page, and its layPro area
	 * is hidden once a full page arrives.
	 */
	private View loadingView;
	private TextView tvLoad;
	private LinearLayout layPro;
	/**
	 * Number of the last page requested; it is bumped before each load-more request and reset to 1
	 * by initAdapter.
	 */
	private int page = 1; // 默认第一页
	private PullToRefreshView pullView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("***PaidListActivity***onCreate:","in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paidlist);
		init();
		addListener();
	}

	private void init()
	{
		initTitle("消费记录", "返回", null, this);
		listview = (ListView)findViewById(R.id.list_paidlist);
		pullView = (PullToRefreshView)findViewById(R.id.pullview_activity_paidlist);
		// Inflated once and reused, so that removeFooterView in initAdapter and InitTask can find
		// the same view.
		loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		tvLoad = (TextView)loadingView.findViewById(R.id.tv_loading);
		tvLoad.setPadding(0, 10, 0, 10);
		layPro = (LinearLayout)loadingView.findViewById(R.id.linear_loading_pro);
		
		initAdapter();
	}
	
	private void initAdapter()
	{
		listview.removeFooterView(loadingView);
		listview.addFooterView(loadingView);
		listData = new ArrayList<PaidInfo>();
		adapter = new CstRecordAdapter(this, listData);
		listview.setAdapter(adapter);
		
		
		String userTel = getStringFromShared("userTel", "null");
		String agentId = getAgentId();
		// This rebuilds from scratch: page goes back to 1, a new list and adapter replace the old
		// ones, and the footer is put back (removed first, so it is never there twice). Pull-to-refresh
		// reuses it.
		page = 1;
		InitTask task = new InitTask(page);
		task.execute(userTel, agentId);
	}
	
	private void addListener()
	{
		tvLoad.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		pullView.setOnHeaderRefreshListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 标题上返回按钮返回
			case R.id.btn_include_title_left:
				finish();
				break;
			case R.id.tv_loading:
				String userTel = getStringFromShared("userTel", "null");
				// This is a pre-increment: from page 1 the request is for page 2, and page keeps
				// that new value.
				new InitTask(++page).execute(userTel, getAgentId());
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// List positions match listData because the only extra row is the footer, which comes
		// after the items; a tap on the footer outside its label opens nothing.
		if (position >= listData.size())
		{
			return;
		}
		PaidInfo paidInfo = listData.get(position);
		// A total price that is blank after trimming marks a cancelled order, which has no detail
		// page.
		if (paidInfo.getTotalPrice().trim().equals(""))
		{
			showToast("订单已取消");
		}
		else
		{
			Intent it = new Intent(this, PaidInfoActivity.class);
			it.putExtra("Info", paidInfo);
			startActivity(it);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view)
	{
		// After a 500 ms delay, the header is marked complete with an update time, and then the
		// list is rebuilt.
		pullView.postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				pullView.onHeaderRefreshComplete("更新于:" + new Date().toLocaleString());
				pullView.onHeaderRefreshComplete();
				initAdapter();
			}
		}, 500);
		
	}
	
	class InitTask extends AsyncTask<String, String, List<PaidInfo>>
	{
		ProgressDialog proDialog;
		/**
		 * The page is fixed when the task is built, so a later change to page does not affect a
		 * request already running.
		 */
		int mPage = 1;
		InitTask(int mPage)
		{
			this.mPage = mPage;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			proDialog = new ProgressDialog(PaidListActivity.this);
			proDialog.setMessage("数据获取中...");
			proDialog.show();
		}

		@Override
		protected List<PaidInfo> doInBackground(String... params)
		{
			List<PaidInfo> conRecordList = null;
			try
			{
				HttpData hd = new HttpData(PaidListActivity.this);
				// params are userTel and agentId from execute; an exception leaves the list null.
				conRecordList = hd.getConRecordList(params[0], false, params[1], mPage);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return conRecordList;
		}

		@Override
		protected void onPostExecute(List<PaidInfo> result)
		{
			super.onPostExecute(result);
			proDialog.dismiss();
			
			// Null means the request failed, and the footer is removed; further pages can then be
			// reached only after a pull-to-refresh rebuilds the list.
			if(result == null)
			{
				showToast("获取失败");
				listview.removeFooterView(loadingView);
			}
			else if(result.size() != 0)
			{
				// Fewer than ten records is taken as the last page. Example: 7 records shows
				// "加载完毕", drops the footer and appends all 7; exactly 10 keeps the footer and
				// shows its label for the next page.
				if (result.size() < 10)
				{
					showToast("加载完毕");
					listview.removeFooterView(loadingView);
				}
				else
				{
					tvLoad.setVisibility(View.VISIBLE);
					layPro.setVisibility(View.GONE);
				}
				for (int i = 0; i < result.size(); i++)
				{
					listData.add(result.get(i));
				}
				// The records go into listData, which the adapter reads, so notifyDataSetChanged
				// is enough to show the new rows.
				adapter.notifyDataSetChanged();
			}
			else
			{
				// An empty page also removes the footer, which ends paging.
				showToast("没有您的消费记录");
				listview.removeFooterView(loadingView);
			}
		}
	}
	
}
