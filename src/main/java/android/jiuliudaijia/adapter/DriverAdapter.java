/*
 * Adapter over nearby drivers, built with a row layout the caller chooses. A row whose driver name
 * is "-1" stands for an empty result and uses the no-driver layout. Other rows show name, status,
 * experience, order count, distance, stars and a photo, which is fetched through AsyncBitmapLoader
 * with this adapter passed as the callback.
 */
package android.jiuliudaijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.jiuliudaijia.R;
import android.jiuliudaijia.Tools;
import android.jiuliudaijia.model.DriverLocationInfo;
import android.jiuliudaijia.utils.AsyncBitmapLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

/**
 * 司机列表，名字为"-1"的一行显示附近没有司机
 */
public class DriverAdapter extends BaseAdapter implements AsyncBitmapLoader.ImageCallBack {
	private Context context;
	private List<DriverLocationInfo> list;
	private int layoutId;
	private LayoutInflater inflater;

	/**
	 * The context must be an Activity, since getView casts it for the image loader.
	 */
	public DriverAdapter(Context context, List<DriverLocationInfo> list, int layoutId) {
		this.context = context;
		this.list = list;
		this.layoutId = layoutId;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public DriverLocationInfo getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each row is inflated anew, so a photo that arrives late lands on its own row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		DriverLocationInfo info = list.get(position);
		if ("-1".equals(info.getDriverName())) {
			// This placeholder row ignores the chosen layout and shows the no_driver string.
			View view = inflater.inflate(R.layout.listitem_driver_none, parent, false);
			((TextView) view.findViewById(R.id.tv_tasklist_main_none)).setText(R.string.no_driver);
			return view;
		}
		// The chosen layout must contain every view looked up below. For the stars, a level of "7"
		// gives 3.5, and a level that is not an integer throws NumberFormatException.
		View view = inflater.inflate(layoutId, parent, false);
		((TextView) view.findViewById(R.id.tv_listitem_driver_name)).setText(info.getDriverName());
		((TextView) view.findViewById(R.id.tv_listitem_driver_status)).setText(info.getDriverStatus());
		((TextView) view.findViewById(R.id.tv_listitem_driver_exper)).setText("驾龄:" + info.getDrivingexper());
		((TextView) view.findViewById(R.id.tv_listitem_driver_count)).setText("代驾:" + info.getDaijiaCount() + "次");
		((TextView) view.findViewById(R.id.tv_listitem_driver_distance)).setText(info.getDistance());
		// 等级的一半为星数，与司机详情相同
		((RatingBar) view.findViewById(R.id.ratingbar_listview))
				.setRating(Integer.parseInt(info.getDriverLevel()) / 2f);
		ImageView img = (ImageView) view.findViewById(R.id.img_listitem_driver_pic);
		Tools tools = new Tools(context);
		// The photo path is added straight after the port, so it must start with "/": with port
		// 8080 and path "/p/1.jpg" the URL ends in ":8080/p/1.jpg".
		String url = "http://" + tools.getIP() + ":" + tools.getPort() + info.getDriverPhotoUrl();
		Bitmap bm = AsyncBitmapLoader.getInstance().getBitmap((Activity) context, img, url,
				R.drawable.ic_loading, this);
		// A non-null bitmap is shown right away; the adapter also passes itself so imageLoad can
		// set an image delivered later.
		if (bm != null) {
			img.setBackgroundDrawable(new BitmapDrawable(bm));
		}
		return view;
	}

	/**
	 * A null bitmap leaves the view's current background in place.
	 */
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}
}
