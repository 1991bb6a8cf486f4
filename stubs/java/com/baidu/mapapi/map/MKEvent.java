// Stand-in for Baidu's map SDK: the error codes the stand-ins report.
package com.baidu.mapapi.map;

public class MKEvent {
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	public static final int ERROR_PERMISSION_DENIED = 300;
}
