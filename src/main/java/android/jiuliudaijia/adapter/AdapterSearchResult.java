/*
 * Adapter over one batch of map search results, each row showing the name, the address and the
 * distance text. setItems swaps in the whole list, and the caller notifies the list afterwards.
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

import java.util.List;

/**
 * 地点搜索结果：名称、地址和与当前位置的距离
 */
public class AdapterSearchResult extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AddressInfo> items;

	public AdapterSearchResult(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** 替换全部的行；null 表示没有结果 */
	public void setItems(List<AddressInfo> list) {
		// The list is kept by reference, so later changes the caller makes to it show on the next
		// redraw.
		items = list;
	}

	@Override
	public int getCount() {
		// Null counts as zero rows, so the list stays empty rather than failing.
		return items == null ? 0 : items.size();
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
			convertView = inflater.inflate(R.layout.adapter_search_result, parent, false);
		}
		AddressInfo ai = items.get(position);
		((TextView) convertView.findViewById(R.id.name_textView)).setText(ai.getName());
		((TextView) convertView.findViewById(R.id.address_textView)).setText(ai.getAddress());
		((TextView) convertView.findViewById(R.id.distance_textView)).setText(ai.getDistance());
		return convertView;
	}
}
