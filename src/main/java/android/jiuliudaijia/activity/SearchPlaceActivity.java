/*
 * Lets the user look up a place by name and pick it for the screen that opened this one. Each
 * typed term is saved to a history table keyed by the user's phone. QueryTask reads or clears that
 * table in the background. The search button runs a Baidu nearby POI search, and MySearchListener
 * turns its hits into AddressInfo rows. Every list change goes through handler messages, which
 * switch the one ListView between the history adapter and the result adapter, and onItemClick
 * checks which adapter is showing to decide whether a tap returns a place or refills the input
 * box.
 */
package android.jiuliudaijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.MyApplication;
import android.jiuliudaijia.R;
import android.jiuliudaijia.adapter.AdapterSearchHistory;
import android.jiuliudaijia.adapter.AdapterSearchResult;
import android.jiuliudaijia.db.DbUtils;
import android.jiuliudaijia.model.AddressInfo;
import android.jiuliudaijia.service.BizLogic;
import android.jiuliudaijia.utils.MapUtil;
import android.jiuliudaijia.utils.Utils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class SearchPlaceActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    /**
     * Raw POIs from the last search; onGetPoiResult replaces this before converting the entries.
     */
    private List<MKPoiInfo> mkPointInfoList = null;

	//历史地址
	AdapterSearchHistory adapter;
	//结果地址数据
	AdapterSearchResult resultAdapter;
	/**
	 * One ListView serves both modes, so whichever adapter it holds decides what a tap in
	 * onItemClick does.
	 */
	ListView list;
	/**
	 * Created in showSearchResult and dismissed in onGetPoiResult, so it stays up until the search
	 * listener reports back.
	 */
	private ProgressDialog searchDialog;
	
	private TextView emptyHistory_textView; //清空历史
	
	//搜索按钮
	private Button btnSearch=null;  //搜索
	
	//输入框 搜索地址
	private EditText value_editText=null;
	
	//搜索历史背景
	private LinearLayout linearBG=null;
	
	//用户的Tel: the logged-in member's number, read in onCreate; 123456 without one
	private String defaultTel="123456";
	/**
	 * SearchSearchPlace 要处理的消息及标识
	 */
	final int msgQueryOk = 1001; // 查询成功
	final int msgEmptyOk = 1003; // 清空成功
	final int msgSearchOk = 1005; // 查询地图地址返回MKPoiInfo
									// 数据集合列表转换成AddressInfo
									// 数据集合列表

	final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The handler is built when the activity is constructed on the main thread, so work
			// from QueryTask's background thread and from the search listener reaches the views
			// here. History rows show the clear-history link only when there is at least one row;
			// search results always hide it.
			switch (msg.what) {
			case msgQueryOk:
				List<AddressInfo> hisList = (List<AddressInfo>) msg.obj;
				// 显示查询结果
				list.setAdapter(adapter);
				// 重新赋值
				adapter.addItems(hisList);
				// 刷新数据
				adapter.notifyDataSetChanged();
				//如果有历史数据、背景可见
				if(hisList.size()>0){
					linearBG.setVisibility(View.VISIBLE);
					emptyHistory_textView.setVisibility(View.VISIBLE);
				}else{
					linearBG.setVisibility(View.GONE);
					emptyHistory_textView.setVisibility(View.GONE);
				}
				break;
			// The adapter is emptied at once, then refresh() rereads the table so the list and the
			// link visibility follow the stored data.
			case msgEmptyOk:
				// 清空成功
				Utils.showToast(SearchPlaceActivity.this, "已清除历史");
				// 清空列表
				adapter.clear();
				// 刷新列表
				adapter.notifyDataSetChanged();
				// 刷新
				refresh();
				break;
			case msgSearchOk:
				// A null list arrives when the SDK gave no result object; it is still set on
				// resultAdapter, and the check below then hides the background and shows the
				// empty-result dialog.
				List<AddressInfo> addressList = (List<AddressInfo>) msg.obj;
				// 显示查询结果
				list.setAdapter(resultAdapter);
				// 重新赋值
				resultAdapter.setItems(addressList);
				// 刷新数据
				resultAdapter.notifyDataSetChanged();
				// 显示数据
				if (addressList == null || addressList.size() == 0) {
					// 查询数据为空
					linearBG.setVisibility(View.GONE);
					// 提示用户查询输入地址
					Utils.showDailog(SearchPlaceActivity.this, "提示", "查询结果为空，请重新输入地址");
				} else {
					// 有查询数据，背景可见
					linearBG.setVisibility(View.VISIBLE);
				}
				// The clear-history link belongs to history mode, so it is hidden whenever results
				// are shown.
				emptyHistory_textView.setVisibility(View.GONE);
				break;
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		Log.i("***SearchPlaceActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置界面内容
		setContentView(R.layout.placesearch);
		// Later steps use this number as the history key; when it is the literal string "null",
		// QueryTask neither reads nor clears.
		defaultTel = getStringFromShared("userTel", defaultTel);
		// 初始化
		init();
		// 添加监听
		addListener();
		// 刷新
		refresh();
	}

	private void init() {
		emptyHistory_textView=(TextView)findViewById(R.id.emptyHistory_textView);
		btnSearch = (Button) findViewById(R.id.btn_placesearch_sicon);
		value_editText = (EditText) findViewById(R.id.value_editText);
		list = (ListView) findViewById(R.id.list);
		linearBG=(LinearLayout)findViewById(R.id.linear_placesearch_bg);
		adapter = new AdapterSearchHistory(this);
		list.setAdapter(adapter);
		
		resultAdapter = new AdapterSearchResult(this);
		
		// Focusing the input box only swaps the history adapter back in; it does not reload rows
		// or change the background.
		value_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
            public void onFocusChange(View view, boolean hasFocus) {  
             switch (view.getId()) {  
             case R.id.value_editText:  
               if (hasFocus) { 
            	   list.setAdapter(adapter);
            	   emptyHistory_textView.setVisibility(View.VISIBLE);
               } 
             break;  
            }  
           }  
          });  
	}

	private void addListener() {
		emptyHistory_textView.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emptyHistory_textView:
			empty();
			break;
		case R.id.btn_placesearch_sicon:
			showSearchResult();
			break;
		}

	}

	/**
	 * 
	 * 刷新历史地址列表
	 * 
	 */
	private void refresh() {
		// A new task is made per call, since an AsyncTask instance can be executed only once.
		QueryTask t = new QueryTask(opQuery);
		t.execute();
	}

	/**
	 * 
	 * 清除历史地址
	 * 
	 */
	private void empty() {
		// Clearing starts only after the user confirms; the cancel button has no listener and just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要清除吗?");
		builder.setTitle("确认提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				QueryTask t = new QueryTask(opEmpty);
				t.execute();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}



	// 页码起始值
	int pageIndex = 0;
	// 页数据
	int pageSize = 2000;
	
	/**
	 * 数据类型：查询历史
	 */
	String dataType = "queryHistory";

	// 处理类型：查询
	final String opQuery = "1";
	// 处理类型：清空
	final String opEmpty = "2";

	/**
	 * Runs one of two database jobs chosen by flag, opQuery or opEmpty. Results reach the UI
	 * through handler messages, not the return value; the return value only marks the
	 * missing-phone case. The no-network toast is only a warning and the task still runs.
	 */
	class QueryTask extends AsyncTask<Object, Integer, Integer> {
		// 进度对话框
		ProgressDialog proDialog;
		// 处理类型标识
		String flag = null;
		// 错误号
		int error = 0;

		/**
		 * 构造函数
		 * 
		 * @param f
		 */
		QueryTask(String f) {
			flag = f;
			// 提示
			if (isNetWorkAvailable(SearchPlaceActivity.this) == false) {
				showToast("无可用网络!");
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(SearchPlaceActivity.this);
			proDialog.setMessage("处理中...");
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {
				// When a read returns exactly pageSize (2000) rows, pageIndex advances, so the
				// next refresh asks for page 1; a read of 1999 rows keeps page 0.
				if (opQuery.equals(flag)) {// 查询
					// With no usable phone nothing is read and no message is sent.
					if ("null".equals(defaultTel)) {
						return error;
					}
					// 查询
					List<AddressInfo> list = DbUtils.getAddressInfos(
							SearchPlaceActivity.this, pageIndex, pageSize,
							dataType, defaultTel);
					// 如果正好取满一页数据
					if (list.size() == pageSize) {
						// 页码加1
						pageIndex++;
					}
					// 处理成功
					Message msg = handler.obtainMessage(msgQueryOk, list);
					handler.sendMessage(msg);

				} else if (opEmpty.equals(flag)) {// 清空
					if ("null".equals(defaultTel)) {
						return error;
					}
					// 清空
					DbUtils.removeAddressInfo(SearchPlaceActivity.this,
							dataType, defaultTel);
					// 成功提示
					handler.sendEmptyMessage(msgEmptyOk);

				}

			} catch (Exception e) {
				// Failures are only logged; no message is sent, so the list keeps its previous
				// rows.
				Log.e("error -->>", "e == " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// result is null on success and on exceptions, so only the missing-phone return
			// (error, 0) hides the background.
			if (result != null && result == error) {
				// 背景不可见
				linearBG.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 
	 * 网络查询地址
	 * 
	 */
	private void showSearchResult() {
		// Input is trimmed, so spaces alone count as empty.
		String val = value_editText.getText().toString().trim();
		if (val.equals("")) {
			showToast("请输入查询信息.");
		} else {
			if (!isNetWorkAvailable(this)) {
				showToast("无可用网络!");
			} else {
				// 构造地址数据
				AddressInfo ai = new AddressInfo();
				// The term is saved to history before the search runs, so it is kept even when
				// nothing is found; a save failure is only printed and the search still goes
				// ahead.
				ai.setName(val);
				// 设置数据类型
				ai.setDataType(dataType);
				// 保存查询记录到Sqlite数据库
				BizLogic logic = new BizLogic(this);
				try {
					logic.saveAddressInfo(ai, defaultTel);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// 显示等待对话款
				searchDialog = new ProgressDialog(this);
				searchDialog.setMessage("正在查询地址...");
				searchDialog.show();
				// 使用地图SDK查询
				MKSearch mMKSearch = new MKSearch();
				// A fresh MKSearch bound to the application's map manager is made per search,
				// centred on DriverMapPickActivity.currentPoint with radius argument 20000; hits
				// come back through MySearchListener.onGetPoiResult.
				mMKSearch.init(((MyApplication) getApplication()).mBMapManager,
						new MySearchListener());
				// 在当前位置附近搜索
				mMKSearch.poiSearchNearBy(val, DriverMapPickActivity.currentPoint, 20000);
			}
		}
	}

	/**
	 * 
	 * 选中搜索结果时返回该地址；选中历史记录时填入输入框
	 * 
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		
		// The adapter in the list, not a flag, tells the two modes apart; position indexes that
		// adapter's rows.
		ListAdapter la=list.getAdapter();
		if(la instanceof AdapterSearchResult){
			AddressInfo ai=resultAdapter.getItem(position);
			
			Intent it=getIntent();
			// The key is named MKPoiInfoList but carries a single AddressInfo; the caller must
			// read it under this exact key.
			it.putExtra("MKPoiInfoList", ai);
			setResult(Activity.RESULT_OK, it);
			finish();
		}else{
			AddressInfo ai=adapter.getItem(position);
			// Tapping a history row only refills the box; the user must press search to run it.
			value_editText.setText(ai.getName());
		}
		

	}

	/**
	 * Only onGetPoiResult does any work; the other callbacks are empty.
	 */
	class MySearchListener implements MKSearchListener{

		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
			
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
			
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int arg1, int arg2) {
			// 隐藏等待框
			searchDialog.dismiss();
			try {
				if (result != null) {
					mkPointInfoList = result.getAllPoi();
					//返回的结果
					List<AddressInfo> addressList=new ArrayList<AddressInfo>();

					// Distances are measured from the same point the search was centred on; when
					// it is null every row gets the unknown-distance text.
					GeoPoint currentGp= DriverMapPickActivity.currentPoint;
					Double lon2=null,lat2=null;
					if(currentGp!=null){
						lon2 = MapUtil.getGeoPointLongitude(currentGp);
						lat2 = MapUtil.getGeoPointLatitude(currentGp);
					}
					for (MKPoiInfo pi : mkPointInfoList) {
						GeoPoint gp = pi.pt;
						AddressInfo ai = new AddressInfo();
						ai.setName(pi.name);
						ai.setAddress(pi.address);
						ai.setLatitude(MapUtil.getGeoPointLatitude(gp));
						ai.setLongitude(MapUtil.getGeoPointLongitude(gp));
						// 距离
						String distance = "未知距离";
						if (currentGp != null) {
							// 上车点地址与检索地址的距离（单位：米）
							double dist = MapUtil.GetShortDistance(ai
									.getLongitude(), ai.getLatitude(), lon2, lat2);
							// The distance is cut to whole metres by the int cast, e.g. 1534.8
							// becomes "1534米".
							distance = String.valueOf((int)dist) + "米";
						}
						ai.setDistance(distance);
						ai.setDataType(dataType);
						
						//添加到集合
						addressList.add(ai);

					}
					// 封装返回的对象
					Message msg = handler.obtainMessage(msgSearchOk,
							addressList);
					// 返回
					handler.sendMessage(msg);
				} else {
					// A null result still sends msgSearchOk with a null list, which the handler
					// turns into the empty-result dialog.
					Message msg = handler.obtainMessage(msgSearchOk, null);
					// 返回
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				// An exception here leaves the dialog dismissed but sends no message, so the list
				// keeps what it showed before.
				e.printStackTrace();
			}
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
			
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
			
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
			
		}
		
	}

}
