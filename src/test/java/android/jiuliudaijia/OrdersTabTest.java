/*
 * Drives the orders tab under Robolectric against a StubServer that is started on port 18080
 * before each test and stopped after it, so each test begins from the server's seeded data. A test
 * first stores a login in shared preferences, often places an order through HttpData, then builds
 * MainActivity, clicks its bottom-bar entry and takes the hosted tab activity. It follows the
 * activities each screen starts with next(). Server answers arrive on real threads, so results are
 * checked through waitFor, which idles the main looper until its condition holds. The QR test
 * decodes the tab's bitmap with ZXing to check the text it encodes.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.jiuliudaijia.activity.AssessActivity;
import android.jiuliudaijia.activity.LoginActivity;
import android.jiuliudaijia.activity.MainActivity;
import android.jiuliudaijia.activity.OrderInfoActivity;
import android.jiuliudaijia.activity.OrderListActivity;
import android.jiuliudaijia.activity.PaidInfoActivity;
import android.jiuliudaijia.activity.PaidListActivity;
import android.jiuliudaijia.model.Comment;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static android.jiuliudaijia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The orders tab, reserved orders and consumption records against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTabTest {
	/**
	 * Member phone used for the login, as clientTel and contactTel of placed orders, and inside
	 * the expected QR text.
	 */
	static final String TEL = "13800138000";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test matters: placeOrder books driver 1001 and the records test
		// stores an evaluation, so one shared server would carry that data into later tests.
		server = StubServer.start(18080);
	}

	@After
	public void tearDown() {
		// Stopping frees port 18080 for the next test's start.
		server.stop();
	}


	/** An order as DriverDetailActivity sends it, with driver 1001 booked. */
	private static String placeOrder(String start) throws Exception {
		// Keys and values are parallel arrays: values[i] is sent as the field named keys[i], so
		// both must keep the same order and length (13 each).
		String[] keys = { "clientTel", "clientID", "startAddress", "endAddress", "yuYueTime", "driverCount",
				"contactName", "contactTel", "agentID", "lon", "lat", "accuracy", "driverBh" };
		// The coordinates are the same centre that TestSupport.locateNearDrivers uses, and
		// driverBh 1001 is the driver whose name and phone the details test expects.
		String[] values = { TEL, "", start, "望京SOHO", "30", "1", "张三", TEL, "1", "116.3975", "39.9087", "50",
				"1001" };
		// HttpData is built on the application context, so an order can be placed before any
		// activity exists; the reply is JSON whose orderID the reserved-list test compares with
		// the row it shows.
		String json = new HttpData(RuntimeEnvironment.getApplication()).submitOrder(keys, values);
		return new JSONObject(json).getString("orderID");
	}

	/**
	 * Builds MainActivity and clicks rlay_manager to switch tabs, then returns the activity
	 * registered under the id tab_3.
	 */
	private static Activity ordersTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rlay_manager).performClick();
		return main.getLocalActivityManager().getActivity("tab_3");
	}



	/**
	 * Reads the value text of row i among the details list's children, counting from 0; every row
	 * is expected to hold a tv_line_style2_value view.
	 */
	private static String row(ViewGroup rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.tv_line_style2_value)).getText().toString();
	}

	/**
	 * A logged-in member with one open order sees a QR code whose text is the card prefix followed
	 * by the phone, and a count of 1 both on the tab and in the hosting MainActivity's window.
	 */
	@Test
	public void ordersTabShowsCardQrCodeAndOpenCount() throws Exception {
		login(TEL);
		placeOrder("国贸三期");
		Activity tab = ordersTab();
		ImageView img = tab.findViewById(R.id.barCode_imageView);
		TextView count = tab.findViewById(R.id.tv_order_mnt_count);
		// The image and the count load separately, so the test waits for both before it reads the
		// bitmap.
		waitFor(() -> img.getDrawable() != null && count.getText().toString().equals("1"));
		Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int w = bmp.getWidth(), h = bmp.getHeight();
		// getPixels fills a row-major ARGB array with stride w, which is the layout
		// RGBLuminanceSource reads for a w by h image.
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		// HybridBinarizer turns the luminance into black and white for QRCodeReader; decode throws
		// when it finds no code, which fails the test.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(w, h, px)))).getText();
		assertEquals("card:8800001:" + TEL, text);
		// tv_order_count is in MainActivity's layout, and it is reached through the container
		// window that the tab's window was attached to.
		assertEquals("1", ((TextView) tab.getWindow().getContainer().findViewById(R.id.tv_order_count))
				.getText().toString());
	}

	/**
	 * A member with no card: once all of the tab's work is done, the image view must still hold no
	 * drawable.
	 */
	@Test
	public void clientWithoutCardGetsNoQrCode() throws Exception {
		login("13900000009");
		Activity tab = ordersTab();
		// SERIAL_EXECUTOR runs tasks one at a time in submission order. When this no-op task
		// completes, every AsyncTask queued before it has finished its background part, and idling
		// the looper then delivers their results.
		FutureTask<Object> last = new FutureTask<>(() -> null); // runs after the tab's own tasks
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertNull(((ImageView) tab.findViewById(R.id.barCode_imageView)).getDrawable());
	}

	/**
	 * Logged out, both the order entry and the paid entry must start LoginActivity.
	 * getNextStartedActivity consumes each intent, so the second check sees only the second click.
	 */
	@Test
	public void loggedOutBothEntriesOpenLogin() throws Exception {
		login(null);
		Activity tab = ordersTab();
		tab.findViewById(R.id.order_div).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		tab.findViewById(R.id.paid_div).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// Logged in there and back: the tab asks for this member's code and count.
		placeOrder("国贸三期");
		// placeOrder sends TEL itself, so the order exists before the login is stored; only after
		// both does the resumed tab expect a count of 1.
		login(TEL);
		// The callbacks are protected, so reflection is used to replay the pause and resume that a
		// return from the login screen would cause.
		ReflectionHelpers.callInstanceMethod(tab, "onPause");
		ReflectionHelpers.callInstanceMethod(tab, "onResume");
		ImageView img = tab.findViewById(R.id.barCode_imageView);
		TextView count = tab.findViewById(R.id.tv_order_mnt_count);
		waitFor(() -> img.getDrawable() != null && count.getText().toString().equals("1"));
	}

	/**
	 * The placed order appears in the reserved list under its id. Its details page then shows six
	 * rows, with row 1 the start address and row 4 the driver, and both the driver's phone row and
	 * the cancel button start a dial intent.
	 */
	@Test
	public void reservedListShowsPlacedOrderAndItsDetails() throws Exception {
		login(TEL);
		String id = placeOrder("国贸三期");
		Activity tab = ordersTab();
		tab.findViewById(R.id.order_div).performClick();
		OrderListActivity list = next(tab, OrderListActivity.class);
		ListView lv = list.findViewById(R.id.list);
		waitFor(() -> lv.getCount() == 1);
		// getView builds the first row outside of layout, which is enough to read its text.
		TextView num = lv.getAdapter().getView(0, null, lv).findViewById(R.id.num_textView);
		assertEquals("订单号：" + id, num.getText().toString());
		// A null view still reaches the list's item-click listener, with position 0.
		lv.performItemClick(null, 0, 0);
		OrderInfoActivity info = next(list, OrderInfoActivity.class);
		ViewGroup rows = info.findViewById(R.id.linear_activity_orderinfo_parent);
		// The rows are added once the details arrive, so the test waits for all six.
		waitFor(() -> rows.getChildCount() == 6);
		assertEquals("国贸三期", row(rows, 1));
		assertEquals("王师傅", row(rows, 4));
		// Clicking the value in row 5 starts an intent whose data is a tel: URI for the driver's
		// phone.
		rows.getChildAt(5).findViewById(R.id.tv_line_style2_value).performClick();
		assertEquals("tel:13910001001", shadowOf(info).getNextStartedActivity().getDataString());
		// The cancel button dials a phone number, as its tel: intent shows, rather than cancelling
		// through HttpData.
		info.findViewById(R.id.tv_activity_orderinfo_cancle).performClick();
		assertEquals("tel:4008001234", shadowOf(info).getNextStartedActivity().getDataString());
	}

	/**
	 * Consumption records: ten per page plus a load-more footer, the rest on page 2, cancelled
	 * orders refused with a toast, and an order evaluated only once.
	 */
	@Test
	public void recordsPageRefuseCancelledAndEvaluateOnce() throws Exception {
		login(TEL);
		Activity tab = ordersTab();
		tab.findViewById(R.id.paid_div).performClick();
		PaidListActivity paid = next(tab, PaidListActivity.class);
		ListView lv = paid.findViewById(R.id.list_paidlist);
		waitFor(() -> lv.getCount() == 11); // 10 records and "load more"
		lv.performItemClick(lv.getAdapter().getView(10, null, lv), 10, 10); // beside the label
		assertNull(shadowOf(paid).getNextStartedActivity());
		paid.onHeaderRefresh(paid.findViewById(R.id.pullview_activity_paidlist)); // pulled: page 1 again
		// Half a second of looper time lets delayed main-thread work posted by the refresh run
		// before the count is checked.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> lv.getCount() == 11); // not 12: one "load more" only
		// Only the tv_loading label asks for page 2. That page holds the last two records, so the
		// list reaches 10 + 2 = 12 rows, the footer is removed and the end-of-list toast is shown.
		lv.getAdapter().getView(10, null, lv).findViewById(R.id.tv_loading).performClick();
		waitFor(() -> lv.getCount() == 12);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("加载完毕", ShadowToast.getTextOfLatestToast());

		lv.performItemClick(null, 7, 7); // 10005, cancelled
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(paid).getNextStartedActivity());

		lv.performItemClick(null, 1, 1); // 10011, finished, not evaluated
		// peek leaves the intent queued so that next() can still consume it; the kept copy opens
		// the same details page again at the end.
		Intent detail = shadowOf(paid).peekNextStartedActivity();
		PaidInfoActivity info = next(paid, PaidInfoActivity.class);
		ViewGroup rows = info.findViewById(R.id.linear_activity_paidinfo_parent);
		TextView eval = info.findViewById(R.id.tv_activity_paidinfo_evaluate);
		waitFor(() -> eval.getVisibility() == android.view.View.VISIBLE);
		assertEquals(9, rows.getChildCount()); // no comment row yet
		assertEquals("10011", row(rows, 0));
		assertTrue(eval.isEnabled());

		// The request intent is kept because AssessActivity is built separately, so its result has
		// to be handed back to the details page by hand.
		eval.performClick();
		Intent request = shadowOf(info).peekNextStartedActivity();
		AssessActivity assess = next(info, AssessActivity.class);
		((RatingBar) assess.findViewById(R.id.ratingbar_assess)).setRating(4);
		((EditText) assess.findViewById(R.id.et_assess_content)).setText("服务周到");
		// Submitting sends rating 4 and the text; the page finishes once the server answers, which
		// waitFor polls for.
		assess.findViewById(R.id.tv_assess_item).performClick();
		waitFor(assess::isFinishing);
		// receiveResult delivers RESULT_OK with the assess page's result intent, after which the
		// evaluate button must be disabled.
		shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(assess).getResultIntent());
		assertFalse(eval.isEnabled());
		// The check reads back from the server: the first comment on page 1 for 1002 must be the
		// one just submitted.
		Comment stored = new HttpData(info).getComment("1002", 1).get(0);
		assertEquals("4", stored.getCommentNum());
		assertEquals("服务周到", stored.getCommentContent());

		// Opened again, the evaluated order shows its ten rows and its button stays off.
		PaidInfoActivity again = Robolectric.buildActivity(PaidInfoActivity.class, detail).setup().get();
		ViewGroup rows2 = again.findViewById(R.id.linear_activity_paidinfo_parent);
		waitFor(() -> rows2.getChildCount() == 10);
		// Row 9 is the comment row that the page lacked before the evaluation.
		assertEquals("服务周到", row(rows2, 9));
		assertFalse(((TextView) again.findViewById(R.id.tv_activity_paidinfo_evaluate)).isEnabled());
	}
}
