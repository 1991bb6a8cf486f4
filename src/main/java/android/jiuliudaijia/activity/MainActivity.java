/*
 * Hosts the app's four main screens as tabs and drives them from four layouts in this activity's
 * own bottom bar. onCreate builds one Intent per screen. setupIntent registers those intents as
 * tabs tagged tab_1 to tab_4. init wires the bar layouts, so each click restyles the bar through
 * changeRadioColor and then switches to the matching tag. A persistent status-bar notification is
 * posted at startup under the id R.string.app_name, and doExit cancels it by that same id before
 * asking MyApplication to exit. The Back key is intercepted so that it opens HomeActivity instead
 * of leaving this screen.
 */
package android.jiuliudaijia.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.jiuliudaijia.MyApplication;
import android.jiuliudaijia.R;
import android.jiuliudaijia.utils.UpdateTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.tencent.mm.sdk.platformtools.Log;

@SuppressLint("NewApi")
public class MainActivity extends TabActivity implements View.OnClickListener {

    /**
     * Assigned in setupIntent, and read by init and onClick, so setupIntent must run before init.
     */
    TabHost tabHost;

    private RelativeLayout rLay1, rLay2, rLay3, rLay4;
    private TextView tv1, tv2, tv3, tv4;

    /**
     * Content intents for tab_1 to tab_4, in that order; the TabHost launches each one as the
     * content of its tab.
     */
    private Intent Intent1, Intent2, Intent3, Intent4;
    private int flag = 0;

    private TextView tvCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("***MainActivity***onCreate:", "in");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        String app_name = getResources().getString(R.string.app_name);
        // Posted on every onCreate; the fixed notification id makes a repeat post replace the
        // existing entry rather than add a second one.
        showNotification(R.drawable.ic_launcher, app_name, app_name
                + "--您身边的代驾帮手");

        Intent1 = new Intent(this, DriverMapPickActivity.class);// 主界面地图模式
        Intent2 = new Intent(this, OnlineOrderActivity.class);
        Intent3 = new Intent(this, OrderMntActivity.class);// 订单管理
        Intent4 = new Intent(this, MoreActivity.class);// 更多

        // setupIntent has to run first, because init selects tab_2 by tag and that tab must
        // already exist.
        setupIntent();
        init();
    }

    private void setupIntent() {
        this.tabHost = this.getTabHost();
        tabHost.addTab(buildTabSpec("tab_1", R.string.main_map,
                R.drawable.acc_mapdefault1, this.Intent1));
        // Only the second tab's intent gets this flag, and it is set before addTab so that the
        // spec carries it.
        Intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tabHost.addTab(buildTabSpec("tab_2", R.string.main_iwant,
                R.drawable.acc_wyaodaijiadefault1, Intent2));
        tabHost.addTab(buildTabSpec("tab_3", R.string.main_orders,
                R.drawable.acc_jiezhangdefault1, Intent3));
        tabHost.addTab(buildTabSpec("tab_4", R.string.more,
                R.drawable.ic_more_nor, Intent4));
    }

    @SuppressWarnings("deprecation")
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
        // The label and icon come from resources; the content intent is started by the TabHost
        // when this spec's tab is shown.
        return this.tabHost.newTabSpec(tag)
                .setIndicator(getString(resLabel),
                        getResources().getDrawable(resIcon))
                .setContent(content);
    }

    private void init() {
        MyApplication myapp = MyApplication.getInstance();
        myapp.addActivity(this);
        rLay1 = (RelativeLayout) findViewById(R.id.rlay_map);
        rLay2 = (RelativeLayout) findViewById(R.id.rlay_single);
        rLay3 = (RelativeLayout) findViewById(R.id.rlay_manager);
        rLay4 = (RelativeLayout) findViewById(R.id.rlay_more);
        tv1 = (TextView) findViewById(R.id.tv_map);
        tv2 = (TextView) findViewById(R.id.tv_single);
        tv3 = (TextView) findViewById(R.id.tv_manager);
        tv4 = (TextView) findViewById(R.id.tv_more);
        tvCount = (TextView) findViewById(R.id.tv_order_count);
        rLay1.setOnClickListener(this);
        rLay2.setOnClickListener(this);
        rLay3.setOnClickListener(this);
        rLay4.setOnClickListener(this);
        // 默认选择
        changeRadioColor(rLay2.getId());
        // Opens on tab_2 by default; the bar highlight above is set to rlay_single by hand to
        // match, since nothing else keeps the two in sync.
        this.tabHost.setCurrentTabByTag("tab_2");

        UpdateTask upTask = new UpdateTask(MainActivity.this);
        // This startup update check runs with its progress dialog turned off.
        upTask.showProgressDialog(false);
        upTask.execute();
    }

    /**
     * Every pass resets all four items to white text, a transparent background, the default icon
     * and clickable, then restyles only the item matching rbtnid. An id outside the four cases
     * leaves all four items in that reset state.
     */
    @SuppressWarnings("deprecation")
    /**
     * 切换RadioButtom被点击时的颜色，传入参数主要判断那个点击，进而判断让那个RadioButton变颜色
     * @param rbtnid :当前被点击的RadioButton的ID
     */
    private void changeRadioColor(int rbtnid) {
        // 默认都是白色字体
        tv1.setTextColor(Color.WHITE);
        tv2.setTextColor(Color.WHITE);
        tv3.setTextColor(Color.WHITE);
        tv4.setTextColor(Color.WHITE);
        rLay1.setClickable(true);
        rLay2.setClickable(true);
        rLay3.setClickable(true);
        rLay4.setClickable(true);
        rLay1.setBackgroundColor(getResources()
                .getColor(R.color.h_Transparent));
        rLay2.setBackgroundColor(getResources()
                .getColor(R.color.h_Transparent));
        rLay3.setBackgroundColor(getResources()
                .getColor(R.color.h_Transparent));
        rLay4.setBackgroundColor(getResources()
                .getColor(R.color.h_Transparent));
        changeDrawableTop(tv1, R.drawable.acc_mapdefault1);
        changeDrawableTop(tv2, R.drawable.acc_wyaodaijiadefault1);
        changeDrawableTop(tv3, R.drawable.acc_jiezhangdefault1);
        changeDrawableTop(tv4, R.drawable.ic_more_nor);

        switch (rbtnid) {
        case R.id.rlay_map:
            tv1.setTextColor(getResources().getColor(R.color.theme));
            // With the selected item unclickable, a second tap on the current tab fires no
            // onClick, so nothing is restyled or re-selected.
            rLay1.setClickable(false);
            rLay1.setBackgroundResource(R.drawable.btn_dibuselected2);
            changeDrawableTop(tv1, R.drawable.acc_mapselected2);
            break;
        case R.id.rlay_single:
            tv2.setTextColor(getResources().getColor(R.color.theme));
            rLay2.setClickable(false);
            rLay2.setBackgroundResource(R.drawable.btn_dibuselected2);
            changeDrawableTop(tv2, R.drawable.acc_wyaodaijiaselected2);
            break;
        case R.id.rlay_manager:
            tv3.setTextColor(getResources().getColor(R.color.theme));
            rLay3.setClickable(false);
            rLay3.setBackgroundResource(R.drawable.btn_dibuselected2);
            changeDrawableTop(tv3, R.drawable.acc_jiezhangselected2);
            break;
        case R.id.rlay_more:
            tv4.setTextColor(getResources().getColor(R.color.theme));
            rLay4.setClickable(false);
            rLay4.setBackgroundResource(R.drawable.btn_dibuselected2);
            changeDrawableTop(tv4, R.drawable.ic_more_cur);

            break;

        }
    }

    /**
     * 把资源id对应的Drawable设为TextView上方的图标
     * @param tv
     * @param drawableTopId
     */
    private void changeDrawableTop(TextView tv, int drawableTopId) {
        Drawable drawableTop = getResources().getDrawable(drawableTopId);
        // setCompoundDrawables draws a drawable only if its bounds are set, so the bounds come
        // from the drawable's minimum size; for example, a 48x48 icon gets (0, 0, 48, 48).
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(),
                drawableTop.getMinimumHeight());
        tv.setCompoundDrawables(null, drawableTop, null, null);
    }

    /**
     * 显示Notification
     * @param icon
     * @param title
     * @param message
     */
    @SuppressWarnings("deprecation")
    public void showNotification(int icon, String title, String message) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(this, MainActivity.class);

        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_MAIN);
        // Built like a launcher intent, so tapping the notification brings the app's task forward
        // the way the home-screen icon would.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        Notification notif = new Notification(icon, title + "正在运行",
                System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the entry through a clear-all; only the cancel in doExit removes it.
        notif.flags = Notification.FLAG_NO_CLEAR;
        notif.setLatestEventInfo(this, title, message, contentIntent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The string resource id serves only as the notification id, and it must match the id
        // cancelled in doExit.
        nm.notify(R.string.app_name, notif);
    }

    /**
     * 退出程序时调用
     */
    public void doExit() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
        MyApplication myApplication = MyApplication.getInstance();
        // The notification is cancelled first, so it does not outlive the exit that MyApplication
        // performs.
        myApplication.exit();
    }

    @Override
    public void onClick(View v) {
        // 先变为未点击的颜色，在变为已点击的颜色
        changeRadioColor(v.getId());
        // The bar has already been restyled above; this only switches the visible tab, and an
        // unknown id changes no tab.
        switch (v.getId()) {
        case R.id.rlay_map:
            this.tabHost.setCurrentTabByTag("tab_1");
            break;

        case R.id.rlay_single:
            this.tabHost.setCurrentTabByTag("tab_2");
            break;
        case R.id.rlay_manager:
            this.tabHost.setCurrentTabByTag("tab_3");
            break;
        case R.id.rlay_more:
            this.tabHost.setCurrentTabByTag("tab_4");
            break;

        default:
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 拦截返回键: the home menu opens once, on the key's press, and Back does nothing else here
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
            return true;
        }
        // Every key other than Back gets the normal handling.
        return super.dispatchKeyEvent(event);
    }
}
