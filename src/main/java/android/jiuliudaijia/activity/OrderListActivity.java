/*
 * Shows the reserved orders for the phone number saved in shared preferences, and opens one when
 * it is tapped. onCreate builds the title, list and adapter, then refresh starts QueryTask if a
 * number is stored. The task fetches the orders off the UI thread behind a progress dialog and
 * posts the list to handler. The handler fills the adapter on the main thread. A row tap passes
 * that row's OrderDetail to OrderInfoActivity.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.adapter.AdapterOrder;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.model.OrderDetail;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * 预约订单列表
 */
public class OrderListActivity extends BaseActivity implements
		 View.OnClickListener, AdapterView.OnItemClickListener
{
	ListView list;
	AdapterOrder adatper;
	
	/**
	 * Message codes for handler: msgQueryOk carries a List<OrderDetail> or null, and msgQueryFail
	 * carries an HttpResult.
	 */
	final  int msgQueryOk=1004;
	final  int msgQueryFail=1005;
	
	//表示查询失败 根据相应的 返回值 相应提示用户
	private void showFailMsg(HttpResult ret)
	{
		// The server's result code is looked up in resultMsgCn to get the reason text shown to the
		// user.
		showToast("查询失败，原因：" + HttpResult.resultMsgCn.get(ret.getResult()));
	}
	
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case msgQueryOk:
					@SuppressWarnings("unchecked")
					List<OrderDetail> list=(List<OrderDetail>) msg.obj;
					// A null list is what QueryTask delivers when the fetch threw or returned
					// nothing, so it is reported as no order history and the adapter is left as it
					// was.
					if (list == null)
					{
						showToast("没有订单历史");
					}
					else {
						// The adapter is changed only here, on the main thread;
						// notifyDataSetChanged must follow so the ListView redraws with the new
						// rows.
						adatper.addItems(list);
						adatper.notifyDataSetChanged();
					}
					break;
				case msgQueryFail:
					HttpResult ret = (HttpResult) msg.obj;
					showFailMsg(ret);
					break;
				default:
					break;
			}

		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("***OrderListActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderlist);
		init();
		// init must run first, because the task started here ends in handler, which uses adatper.
		refresh();
	}

	/**
	 * 初始化view控件
	 */
	private void init()
	{
		initTitle("预约清单", "返回", null, this);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		adatper = new AdapterOrder(this);
		list.setAdapter(adatper);
	}

	private void refresh()
	{
		// 已保存用户手机号时查询该用户的预约订单
		String userTel = getStringFromShared("userTel", "null");
		// "null" is the default passed above for a missing key, so with no saved number no query
		// is made and the list stays empty.
		if(! userTel.equals("null")){
			QueryTask t = new QueryTask();
			t.execute(userTel);
		}
	}

	/**
	 * 查询用户的预约订单
	 */
	class QueryTask extends AsyncTask<String, Integer, List<OrderDetail>>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			// The dialog is indeterminate and cancelable, and onPostExecute dismisses it.
			dialog = ProgressDialog.show(OrderListActivity.this, "",
					"处理中...", true,true);
			super.onPreExecute();
		}

		@Override
		protected List<OrderDetail> doInBackground(String... params)
		{
			List<OrderDetail> result = null;
			try
			{
				HttpData hd = new HttpData(OrderListActivity.this);
				// params[0] is the phone number that refresh passes to execute; any exception
				// leaves result null.
				result = hd.getOrderDetailList(params[0], getAgentId());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<OrderDetail> result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
			// Every outcome, null included, is posted as msgQueryOk, and the handler tells them
			// apart with its null check.
			Message msg = handler.obtainMessage(msgQueryOk, result);
			handler.sendMessage(msg);
		}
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
			default:
				break;
		}
	}

	/**
	 * 点击某一订单时打开该订单的详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// position indexes the adapter directly, since init adds no header or footer rows to this
		// list.
		OrderDetail order = adatper.getItem(position);
		Intent it = new Intent(this, OrderInfoActivity.class);
		it.putExtra("orderInfo", order);
		startActivity(it);
	}

}
