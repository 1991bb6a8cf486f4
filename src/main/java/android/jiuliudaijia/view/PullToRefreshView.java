/*
 * A vertical LinearLayout that hides a header above its content with a negative top margin equal
 * to the header's height, and shows the header by raising that margin as the user drags down.
 * Touches first pass through onInterceptTouchEvent, which takes a downward move only when the
 * content is scrolled to its top. onTouchEvent then moves the header and switches between the pull
 * and release states; on release it either starts the refresh or hides the header again.
 * mHeaderState ties these together: while it is REFRESHING, touches are swallowed and never
 * intercepted until the owner calls onHeaderRefreshComplete.
 */
package android.jiuliudaijia.view;

import android.content.Context;
import android.jiuliudaijia.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新：头部（refresh_header）藏在内容上方，内容在顶部时下拉露出头部，
 * 拉到头部全部露出后松开即开始刷新
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * The three header states; the values only need to differ from each other.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private View mHeaderView;
	private ImageView mHeaderImageView;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderTextView, mHeaderUpdateTextView;
	private int mHeaderViewHeight;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mLastMotionY;
	/** 内容中的列表或滚动视图 */
	private View mContentView;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		// measure(0, 0) is UNSPECIFIED in both directions and gives the header's natural height
		// before any layout pass, so the hiding margin can be set in the constructor.
		mHeaderView.measure(0, 0);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		// 构造时加入，布局中的内容随后加在它下面
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 0 is always the header; the last AdapterView or ScrollView after it becomes the
		// content, and other children play no part in the top check.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView || child instanceof ScrollView) {
				mContentView = child;
			}
		}
	}

	/**
	 * An AdapterView is at the top when it is empty, or when its first item is the first visible
	 * one and is not scrolled above the padding. Any other content uses its scroll offset, and
	 * having no content counts as being at the top.
	 */
	private boolean isContentAtTop() {
		if (mContentView instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) mContentView;
			View first = av.getChildAt(0);
			return first == null || (av.getFirstVisiblePosition() == 0
					&& first.getTop() >= av.getPaddingTop());
		}
		return mContentView == null || mContentView.getScrollY() == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw screen Y is compared with the last raw Y recorded by either touch handler, so both
		// handlers measure movement the same way.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 内容已在顶部且向下拉时，由本视图接管
			return mHeaderState != REFRESHING && y > mLastMotionY && isContentAtTop();
		}
		// Down is never intercepted, so the content still receives taps and starts its own
		// scrolling normally.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mHeaderState == REFRESHING) {
			// While refreshing, every touch is consumed and ignored, so the header stays fully
			// shown.
			return true;
		}
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Example with a header 100 pixels tall: the margin starts at -100, and a 200-pixel
			// drag adds 60 to reach -40, still in the pull state. Another 200 pixels brings it to
			// 20, which is at least 0, so it switches to release. The lower bound stops an upward
			// drag from pushing the header further than fully hidden.
			LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
			// 拉动距离打三折，越拉越费力
			params.topMargin = Math.max(-mHeaderViewHeight,
					params.topMargin + (int) ((y - mLastMotionY) * 0.3f));
			mHeaderView.setLayoutParams(params);
			// Each move is measured from the previous one, so the margin adds up the damped steps.
			mLastMotionY = y;
			// The state checks make the label and arrow change once each time margin 0 is crossed,
			// not on every move.
			if (params.topMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
				mHeaderState = RELEASE_TO_REFRESH;
				mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
				mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
			} else if (params.topMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
				mHeaderState = PULL_TO_REFRESH;
				mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
				mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past the threshold starts the refresh; otherwise, including an
			// ACTION_CANCEL below the threshold, the header snaps back to hidden.
			if (mHeaderState == RELEASE_TO_REFRESH) {
				headerRefreshing();
			} else {
				setHeaderTopMargin(-mHeaderViewHeight);
			}
			break;
		}
		return true;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// Margin 0 shows exactly the header's height and drops any overshoot from the pull.
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			// The listener is called on the touch thread. Afterwards something must call
			// onHeaderRefreshComplete, or the view stays in REFRESHING and keeps swallowing
			// touches.
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		// Returning to PULL_TO_REFRESH lets interception and dragging work again.
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 刷新结束，头部记下更新时间
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		mHeaderUpdateTextView.setText(lastUpdated);
		// A null time hides the updated-at line rather than showing empty text.
		mHeaderUpdateTextView.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		onHeaderRefreshComplete();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}
}
