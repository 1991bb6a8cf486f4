/*
 * Robolectric tests for MoreActivity: the rows it lists and what each row starts, feedback
 * sending, the invite card, binding codes, and the update check. Shared preferences under
 * Tools.SHARED_NAME hold the invite switch and agent id that tests set to steer the screens.
 * NATIVE graphics mode gives the invite card a real bitmap, whose pixels drawn() reads. The
 * helpers rows, invite and bind drive the screens, while more, tap, login and waitFor come from
 * TestSupport.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.jiuliudaijia.activity.AboutActivity;
import android.jiuliudaijia.activity.DownLoadHtmlActivity;
import android.jiuliudaijia.activity.FeedbackActivity;
import android.jiuliudaijia.activity.FirstPageActivity;
import android.jiuliudaijia.activity.HtmlActivity;
import android.jiuliudaijia.activity.InviteCode;
import android.jiuliudaijia.activity.LoginActivity;
import android.jiuliudaijia.activity.MainActivity;
import android.jiuliudaijia.activity.MoreActivity;
import android.jiuliudaijia.utils.HttpUtil;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

import static android.jiuliudaijia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The more tab and the update check from it, as MainActivity's tab_4 starts MoreActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest {
	/**
	 * Base of the server's pages, matching the port the stub server is started on.
	 */
	private static final String URL = "http://127.0.0.1:18080/daijia/";
	/**
	 * Same preference file the app reads, so edits here change what the screens show.
	 */
	private final SharedPreferences sp = RuntimeEnvironment.getApplication()
			.getSharedPreferences(Tools.SHARED_NAME, 0);
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(18080);
	}

	@After
	public void tearDown() {
		server.stop();
	}


	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Each row's name and second text, "name|name2". */
	private static List<String> rows(MoreActivity more) {
		ListView list = more.findViewById(R.id.listview_activity_more);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.tv_listitem_more_name) + "|" + text(row, R.id.tv_listitem_more_name2));
		}
		return rows;
	}

	/** The invite screen for a logged-in phone, once its card is drawn. */
	private InviteCode invite(Intent intent) throws Exception {
		// The card's background turns into a BitmapDrawable only after setup returns, so the
		// helper polls for it before handing the screen back.
		InviteCode inv = Robolectric.buildActivity(InviteCode.class, intent).setup().get();
		View card = inv.findViewById(R.id.linear_activity_invite_bg_1);
		waitFor(() -> card.getBackground() instanceof BitmapDrawable);
		return inv;
	}


	/** Binds a code through the screen's dialog; returns the toast that answers. */
	private static String bind(InviteCode inv, String code) throws Exception {
		// The bind dialog's custom view is the EditText the code is typed into.
		inv.findViewById(R.id.btn_activity_invite_bind).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(code);
		// The toast count is taken before the click, so the wait sees a new toast even when its
		// text matches an earlier one.
		int toasts = ShadowToast.shownToastCount();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether anything but the card's plain colour lies in the 40x20 px box at (x, y). */
	private static boolean drawn(Bitmap card, int x, int y) {
		for (int i = x; i < x + 40; i++)
			for (int j = y; j < y + 20; j++)
				if (card.getPixel(i, j) != card.getPixel(0, 0))
					return true;
		return false;
	}

	@Test
	public void moreTab() throws Exception {
		// Starting FirstPageActivity is what sets isopen_invited; the invite row is only listed
		// once that flag is true.
		Robolectric.buildActivity(FirstPageActivity.class).setup();
		waitFor(() -> sp.getBoolean("isopen_invited", false));
		MoreActivity more = more();
		// Nine rows with the invite switch on; the update row carries the app version and the
		// hotline row carries its number.
		assertEquals(Arrays.asList("委托代驾服务协议|", "关于我们|", "检查升级(1.0)|", "客服热线|4008001234",
				"分享|", "意见反馈|", "常见问题|", "邀请码|", "设置(仅内部使用)|"), rows(more));

		Intent i = tap(more, "委托代驾服务协议");
		assertEquals(AboutActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(R.raw.protocol, i.getIntExtra("rawid", 0));
		assertEquals(R.raw.about, tap(more, "关于我们").getIntExtra("rawid", 0));
		i = tap(more, "客服热线");
		// Action and data are joined into one string so a single assertion checks both.
		assertEquals(Intent.ACTION_CALL + " tel:4008001234", i.getAction() + " " + i.getDataString());
		i = tap(more, "分享");
		assertEquals(more.getString(R.string.share_msg), i.getStringExtra(Intent.EXTRA_TEXT));
		i = tap(more, "常见问题");
		assertEquals(HtmlActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(URL + "faq.html", i.getStringExtra("url"));

		Activity fb = Robolectric.buildActivity(FeedbackActivity.class, tap(more, "意见反馈")).setup().get();
		((EditText) fb.findViewById(R.id.et_activity_feedback_content)).setText("司机很准时");
		((EditText) fb.findViewById(R.id.et_activity_feedback_name)).setText("王五");
		((EditText) fb.findViewById(R.id.et_activity_feedback_tel)).setText("13912345678");
		fb.findViewById(R.id.btn_activity_feedback_submit).performClick();
		waitFor(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		// The server records each feedback as name, phone and content joined by "|".
		assertEquals(Arrays.asList("王五|13912345678|司机很准时"), server.feedback());
		assertTrue(fb.isFinishing());

		// Before login the invite row leads to LoginActivity; after login the same row opens
		// InviteCode.
		assertEquals(LoginActivity.class.getName(), tap(more, "邀请码").getComponent().getClassName());
		login("13800138000");
		InviteCode inv = invite(tap(more, "邀请码"));
		Bitmap card = ((BitmapDrawable) inv.findViewById(R.id.linear_activity_invite_bg_1).getBackground())
				.getBitmap();
		// Both boxes on the card must hold drawn content, while the top-left box stays plain.
		assertTrue(drawn(card, 246, 186) && drawn(card, 256, 133));
		assertFalse(drawn(card, 20, 20));
		inv.findViewById(R.id.btn_activity_invite_send).performClick();
		// The share text is share_msg followed by the user's code and the reward sentence; the
		// zero-amount test below drops that sentence.
		assertEquals(more.getString(R.string.share_msg) + "使用时填写我的邀请码[1#101],我还可以获得10元赠送金额哦.",
				next(inv).getStringExtra(Intent.EXTRA_TEXT));
		// The server refuses the user's own code and a code it does not know, each with its own
		// toast.
		assertEquals("您不能邀请自己哦", bind(inv, "1#101"));
		assertEquals("邀请码不存在", bind(inv, "9#999"));
	}

	@Test
	public void shareTextWithoutRewardWhenAmountIsZero() throws Exception {
		sp.edit().putString(Tools.KEY_AGENT_ID, "3").commit(); // invites on, no reward
		login("13800138000");
		InviteCode inv = invite(new Intent(RuntimeEnvironment.getApplication(), InviteCode.class));
		inv.findViewById(R.id.btn_activity_invite_send).performClick();
		assertEquals(inv.getString(R.string.share_msg) + "使用时填写我的邀请码[1#101]",
				next(inv).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void updateCheckFromMore() throws Exception {
		MoreActivity more = more();
		// Dialogs shown before the tap are counted, so the progress dialog is found at that index
		// and the offer comes just after it.
		int before = ShadowDialog.getShownDialogs().size();
		tap(more, "检查升级");
		waitFor(() -> ShadowDialog.getShownDialogs().size() == before + 2);
		Dialog progress = ShadowDialog.getShownDialogs().get(before);
		assertTrue(progress instanceof ProgressDialog);
		// By the time the offer is shown, the progress dialog has already been dismissed.
		assertFalse(progress.isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dl = next(more);
		assertEquals(DownLoadHtmlActivity.class.getName(), dl.getComponent().getClassName());
		assertEquals(URL + "download.html", dl.getStringExtra("url"));
	}

	@Test
	public void inviteEntryHiddenWhenFeatureOff() throws Exception {
		// With the switch off, only eight rows are listed and the invite row is missing.
		sp.edit().putBoolean("isopen_invited", false).commit();
		List<String> rows = rows(more());
		assertEquals(8, rows.size());
		assertFalse(rows.contains("邀请码|"));
	}

	@Test
	public void emptyFeedbackRefused() throws Exception {
		Activity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) fb.findViewById(R.id.et_activity_feedback_content)).setText("  ");
		fb.findViewById(R.id.btn_activity_feedback_submit).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(server.feedback().isEmpty());
		assertFalse(fb.isFinishing());
	}

	/** A phone that logs in for the first time, as the server records it. */
	private void register(String tel) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("clientTel", tel);
		p.put("agentID", "1");
		p.put("sessionID", new JSONObject(HttpUtil.postUrl(URL + "captcha.do", p)).getString("sessionID"));
		p.put("captcha", server.lastSms(tel).replaceAll("\\D", ""));
		HttpUtil.postUrl(URL + "login.do", p);
	}

	@Test
	public void bindRefusalsByCode() throws Exception {
		register("13900000001");
		register("13900000002");
		// The first phone binds the shared code once, and a second try from that phone is refused
		// as already invited.
		login("13900000001");
		InviteCode a = invite(null);
		assertEquals("恭喜,绑定成功", bind(a, "1#101")); // the member's code, now at agent 1's 3 uses
		assertEquals("您已经被邀请过啦", bind(a, "1#101"));
		login("13900000002");
		InviteCode b = invite(null);
		// The second phone is refused because the code has reached its limit of uses.
		assertEquals("邀请码已达最大使用次数", bind(b, "1#101"));
		sp.edit().putString(Tools.KEY_AGENT_ID, "2").commit(); // an agent with the feature off
		assertEquals("代驾公司未开邀请码功能", bind(b, "1#101"));
	}
}
