/*
 * Single-method callback through which a caller is handed a UserInfo result.
 */
package android.jiuliudaijia.dao;

import android.jiuliudaijia.model.UserInfo;

public interface GetUserInfoCallback {
	public void onGetResult(UserInfo info);
}
