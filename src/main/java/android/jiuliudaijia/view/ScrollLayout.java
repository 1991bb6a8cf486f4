/*
 * A ViewGroup that gives every child its own full size and lays the children side by side, so
 * scrollX selects a screen: screen n starts at n * width. Moving to a screen runs an animation in
 * a Scroller, which computeScroll steps frame by frame. The public fields are shared with the
 * touch listener, which reads mTouchState and mLastMotionX and does the dragging; this class only
 * decides when to intercept.
 */
package android.jiuliudaijia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏布局：每个子视图占一屏宽，并排摆放，按屏滚动。
 * 拖动和松手后的切屏由触摸监听者（NaviActivity）完成：它用 mVelocityTracker 计速度，
 * 用 scrollBy 拖动，松手时调 snapToScreen 或 snapToDestination。
 */
public class ScrollLayout extends ViewGroup {
	public Scroller mScroller;
	public VelocityTracker mVelocityTracker;
	public float mLastMotionX;
	/** 当前屏，从 0 开始 */
	public int mCurScreen = 0;
	/** 0 静止，1 正在横向拖动；拖动时把触摸从子视图截过来 */
	public int mTouchState = 0;
	private int mTouchSlop;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly this view's size, so every screen is one layout width wide,
		// which the index arithmetic in snapToScreen and snapToDestination relies on.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (changed) {
			// 宽度变了，保持停在当前屏
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	/** 拖动（如从协议文字上开始）超过触摸阈值时截下触摸，交给本布局的触摸监听者 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A down during a running snap is taken at once, so the user can catch a page in the
			// middle of its scroll.
			mTouchState = mScroller.isFinished() ? 0 : 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(mLastMotionX - ev.getX()) > mTouchSlop) {
				mTouchState = 1;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = 0;
			break;
		}
		// Once this returns true, the rest of the gesture goes to this view's onTouchEvent, and so
		// to its touch listener.
		return mTouchState != 0;
	}

	/** 滚到离当前位置最近的一屏 */
	public void snapToDestination() {
		int screenWidth = getWidth();
		// Adding half a width rounds to the nearest screen: with width 480 and scrollX 300, (300 +
		// 240) / 480 = 1.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	/** 滚到第 whichScreen 屏（超出范围时取最近的一屏） */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is twice the distance in milliseconds; for example, 480 pixels take 960
			// ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		}
		// mCurScreen changes at once, before the animation ends.
		mCurScreen = whichScreen;
		invalidate();
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Redraws again until the Scroller reports it is finished, and each redraw calls
			// computeScroll for the next step.
			postInvalidate();
		}
	}
}
