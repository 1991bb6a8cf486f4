package android.jiuliudaijia.service;

import android.content.Context;
import android.jiuliudaijia.Tools;
import android.jiuliudaijia.db.DbUtils;
import android.jiuliudaijia.model.AddressInfo;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.model.UserInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 本地数据的处理操作
 * 
 */
public class BizLogic {
	boolean isConnected = false;
	private String agentID = null;
	Context context;

	public BizLogic(Context context) {
		this.context = context;
		// The agent ID is read once here, so a later change in Tools is not seen by this instance.
		this.agentID = new Tools(context).getAgentId();

	}

	/**
	 * This class never assigns isConnected, so the result is false unless other code in the
	 * package has set the field.
	 */
	public boolean connect() throws Exception {
		return isConnected;
	}

	/**
	 * A blank or whitespace-only body throws before parsing. A body that parses to null, such as
	 * the JSON literal null, also throws, so callers never get a null result.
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

	/**
	 * 保存用户信息
	 * 
	 * @param ui
	 * @param logoFileName
	 * @return
	 * @throws Exception
	 */
	public HttpResult saveUser(UserInfo ui, String logoFileName)
			throws Exception {
		HttpData httpData = new HttpData(context);
		String response = httpData.saveUserInfo(ui, logoFileName,agentID);
		HttpResult result = getResult(response);
		if (HttpResult.resultOk == result.getResult()) {
		}
		return result;
	}

	/**
	 * 保存地址到数据库
	 * 
	 * @param ai
	 * @param userTel
	 * @throws Exception
	 */
	public void saveAddressInfo(final AddressInfo ai, String userTel)
			throws Exception {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					DbUtils.insertAddressInfo(context, ai, userTel);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

		};
		// run() is called directly, so the insert runs on the calling thread and finishes before
		// this method returns. A failed insert is printed and reaches the caller.
		task.run();
	}

}
