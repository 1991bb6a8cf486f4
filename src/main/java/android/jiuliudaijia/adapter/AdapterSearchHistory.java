/*
 * Adapter over places searched before, one name per row. The caller empties it with clear, refills
 * it with addItems, and then notifies the list.
 */
package android.jiuliudaijia.adapter;

import android.content.Context;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.AddressInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点搜索历史：每行显示一个查询过的地点名称
 */
public class AdapterSearchHistory extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AddressInfo> items = new ArrayList<AddressInfo>();

	public AdapterSearchHistory(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** 追加到已有的行之后 */
	public void addItems(List<AddressInfo> list) {
		items.addAll(list);
	}

	/**
	 * Used before addItems to replace the rows, since addItems alone only appends.
	 */
	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AddressInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled view is given; the name is reset on every call.
			convertView = inflater.inflate(R.layout.adapter_search_history, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.name_textView);
		tvName.setText(items.get(position).getName());
		return convertView;
	}
}
