/*
 * Calls HttpData and BizLogic directly against a StubServer started on 18080 for each test,
 * checking the result codes for refused logins, invitation-code binding, booking, single
 * evaluation, paging and a logo upload. Login codes are read back from the SMS the server records,
 * through captcha(), so a test gets a session id and a valid code without a phone. One test
 * restarts the server with the stub.captcha.seconds property set to 0, and tearDown clears that
 * property so it does not reach the next test. Another test puts an empty-body HTTP server on the
 * port and restarts the stub afterwards.
 */
package android.jiuliudaijia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.jiuliudaijia.Tools;
import android.jiuliudaijia.model.UserInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The server's rules that the screens never reach, asked through the app's own HttpData built as
 * the app builds it (Tools' defaults: 127.0.0.1:18080/daijia, agent 1), against the stand-in
 * seeded from stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
	private static final String MEMBER = "13800138000";
	private StubServer server;
	private HttpData http;
	private String agent;

	@Before
	public void setUp() throws Exception {
		// A freshly seeded server per test, because bindings, bookings and evaluations change its
		// data.
		server = StubServer.start(18080);
		Application app = RuntimeEnvironment.getApplication();
		http = new HttpData(app);
		// agent is the app's configured agent id, which every request below sends.
		agent = new Tools(app).getAgentId();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("stub.captcha.seconds");
	}

	@Test
	public void loginIsRefusedWithEachCode() throws Exception {
		// c[0] is the session id and c[1] the code. Each refusal changes one input: an unknown
		// session gives 7, a different phone 6, and a wrong code 4, where the ternary picks a code
		// that surely differs from c[1].
		String[] c = captcha(MEMBER);
		assertEquals(7, http.login(MEMBER, c[1], agent, "no-such-session"));
		assertEquals(6, http.login("13900139000", c[1], agent, c[0]));
		assertEquals(4, http.login(MEMBER, "0000".equals(c[1]) ? "1111" : "0000", agent, c[0]));

		// The server is restarted with the property at 0, after which a correct code with a valid
		// session must be refused with 3.
		server.stop();
		System.setProperty("stub.captcha.seconds", "0");
		server = StubServer.start(18080);
		c = captcha(MEMBER);
		assertEquals(3, http.login(MEMBER, c[1], agent, c[0]));
	}

	@Test
	public void invitationCodeBindingRefusals() throws Exception {
		String friend = "13600136001", another = "13600136002";
		// Both phones log in first, each through its own code.
		login(friend);
		login(another);
		// code is the member's own invitation code. Using it under agent 2 gives 11, an unknown
		// code gives 15, the member binding their own code gives 14, the first bind succeeds with
		// 1, and repeating that bind gives 12.
		String code = http.getInvitationCode(agent, MEMBER).getCode();
		assertEquals("11", bind("2", friend, code));
		assertEquals("15", bind(agent, friend, "9#999"));
		assertEquals("14", bind(agent, MEMBER, code));
		assertEquals("1", bind(agent, friend, code));
		assertEquals("12", bind(agent, friend, code));
		// the member's code had 2 of its 3 uses taken before; the friend took the last
		assertEquals("13", bind(agent, another, code));
	}

	@Test
	public void onlyAFreeDriverCanBeBooked() throws Exception {
		assertEquals("0", order("1003")); // seeded 代驾中
		assertEquals("1", order("1001"));
		assertEquals("0", order("1001")); // now 已确认 for that order
	}

	@Test
	public void anOrderIsEvaluatedOnce() throws Exception {
		// The order starts at -9 before any evaluation and reads 9 after one; a second
		// submitEvaluate is refused with result 9.
		assertEquals("-9", http.getPaidInfo("10011", false, agent).getIsNotEvaluation());
		assertEquals(1, new JSONObject(http.submitEvaluate("10011", "很好", "5", MEMBER)).getInt("result"));
		assertEquals(9, new JSONObject(http.submitEvaluate("10011", "再评", "4", MEMBER)).getInt("result"));
		assertEquals("9", http.getPaidInfo("10011", false, agent).getIsNotEvaluation());
	}

	@Test
	public void lastPagesHoldTheRest() throws Exception {
		// Page 2 holds what remains after the first ten: 13 comments split into 10 + 3, and 12
		// records split into 10 + 2.
		assertEquals(10, http.getComment("1001", 1).size());
		assertEquals(3, http.getComment("1001", 2).size());
		assertEquals(10, http.getConRecordList(MEMBER, false, agent, 1).size());
		assertEquals(2, http.getConRecordList(MEMBER, false, agent, 2).size());
	}

	/** A logo goes up with the saved name and sex, as a multipart form. */
	@Test
	public void logoSentWithTheSavedInfo() throws Exception {
		// u starts from the server's current info, so the sex goes back unchanged and only the
		// name differs.
		UserInfo u = http.getUserInfo(MEMBER, agent);
		u.setName("李四");
		File logo = File.createTempFile("logo", ".png");
		logo.deleteOnExit();
		// Whatever bytes are written here, server.logo must return them byte for byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff };
		Files.write(logo.toPath(), png);
		// saveUser posts u together with the file at the given path; the test expects a result of
		// 1.
		assertEquals(1, new BizLogic(RuntimeEnvironment.getApplication()).saveUser(u, logo.getPath()).getResult());
		assertArrayEquals(png, server.logo(MEMBER));
		assertEquals("李四", http.getUserInfo(MEMBER, agent).getName());
	}

	/** An empty answer fails a login as a failed request does, and gives no user info. */
	@Test
	public void emptyAnswersFailLoginAndGiveNoUserInfo() throws Exception {
		server.stop();
		// Binds the same address and port so HttpData reaches this server; a length of -1 sends
		// status 200 with no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		empty.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		try {
			// With an empty body, login throws IOException while getUserInfo returns null.
			assertThrows(IOException.class, () -> http.login(MEMBER, "1234", agent, "no-such-session"));
			assertNull(http.getUserInfo(MEMBER, agent));
		} finally {
			empty.stop(0);
			// The stub is restarted so that tearDown still has a running server to stop.
			server = StubServer.start(18080);
		}
	}

	/** Asks for a code; returns the session id and the code read from the SMS sent. */
	private String[] captcha(String tel) throws Exception {
		String sessionID = new JSONObject(http.getCaptcha(tel, agent)).getString("sessionID");
		// The code is the recorded SMS text with its fixed prefix removed.
		return new String[] { sessionID, server.lastSms(tel).replace("本次验证码：", "") };
	}

	private void login(String tel) throws Exception {
		String[] c = captcha(tel);
		assertEquals(1, http.login(tel, c[1], agent, c[0]));
	}

	/**
	 * Returns the result field of checkInvitationCode's JSON reply as a string.
	 */
	private String bind(String agentID, String tel, String code) throws Exception {
		return new JSONObject(http.checkInvitationCode(agentID, tel, code)).getString("result");
	}

	private String order(String driverBh) throws Exception {
		// A minimal order of five fields that books driverBh for the member; only the result field
		// of the reply is returned.
		String[] from = { "clientTel", "contactTel", "driverCount", "agentID", "driverBh" };
		String[] to = { MEMBER, MEMBER, "1", agent, driverBh };
		return new JSONObject(http.submitOrder(from, to)).getString("result");
	}
}
