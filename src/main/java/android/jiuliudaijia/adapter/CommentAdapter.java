/*
 * Adapter over a driver's comments, given as a fixed list when it is built; each row shows the
 * masked client phone, the date, the text and a star rating.
 */
package android.jiuliudaijia.adapter;

import android.content.Context;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.Comment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

/**
 * 司机评论列表
 */
public class CommentAdapter extends BaseAdapter {
	private List<Comment> list;
	private LayoutInflater inflater;

	public CommentAdapter(Context context, List<Comment> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Comment getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_item, parent, false);
		}
		// The star value is parsed from the comment's text field, so a value that is not a number
		// throws NumberFormatException while the row is drawn.
		Comment comment = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_comment_item_tel)).setText(maskTel(comment.getClientTel()));
		((TextView) convertView.findViewById(R.id.tv_comment_item_date)).setText(comment.getCommentDate());
		((TextView) convertView.findViewById(R.id.tv_comment_item_content)).setText(comment.getCommentContent());
		((RatingBar) convertView.findViewById(R.id.ratingbar_comment_item))
				.setRating(Float.parseFloat(comment.getCommentNum()));
		return convertView;
	}

	/**
	 * 隐藏手机号中间四位：13800138000 显示为 138****8000
	 */
	private String maskTel(String tel) {
		// Anything not exactly eleven characters long, null included, comes back unchanged, so a
		// 10-digit number is shown in full.
		if (tel == null || tel.length() != 11) {
			return tel;
		}
		// Keeps characters 0 to 2 and 7 to 10.
		return tel.substring(0, 3) + "****" + tel.substring(7);
	}
}
