/*
 * Robolectric tests for the order form in tab_2, place search and its history, SMS-code login, the
 * settings editor, and broadcast receivers across an activity's life. Each test starts a
 * StubServer and clears DbUtils' static db field, so no database handle from an earlier test's
 * application is reused. Most asserted results arrive from background work, so tests wait with
 * waitFor or the toast helper, while click idles the main looper after each tap.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.jiuliudaijia.activity.*;
import android.jiuliudaijia.adapter.AdapterSearchResult;
import android.jiuliudaijia.db.DbUtils;
import android.jiuliudaijia.model.AddressInfo;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.HttpData;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

import server.StubServer;

import static android.jiuliudaijia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Order form, place search, login by SMS code, settings, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderLoginTest {
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(18080);
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(DbUtils.class, "db", null);
		locateNearDrivers();
	}

	@After
	public void tearDown() {
		server.stop();
	}



	/**
	 * True only when the latest alert dialog is showing with exactly that message; String.valueOf
	 * turns a null message into "null".
	 */
	private static boolean dialogSays(String msg) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	private static TextView tv(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	private static String text(Activity a, int id) {
		return tv(a, id).getText().toString();
	}

	/**
	 * Idling after the click runs the work the click posted to the main thread before the caller
	 * reads anything.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}


	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each tab is its own activity, found by tag in the LocalActivityManager.
	 */
	private static Activity tab(MainActivity m, String id) {
		return m.getLocalActivityManager().getActivity(id);
	}

	private static OnlineOrderActivity orderForm(MainActivity m) {
		return (OnlineOrderActivity) tab(m, "tab_2");
	}

	private static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void orderFromMyLocation() throws Exception {
		OnlineOrderActivity f = orderForm(main());
		// The start place is filled in asynchronously, so the order waits until it is non-empty.
		waitFor(() -> tv(f, R.id.et_startPlace_editText).getText().length() > 0);
		click(f, R.id.time_textView);
		// Item 2 of the time dialog is the one labelled "一小时后".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("一小时后", text(f, R.id.time_textView));
		tv(f, R.id.phone_editText).setText("13912345678");
		click(f, R.id.order_button);
		waitFor(() -> dialogSays("恭喜,下单成功!"));
	}

	@Test
	public void driverCountLimitsAndBadge() throws Exception {
		OnlineOrderActivity f = orderForm(main());
		// A user who is not logged in may pick only one driver: the add is refused and the count
		// stays "1".
		click(f, R.id.btn_online_order_add);
		assertEquals("未登录用户,最多只能选择1个司机", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(f, R.id.tv_online_order_count));
		login("13800138000");
		// After login a fresh MainActivity is built, and its form is used from here on.
		MainActivity m = main();
		OnlineOrderActivity g = orderForm(m);
		waitFor(() -> tv(g, R.id.et_startPlace_editText).getText().length() > 0);
		// Three adds reach the online limit and the toast points to phone ordering; one minus then
		// lowers the count before the order is placed.
		for (int i = 0; i < 3; i++)
			click(g, R.id.btn_online_order_add);
		assertEquals("需要3位以上司机,请选择电话下单", ShadowToast.getTextOfLatestToast());
		click(g, R.id.btn_online_order_minu);
		click(g, R.id.order_button);
		waitFor(() -> dialogSays("恭喜,下单成功!"));
		// After the order, the badge on MainActivity shows one order and is visible.
		waitFor(() -> "1".equals(text(m, R.id.tv_order_count)) && tv(m, R.id.tv_order_count).isShown());
	}

	@Test
	public void emptyAddressAndBadPhoneRefused() throws Exception {
		OnlineOrderActivity f = Robolectric.buildActivity(OnlineOrderActivity.class).setup().get();
		// A single space counts as an empty address; then a missing phone and a seven-digit phone
		// are each refused with their own toast.
		tv(f, R.id.et_startPlace_editText).setText(" ");
		click(f, R.id.order_button);
		assertEquals("代驾地址不为空", ShadowToast.getTextOfLatestToast());
		tv(f, R.id.et_startPlace_editText).setText("前门大街");
		click(f, R.id.order_button);
		assertEquals("请填写联系电话", ShadowToast.getTextOfLatestToast());
		tv(f, R.id.phone_editText).setText("1234567");
		click(f, R.id.order_button);
		assertEquals("不是有效的联系电话哦", ShadowToast.getTextOfLatestToast());
	}

	// onCreate's history query closes the shared database: let it end first
	private static SearchPlaceActivity settled(SearchPlaceActivity s) throws Exception {
		// SearchPlaceActivity shows an alert dialog while it is being created; the wait needs that
		// dialog to exist, or isShowing is called on null.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return s;
	}

	private static void search(SearchPlaceActivity s, String what) {
		tv(s, R.id.value_editText).setText(what);
		click(s, R.id.btn_placesearch_sicon);
	}

	@Test
	public void searchPlaceAndPick() throws Exception {
		OnlineOrderActivity f = orderForm(main());
		// The map tab sets this static point; the results are asserted to carry a distance in
		// metres.
		waitFor(() -> DriverMapPickActivity.currentPoint != null);
		click(f, R.id.pick_imageView);
		// The pick screen is started for a result, and its intent is used to build
		// SearchPlaceActivity.
		Intent pick = shadowOf(f).getNextStartedActivityForResult().intent;
		SearchPlaceActivity s = settled(Robolectric.buildActivity(SearchPlaceActivity.class, pick).setup().get());
		search(s, "饭店");
		ListView list = (ListView) s.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() instanceof AdapterSearchResult);
		assertEquals(2, list.getAdapter().getCount());
		AddressInfo first = (AddressInfo) list.getAdapter().getItem(0);
		assertTrue(first.getDistance().matches("\\d+米"));
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The result is handed back by hand under the same intent, because the two activities were
		// built apart and are not linked.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals(first.getName(), text(f, R.id.et_startPlace_editText));
		tv(f, R.id.phone_editText).setText("13912345678");
		click(f, R.id.order_button);
		waitFor(() -> dialogSays("恭喜,下单成功!"));
	}

	@Test
	public void historyKeptOncePerNameAndCleared() throws Exception {
		SearchPlaceActivity s = settled(Robolectric.buildActivity(SearchPlaceActivity.class).setup().get());
		search(s, "饭店");
		// Searching the same name twice and then another name leaves two entries in history, as a
		// newly built screen shows.
		search(s, "饭店");
		search(s, "北海");
		SearchPlaceActivity h = settled(Robolectric.buildActivity(SearchPlaceActivity.class).setup().get());
		ListView list = (ListView) h.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Confirming the clear dialog shows a toast and empties the list once loading settles.
		click(h, R.id.emptyHistory_textView);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("已清除历史");
		settled(h);
		assertEquals(0, list.getAdapter().getCount());
	}

	// A minimal SMS-DELIVER PDU: no SMSC, sender in semi-octets, UCS2 text.
	private static Intent sms(String from, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The length byte counts the sender's digits, not the bytes that carry them.
		b.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		// Digits are written two per byte in swapped order, with an odd count padded by F. For
		// example, "10086" becomes "10086F" and then the bytes 0x01, 0x80, 0xF6.
		String d = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < d.length(); i += 2)
			b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		// The final header byte holds ud's length in bytes, so the text must encode to at most 255
		// bytes.
		byte[] ud = text.getBytes("UTF-16BE");
		b.write(new byte[] { 0, 8, 0x42, 0x50, 0x21, 0, 0, 0, 0, (byte) ud.length });
		b.write(ud);
		// The PDU goes in the "pdus" extra as a one-element Object array, under the action
		// LoginActivity listens for.
		return new Intent(LoginActivity.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { b.toByteArray() });
	}

	private LoginActivity askCode(LoginActivity l, String tel) throws Exception {
		tv(l, R.id.et_login_tel).setText(tel);
		click(l, R.id.btn_login_getcap);
		waitFor(() -> text(l, R.id.btn_login_getcap).endsWith("秒后重新发送验证码"));
		assertFalse(l.findViewById(R.id.btn_login_getcap).isEnabled());
		((Timer) ReflectionHelpers.getField(l, "timer")).cancel();
		return l;
	}

	@Test
	public void loginWithSmsCode() throws Exception {
		Activity map = tab(main(), "tab_1");
		// While logged out, the settings link on the map tab opens LoginActivity.
		click(map, R.id.tv_mappick_setting);
		LoginActivity l = askCode(next(map, LoginActivity.class), "13800138000");
		String msg = server.lastSms("13800138000");
		// Sent from the first known sender, the message fills the code field with its last four
		// characters.
		app.sendBroadcast(sms(Constants.MSG_NUMBERS[0], msg));
		ShadowLooper.idleMainLooper();
		assertEquals(msg.substring(msg.length() - 4), text(l, R.id.et_login_verification_code));
		click(l, R.id.btn_login_login);
		waitFor(l::isFinishing);
		assertEquals("张三", app.getSharedPreferences(Tools.SHARED_NAME, 0).getString("name", null));
		// After login the map tab's link reads "设置" instead of leading to login.
		assertEquals("设置", text(tab(next(l, MainActivity.class), "tab_1"), R.id.tv_mappick_setting));
	}

	@Test
	public void smsFromUnknownSenderIgnoredAndWrongCodeRefused() throws Exception {
		LoginActivity l = askCode(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13912345678");
		String msg = server.lastSms("13912345678");
		// Messages from senders not in Constants.MSG_NUMBERS leave the code field empty.
		app.sendBroadcast(sms("10086", msg));
		ShadowLooper.idleMainLooper();
		assertEquals("", text(l, R.id.et_login_verification_code));
		app.sendBroadcast(sms(Constants.MSG_NUMBERS[0], "本次验证码：12")); // too short for a code
		ShadowLooper.idleMainLooper();
		assertEquals("", text(l, R.id.et_login_verification_code));
		int code = Integer.parseInt(msg.substring(msg.length() - 4));
		// The code plus one, modulo 10000, in four digits always differs from the real code; 9999
		// becomes "0000".
		tv(l, R.id.et_login_verification_code).setText(String.format("%04d", (code + 1) % 10000));
		click(l, R.id.btn_login_login);
		toast("验证码错误");
		assertFalse(l.isFinishing());
	}

	/**
	 * A settings row starts EditInfoActivity for a result, and the editor is built from that
	 * intent.
	 */
	private static EditInfoActivity edit(SettingActivity s, int id) {
		click(s, id);
		Intent it = shadowOf(s).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditInfoActivity.class, it).setup().get();
	}

	private static void save(SettingActivity s, EditInfoActivity e) throws Exception {
		click(e, R.id.btn_include_title_right);
		waitFor(e::isFinishing);
		// The editor's own intent is the one settings started for a result, so receiveResult
		// matches it and settings updates its row.
		shadowOf(s).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	@Test
	public void settingsEditAndLogout() throws Exception {
		login("13800138000");
		Activity map = tab(main(), "tab_1");
		click(map, R.id.tv_mappick_setting);
		SettingActivity s = next(map, SettingActivity.class);
		waitFor(() -> "张三".equals(text(s, R.id.tv_setting_name))
				&& ((ViewGroup) s.findViewById(R.id.linear_setting)).getChildCount() == 8);
		assertEquals("男", text(s, R.id.tv_setting_sex));
		EditInfoActivity e = edit(s, R.id.tv_setting_name);
		tv(e, R.id.et_activity_info_edit_name).setText("李四");
		save(s, e);
		e = edit(s, R.id.tv_setting_sex);
		click(e, R.id.rlay_activity_info_edit_women);
		save(s, e);
		assertEquals("李四", text(s, R.id.tv_setting_name));
		assertEquals("女", text(s, R.id.tv_setting_sex));
		click(s, R.id.btn_setting_logout);
		next(s, LoginActivity.class);
		assertFalse(app.getSharedPreferences(Tools.SHARED_NAME, 0).getBoolean("is_login", true));
	}

	/** How many receivers of the activity's inner class named receiver are registered. */
	private long receivers(Class<?> activity, String receiver) {
		// Receivers are matched by the binary name of the inner class, Outer$Inner.
		String name = activity.getName() + "$" + receiver;
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getName().equals(name)).count();
	}

	/** Leaving a screen and coming back starts it again: its receiver stays the one registered. */
	@Test
	public void receiversRegisteredOnceAcrossRestarts() {
		ActivityController<LoginActivity> l = Robolectric.buildActivity(LoginActivity.class).setup();
		ActivityController<OnlineOrderActivity> f = Robolectric.buildActivity(OnlineOrderActivity.class).setup();
		// A full stop and restart must not add a second registration, and destroy must remove the
		// one there is.
		l.pause().stop().restart().start().resume();
		f.pause().stop().restart().start().resume();
		assertEquals(1, receivers(LoginActivity.class, "MyReceiver"));
		assertEquals(1, receivers(OnlineOrderActivity.class, "StrAddrReceiver"));
		l.pause().stop().destroy();
		f.pause().stop().destroy();
		assertEquals(0, receivers(LoginActivity.class, "MyReceiver") + receivers(OnlineOrderActivity.class, "StrAddrReceiver"));
	}

	/** A save the server never got is sent again on the next tap, not taken as unchanged. */
	@Test
	public void failedSaveIsRetried() throws Exception {
		UserInfo u = new UserInfo();
		u.setUserTel("13800138000");
		u.setName("张三");
		Intent it = new Intent(app, EditInfoActivity.class).putExtra("info", u).putExtra("type", "name");
		EditInfoActivity e = Robolectric.buildActivity(EditInfoActivity.class, it).setup().get();
		tv(e, R.id.et_activity_info_edit_name).setText("李四");
		// With the server down the save fails, a toast appears and the editor stays open.
		server.stop();
		click(e, R.id.btn_include_title_right);
		toast("保存失败");
		assertFalse(e.isFinishing());
		// Reassigned so tearDown stops the restarted server; the second tap saves for real, and
		// the server then returns the new name.
		server = StubServer.start(18080);
		click(e, R.id.btn_include_title_right);
		waitFor(e::isFinishing);
		assertEquals(1, shadowOf(e).getResultCode());
		assertEquals("李四", new HttpData(app).getUserInfo("13800138000", "1").getName());
	}

	@Test
	public void emptyNameRefused() throws Exception {
		UserInfo u = new UserInfo();
		u.setName("张三");
		Intent it = new Intent(app, EditInfoActivity.class).putExtra("info", u).putExtra("type", "name");
		EditInfoActivity e = Robolectric.buildActivity(EditInfoActivity.class, it).setup().get();
		// A whitespace-only name is refused with a toast, and the result stays RESULT_CANCELED.
		tv(e, R.id.et_activity_info_edit_name).setText("  ");
		click(e, R.id.btn_include_title_right);
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
	}
}
