/*
 * Wraps the app's server calls, one method per endpoint. The constructor reads the connection
 * settings from Tools. Each method then appends an endpoint name to urlPrefix, fills a parameter
 * map and posts it through HttpUtil.postUrl. Most methods turn the JSON reply into model objects
 * with Gson, and many echo the request through printURL. Error handling varies by method. Some
 * declare and rethrow network errors, some print them and return null or false, and login wraps an
 * empty or unreadable reply into an IOException.
 */
package android.jiuliudaijia.service;

import android.content.Context;
import android.jiuliudaijia.R;
import android.jiuliudaijia.Tools;
import android.jiuliudaijia.model.Comment;
import android.jiuliudaijia.model.DimensionalCode;
import android.jiuliudaijia.model.DriverLocationInfo;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.model.InviteInfo;
import android.jiuliudaijia.model.MemberCardInfo;
import android.jiuliudaijia.model.OrderDetail;
import android.jiuliudaijia.model.PaidInfo;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.model.VersionInfo;
import android.jiuliudaijia.utils.HttpUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取服务器对应的数据
 * 
 */
public class HttpData {
	HttpClient client = null;
	HttpHost host = null;
	/**
	 * Base for every request except the version check. Endpoint names such as "login.do?" are
	 * concatenated directly onto it, so it must already end where a path can follow.
	 */
	String urlPrefix = null;
	Context context;

	public HttpData(Context context) {
		this.context = context;
		client = new DefaultHttpClient();
		Tools tools = new Tools(context);
		// 获取端口号
		int port = Integer.parseInt(tools.getPort());
		// Integer.parseInt throws NumberFormatException if the stored port is not a plain number,
		// so construction fails before any request can be made.
		host = new HttpHost(tools.getIP(), port);
		urlPrefix = tools.getHttpURL();
	}

	/**
	 * 登录
	 * 
	 * @param clientTel
	 * @param ver
	 * @param sessionID
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public int login(String clientTel, String ver, String agentID,
			String sessionID) throws ClientProtocolException, IOException {
		String url = urlPrefix + "login.do?";

		Map<String, String> params = new HashMap<String, String>();
		// keys and values are parallel arrays, matched by index. The value passed as ver is sent
		// under the key "captcha".
		String[] keys = { "clientTel", "captcha", "agentID", "sessionID" };
		String[] values = { clientTel, ver, agentID, sessionID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		// The request goes out before the masked log line is printed, so the log appears only if
		// the post itself did not throw.
		String response = HttpUtil.postUrl(url, params);
		// 验证码和会话号不输出到日志
		String[] logValues = { clientTel, "***", agentID, "***" };
		printURL(url, keys, logValues);
		HttpResult hr = null;
		try {
			hr = getResult(response);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty or unreadable answer fails the login as a failed request does.
			throw new IOException(e.getMessage(), e);
		}
		// Only the numeric result code is returned; any message in the reply is discarded here.
		return hr.getResult();
	}

	/**
	 * 请求验证码
	 * 
	 * @param clientTel
	 * @param agentId
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String getCaptcha(String clientTel, String agentId)
			throws ClientProtocolException, IOException {
		String url = urlPrefix + "captcha.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "clientTel", "agentID" };
		String[] values = { clientTel, agentId };

		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		// Logged before posting; the caller gets the raw reply text and must parse it itself.
		printURL(url, keys, values);
		return HttpUtil.postUrl(url, params);
	}

	/**
	 * 校验邀请码
	 * 
	 * @param clientTel
	 * @param invitationCode
	 * @return
	 */
	public String checkInvitationCode(String agentID, String clientTel,
			String invitationCode) {
		String url = urlPrefix + "checkInvitationCode.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("agentID", agentID);
		params.put("clientTel", clientTel);
		params.put("invitationCode", invitationCode);
		// The raw reply is returned unparsed. A null return means the request failed and the error
		// was only printed.
		try {
			return HttpUtil.postUrl(url, params);
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取邀请码
	 * 
	 * @param agentID
	 * @param clientTel
	 */
	public InviteInfo getInvitationCode(String agentID, String clientTel) {
		String url = urlPrefix + "getInvitationCode.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("agentID", agentID);
		params.put("clientTel", clientTel);
		printURL(url, new String[] { "agentID", "clientTel" }, new String[] {
				agentID, clientTel });
		try {
			Type type = new TypeToken<InviteInfo>() {
			}.getType();
			Gson gson = new Gson();
			String json = HttpUtil.postUrl(url, params);
			// Gson returns null for an empty reply. Malformed JSON raises Gson's unchecked
			// JsonSyntaxException, which neither catch below handles.
			InviteInfo inviteInfo = gson.fromJson(json, type);
			return inviteInfo;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts to the same endpoint as getInvitationCode, but with only agentID. Returns true only
	 * when the reply's codeStatus is exactly 1. Any other value, a missing key, unparsable text or
	 * a network error gives false, so the result is never null.
	 */
	public Boolean isInviteAvaliable(String agentID) {
		String url = urlPrefix + "getInvitationCode.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("agentID", agentID);
		try {
			String response = HttpUtil.postUrl(url, params);
			int codeStatus = new JSONObject(response).getInt("codeStatus");
			if (codeStatus == 1) {
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 意见反馈接口
	 * 
	 * @param name
	 * @param tel
	 * @param content
	 * @return
	 */
	public String adviceBack(String agentID, String name, String tel,
			String content) {
		// The endpoint name is capitalised differently from the others and is used exactly as
		// written. Returns the raw reply, or null after a printed failure.
		String url = urlPrefix + "AdviceBack.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("clientName", name);
		params.put("clientTel", tel);
		params.put("agentID", agentID);
		params.put("adviceContent", content);
		try {
			return HttpUtil.postUrl(url, params);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userTel
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public UserInfo getUserInfo(String userTel, String agentID)
			throws ClientProtocolException, IOException {
		String url = urlPrefix + "clientInfo.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("clientTel", userTel);
		params.put("agentID", agentID);
		// Network errors propagate to the caller, and the request is logged only after the post
		// succeeds.
		String response = HttpUtil.postUrl(url, params);
		printURL(url, new String[] { "clientTel", "agentID" }, new String[] {
				userTel, agentID });
		Type type = new TypeToken<UserInfo>() {
		}.getType();
		Gson gson = new Gson();
		UserInfo userInfo = gson.fromJson(response, type);
		// The phone number comes from the argument after parsing, so the returned object always
		// carries the number that was requested. An empty answer gives null.
		if (userInfo != null) {
			userInfo.setUserTel(userTel);
		}
		return userInfo;
	}

	/**
	 * 保存用户信息
	 * 
	 * @param ui
	 *            信息
	 * @param logoFileName
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String saveUserInfo(UserInfo ui, String logoFileName, String agentID)
			throws ClientProtocolException, IOException {
		String url = urlPrefix + "saveInfo.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("clientTel", ui.getUserTel());
		params.put("name", ui.getName());
		params.put("sex", ui.getSex());
		params.put("agentID", agentID);

		Map<String, String> filePaths = new HashMap<String, String>();
		// The logo is optional. Without it the filePaths map stays empty, and a plain form post is
		// made.
		if (logoFileName != null)
			filePaths.put("clientLogo", logoFileName);
		// With a logo the fields and the file go together as a multipart form.
		String res = filePaths.isEmpty() ? HttpUtil.postUrl(url, params)
				: HttpUtil.postUrl(url, params, filePaths);
		return res;
	}

	/**
	 * 获取版本号
	 * 
	 * @throws Exception
	 */
	public VersionInfo getVersionInfo() throws Exception {
		// The version URL comes from a string resource rather than urlPrefix, so it can point
		// outside the request base. No parameters are sent.
		String url = context.getResources().getString(R.string.url_verjson);
		Map<String, String> params = new HashMap<String, String>();
		String response = HttpUtil.postUrl(url, params);
		Type type = new TypeToken<VersionInfo>() {
		}.getType();
		Gson gson = new Gson();
		VersionInfo versionInfo = gson.fromJson(response, type);
		return versionInfo;
	}

	/**
	 * 提交订单数据
	 * 
	 * @param from
	 *            所传数据的名称
	 * @param to
	 *            所传数据的值
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String submitOrder(String[] from, String[] to)
			throws ClientProtocolException, IOException {
		String url = urlPrefix + "submitOrder.do?";
		Map<String, String> params = new HashMap<String, String>();
		// from supplies names and to supplies values by index. If to is shorter, an
		// ArrayIndexOutOfBoundsException is thrown. A repeated name keeps only its last value in
		// the map, while printURL still logs both pairs.
		for (int i = 0; i < from.length; i++) {
			params.put(from[i], to[i]);
		}
		printURL(url, from, to);

		return HttpUtil.postUrl(url, params);
	}

	/**
	 * 预定单数量
	 * 
	 * @param clientTel
	 * @return
	 * @throws Exception
	 */
	public String reservedOrderCount(String clientTel, String agentID)
			throws Exception {
		String url = urlPrefix + "reservedOrderCount.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "clientTel", "agentID" };
		String[] values = { clientTel, agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		printURL(url, keys, values);

		// Returns the reply text as is; turning it into a number is left to the caller.
		return HttpUtil.postUrl(url, params);
	}

	/**
	 * 返回订单列表
	 * 
	 * @param userTel
	 * @return
	 */
	public List<OrderDetail> getOrderDetailList(String userTel, String agentID) {

		// Stays null unless the whole sequence succeeds. The catch below covers network and parse
		// errors alike, so null is the only failure signal.
		List<OrderDetail> list = null;
		try {
			String url = urlPrefix + "reservedOrderList.do?";
			Map<String, String> params = new HashMap<String, String>();
			params.put("clientTel", userTel);
			params.put("agentID", agentID);

			String response = HttpUtil.postUrl(url, params);
			Type listType = new TypeToken<List<OrderDetail>>() {
			}.getType();
			Gson gson = new Gson();
			list = gson.fromJson(response, listType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 返回订单详情
	 * 
	 * @param orderId
	 * @return
	 */
	public OrderDetail getOrderDetail(String orderId, String agentID) {
		String url = urlPrefix + "reservedOrder.do?";
		// Starting from an empty string means a failed request leaves "", which Gson parses to
		// null. Callers therefore get null instead of an exception.
		String response = "";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "orderID", "agentID" };
		String[] values = { orderId, agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		printURL(url, keys, values);

		try {
			response = HttpUtil.postUrl(url, params);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type type = new TypeToken<OrderDetail>() {
		}.getType();
		Gson gson = new Gson();
		OrderDetail orderDetail = gson.fromJson(response, type);
		return orderDetail;
	}

	/**
	 * 获取二维码
	 * 
	 * @param userTel
	 * @param agentID
	 * @return
	 * @throws Exception
	 */
	public DimensionalCode getDimensionalCode(String userTel, String agentID)
			throws Exception {
		String url = urlPrefix + "accountQRCode.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "clientTel", "agentID" };
		String[] values = { userTel, agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		printURL(url, keys, values);
		// Unlike the catching methods, both network and parse errors reach the caller here.
		String response = HttpUtil.postUrl(url, params);
		Type type = new TypeToken<DimensionalCode>() {
		}.getType();
		Gson gson = new Gson();
		DimensionalCode dimensionalCode = gson.fromJson(response, type);
		return dimensionalCode;
	}

	/**
	 * 获取会员卡信息
	 * 
	 * @param clientTel
	 * @param agentID
	 * @return
	 * @throws Exception
	 */
	public MemberCardInfo getMemberCardInfo(String clientTel, String agentID)
			throws Exception {
		String url = urlPrefix + "accountInfo.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "clientTel", "agentID" };
		String[] values = { clientTel, agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		String response = HttpUtil.postUrl(url, params);
		Type type = new TypeToken<MemberCardInfo>() {
		}.getType();
		Gson gson = new Gson();
		MemberCardInfo memberCardInfo = gson.fromJson(response, type);
		// The log line is printed only after parsing succeeds, so a failed parse leaves no trace
		// of the request.
		printURL(url, keys, values);
		return memberCardInfo;
	}

	/**
	 * 返回消费时历史列表数据
	 * 
	 * @param userTel
	 * @return
	 * @throws Exception
	 */
	public List<PaidInfo> getConRecordList(String userTel, boolean isGuest,
			String agentID, int page) throws Exception {
		String url = urlPrefix + "orderList.do?";
		// Guest mode switches to the treat list endpoint with the same parameters. The page number
		// is sent as a decimal string, so page 2 becomes "2".
		if (isGuest) {
			url = urlPrefix + "treatList.do?";
		}
		String[] keys = { "clientTel", "agentID", "page" };
		String[] values = { userTel, agentID, page + "" };
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		printURL(url, keys, values);
		String response = HttpUtil.postUrl(url, params);
		Type listType = new TypeToken<List<PaidInfo>>() {
		}.getType();
		Gson gson = new Gson();
		List<PaidInfo> list = gson.fromJson(response, listType);
		return list;
	}

	/**
	 * 返回地图上司机的位置
	 * @param lon
	 * @param lat
	 * @param agentID
	 * @return
	 * @throws Exception
	 */
	public List<DriverLocationInfo> getDriverLocationInfoList(String lon,
			String lat, String agentID) throws Exception {
		// "null" is used as the "not stored" marker. When no phone number is saved, an empty
		// clientTel is sent instead.
		String usertel = new Tools(context).getStringFromShared("userTel", "null");
		if(usertel.equals("null"))
			usertel="";
		String url = urlPrefix + "driverLocation.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "clientTel", "lon", "lat", "qty", "stat", "agentID" };
		// qty and stat are fixed values sent on every call; only position, phone and agent vary.
		String[] values = { usertel, lon, lat, "10", "3", agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		String response = HttpUtil.postUrl(url, params);
		printURL(url, keys, values);
		Type listType = new TypeToken<List<DriverLocationInfo>>() {
		}.getType();
		Gson gson = new Gson();
		List<DriverLocationInfo> list = gson.fromJson(response, listType);
		return list;
	}

	/**
	 * 返回订单日志中的司机信息
	 * 
	 * @param lon
	 * @param lat
	 * @param agentID
	 * @return
	 * @throws Exception
	 */
	public List<DriverLocationInfo> getDriverInfo(String lon,
			String lat, String agentID) throws Exception {
		Tools tools=new Tools(context);
		String usertel = tools.getStringFromShared("userTel", "null");
		// Falls back to temp_usertel when no userTel is stored. If both are absent, the literal
		// text "null" is sent as contactTel.
		if(usertel.equals("null"))
			usertel=tools.getStringFromShared("temp_usertel", "null");
		String url = urlPrefix + "driverInfo.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "contactTel", "lon", "lat", "agentID" };
		String[] values = { usertel, lon, lat, agentID };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		String response = HttpUtil.postUrl(url, params);
		printURL(url, keys, values);
		Type listType = new TypeToken<List<DriverLocationInfo>>() {
		}.getType();
		Gson gson = new Gson();
		List<DriverLocationInfo> list = gson.fromJson(response, listType);
		return list;
	}

	/**
	 * 返回司机评论信息
	 * 
	 * @param driverBh
	 * @return
	 * @throws Exception
	 */
	public List<Comment> getComment(String driverBh, int page) throws Exception {
		String url = urlPrefix + "driverEvaluateList.do?";
		Map<String, String> params = new HashMap<String, String>();
		String[] keys = { "driverBh", "page" };
		// The page is converted to a string the same way as in getConRecordList.
		String[] values = { driverBh, page + "" };
		for (int i = 0; i < keys.length; i++) {
			params.put(keys[i], values[i]);
		}
		printURL(url, keys, values);
		String response = HttpUtil.postUrl(url, params);
		Type listType = new TypeToken<List<Comment>>() {
		}.getType();
		Gson gson = new Gson();
		List<Comment> list = gson.fromJson(response, listType);
		return list;
	}

	/**
	 * 返回单个消费
	 * 
	 * @param orderID
	 * @return
	 */
	public PaidInfo getPaidInfo(String orderID, boolean isGuest, String agentID) {
		String url = urlPrefix + "orderInfo.do";
		if (isGuest) {
			url = urlPrefix + "treatOrderInfo.do";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderID", orderID);
		params.put("agentID", agentID);
		String response = null;
		try {
			response = HttpUtil.postUrl(url, params);
			// An empty JSON object means "no record" and returns null before parsing. After a
			// printed network error, response stays null, and Gson returns null for null input.
			if (response.trim().equals("{}"))
				return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type type = new TypeToken<PaidInfo>() {
		}.getType();
		Gson gson = new Gson();
		PaidInfo paidInfo = gson.fromJson(response, type);
		return paidInfo;
	}

	/**
	 * 提交评论
	 * 
	 * @param orderId
	 * @param content
	 * @param rating
	 * @param clientTel
	 * @return
	 * @throws Exception
	 */
	public String submitEvaluate(String orderId, String content, String rating,
			String clientTel) throws Exception {
		// Unlike most requests here, no agentID is sent with the evaluation.
		String url = urlPrefix + "/submitEvaluate.do?";
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderID", orderId);
		params.put("content", content);
		params.put("score", rating);
		params.put("clientTel", clientTel);
		return HttpUtil.postUrl(url, params);
	}

	/**
	 * Joins the pairs as key=value separated by "&", with no trailing separator. For example, keys
	 * {"page","agentID"} and values {"2","7"} print the URL followed by "page=2&agentID=7". Values
	 * are neither encoded nor masked, and a null value prints as "null". values must be at least
	 * as long as keys.
	 */
	public void printURL(String urlHttp, String[] keys, String[] values) {
		String strParams = "";
		for (int i = 0; i < keys.length; i++) {
			strParams = strParams + keys[i] + "=" + values[i]
					+ (i == keys.length - 1 ? "" : "&");
		}
		System.out.println(urlHttp + strParams);
	}

	/**
	 * Blank or whitespace-only replies are rejected before parsing, and a reply that Gson maps to
	 * null is rejected after. Callers therefore either get a non-null result or an exception.
	 */
	private HttpResult getResult(String response) throws Exception {
		if (response == null || "".equals(response.trim())) {
			throw new Exception("服务器没有返回数据");
		}
		Type type = new TypeToken<HttpResult>() {
		}.getType();
		Gson gson = new Gson();
		HttpResult result = gson.fromJson(response, type);
		if (result == null) {
			throw new Exception("服务器返回数据的数据转为json时为空");
		}
		return result;
	}
}
