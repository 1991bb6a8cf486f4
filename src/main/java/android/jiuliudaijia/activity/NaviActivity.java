/*
 * Runs the first-launch guide: a ScrollLayout of pages the user swipes through, a row of indicator
 * dots, and an agreement checkbox that must be checked before moving on. onTouch drives the
 * ScrollLayout by writing its velocity tracker, scroller, last-x and touch-state fields directly.
 * After each event it syncs the dots to the current page. Tapping the confirm button with the box
 * checked stores is_frist_used as false, opens HomeActivity, detaches the dot views and finishes.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.view.ScrollLayout;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 导航界面
 */
public class NaviActivity extends BaseActivity implements View.OnTouchListener,
        View.OnClickListener {

    // 快速滑动切屏的速度阈值
    private static final int SNAP_VELOCITY = 600;

    private ScrollLayout scrollLayout; // 滚动布局
    private LinearLayout layLine; // 导航小线
    /**
     * Holds one dot per page except the last; onTouch indexes it by the current screen.
     */
    private ImageView[] imgItems;
    private Button btnArgee;
    private CheckBox cBox;
    private TextView tvProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("***NaviActivity***onCreate:", "in");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navi);

        init();
        addListener();
    }

    private void init() {
        layLine = (LinearLayout) findViewById(R.id.linear_navi);
        btnArgee = (Button) findViewById(R.id.btn_navi_verify);
        cBox = (CheckBox) findViewById(R.id.cbox_navi_agree);
        tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        cBox.setSelected(true);

        scrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout_navi);

        int count = scrollLayout.getChildCount();
        tvProtocol.setText(getStringFromRaw(R.raw.protocol));
        // For example, 4 pages give dots 0 to 2, and on page 3 onTouch hides the dot row.
        imgItems = new ImageView[count - 1];
        for (int i = 0; i < count - 1; i++) {
            ImageView imgItem = new ImageView(this);
            imgItem.setImageResource(R.drawable.mine_exhibitors_information_3);
            imgItem.setPadding(5, 5, 5, 5); // 设置小点点的大小
            imgItems[i] = imgItem;
            layLine.addView(imgItem);
        }
    }

    private void addListener() {
        scrollLayout.setOnTouchListener(this);
        btnArgee.setOnClickListener(this);
    }

    /**
     * 设置某一个小图片被选中的图片
     * @param selectId
     */
    private void setSelect(int selectId) {
        for (int i = 0; i < imgItems.length; i++) {
            if (selectId == i) {
                imgItems[i]
                        .setImageResource(R.drawable.mine_exhibitors_information_4);
            } else {
                imgItems[i]
                        .setImageResource(R.drawable.mine_exhibitors_information_3);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // Obtained lazily and released on ACTION_UP, so each gesture starts with a fresh tracker.
        if (scrollLayout.mVelocityTracker == null) {
            scrollLayout.mVelocityTracker = VelocityTracker.obtain();
        }
        scrollLayout.mVelocityTracker.addMovement(e);

        int action = e.getAction();
        float x = e.getX();
        float y = e.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A touch during a running snap stops it in place, so the drag starts from the current
            // offset.
            if (!scrollLayout.mScroller.isFinished()) {
                scrollLayout.mScroller.abortAnimation();
            }
            scrollLayout.mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves left; for example, a last x of 300 and an x of 260
            // give 40, which scrolls the content 40px toward the next page.
            int deltaX = (int) (scrollLayout.mLastMotionX - x);
            // Drags past the first or last page are ignored. mLastMotionX is not updated then, so
            // movement stays blocked until the finger comes back past where the block began.
            if (scrollLayout.mCurScreen == 0 && deltaX < 0) {
                break;
            }
            if (scrollLayout.mCurScreen + 1 == scrollLayout.getChildCount()
                    && deltaX > 0) {
                break;
            }
            scrollLayout.mLastMotionX = x;
            scrollLayout.scrollBy(deltaX, 0);
            break;
        case MotionEvent.ACTION_UP:
            VelocityTracker velocityTracker = scrollLayout.mVelocityTracker;
            // A unit of 1000 gives pixels per second, the scale that SNAP_VELOCITY is compared in.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();
            // A rightward fling faster than 600 goes back one page, and a leftward fling faster
            // than -600 goes forward one; for example, -800 on page 1 of 3 snaps to page 2. Slower
            // releases, and flings at either end, leave the choice of page to snapToDestination.
            if (velocityX > SNAP_VELOCITY && scrollLayout.mCurScreen > 0) {
                // Fling enough to move left
                scrollLayout.snapToScreen(scrollLayout.mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY
                    && scrollLayout.mCurScreen < scrollLayout.getChildCount() - 1) {
                // Fling enough to move right
                scrollLayout.snapToScreen(scrollLayout.mCurScreen + 1);
            } else {
                scrollLayout.snapToDestination();
            }
            if (scrollLayout.mVelocityTracker != null) {
                scrollLayout.mVelocityTracker.recycle();
                scrollLayout.mVelocityTracker = null;
            }
            // Resets the ScrollLayout's touch state at the end of a gesture; ACTION_CANCEL does
            // the same below.
            scrollLayout.mTouchState = 0;
            break;
        case MotionEvent.ACTION_CANCEL:
            scrollLayout.mTouchState = 0;
            break;
        default:
            break;
        }
        // Re-evaluated after every touch event: a page that has a dot marks it and shows the row,
        // and the final page hides the row.
        if (scrollLayout.getCurScreen() <= imgItems.length - 1) {
            setSelect(scrollLayout.getCurScreen());
            if (layLine.getVisibility() == View.GONE) {
                layLine.setVisibility(View.VISIBLE);
            }
        } else {
            layLine.setVisibility(View.GONE);
        }
        // Consuming every event stops the ScrollLayout's own onTouchEvent from also handling the
        // gesture.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_navi_verify:
            if (cBox.isChecked()) {
                // 跳转到下一个界面
                Intent intent = new Intent(this, HomeActivity.class);
                // Written before leaving, so the guide is marked as seen even though this activity
                // finishes right after.
                writeObjectToShared("is_frist_used", false);
                startActivity(intent);
                destroy(view);
                finish();
            } else {
                showToast("请先同意代驾协议");
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("***NaviActivity***onDestroy:", "in");
        super.onDestroy();
    }

    /**
     * 销毁Activity之前调用,为了让内存快速释放
     * @param view
     */
    public void destroy(View view) {

        // Detaches every dot from the row and clears its image, so no dot view keeps a bitmap
        // after the activity finishes.
        if (imgItems != null && imgItems.length > 0) {
            for (int i = 0; i < imgItems.length; i++) {
                Log.i("***NaviActivity***destroy:", "in number:" + i);
                imgItems[i].setImageBitmap(null);
                layLine.removeView(imgItems[i]);
            }
        }
    }
}
