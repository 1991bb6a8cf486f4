/*
 * Adapter over the finished orders passed in when it is built, one row per record with the order
 * number, the amount and the driving time.
 */
package android.jiuliudaijia.adapter;

import android.content.Context;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.PaidInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 消费记录列表：每行单号、金额和代驾时间，已取消的订单金额处显示"已取消"
 */
public class CstRecordAdapter extends BaseAdapter {
	private Context context;
	private List<PaidInfo> list;

	public CstRecordAdapter(Context context, List<PaidInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated only when no recycled view is given; all three texts are set on
			// every call.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_cst_record, parent, false);
		}
		PaidInfo pi = list.get(position);
		// Trimmed first, so a price of only spaces also counts as blank and shows "已取消"; "58"
		// shows as "58元".
		String price = pi.getTotalPrice().trim();
		((TextView) convertView.findViewById(R.id.tv_listitem_cst_record_id)).setText("单号：" + pi.getOrderID());
		((TextView) convertView.findViewById(R.id.tv_listitem_cst_record_amount)).setText(
				price.equals("") ? "已取消" : price + "元");
		((TextView) convertView.findViewById(R.id.tv_listitem_cst_record_date)).setText(pi.getDaijiaTime());
		return convertView;
	}
}
