/*
 * List adapter over reserved orders. The screen appends rows with addItems, and the list asks
 * getView for each row, which shows the order number and driving time after their string-resource
 * labels.
 */
package android.jiuliudaijia.adapter;

import android.content.Context;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.OrderDetail;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约订单列表：每行订单号和代驾时间
 */
public class AdapterOrder extends BaseAdapter {
	private Context context;
	private List<OrderDetail> items = new ArrayList<OrderDetail>();

	public AdapterOrder(Context context) {
		this.context = context;
	}

	public void addItems(List<OrderDetail> list) {
		// Appends without clearing, so adding the same orders twice shows them twice; the caller
		// must call notifyDataSetChanged afterwards.
		items.addAll(list);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public OrderDetail getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both texts are set on every call, so no old values
		// remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order, parent, false);
		}
		OrderDetail od = items.get(position);
		((TextView) convertView.findViewById(R.id.num_textView)).setText(
				context.getString(R.string.adapter_order_id) + od.getOrderID());
		((TextView) convertView.findViewById(R.id.time_textView)).setText(
				context.getString(R.string.adapter_order_orderTime) + od.getDaijiaTime());
		return convertView;
	}
}
