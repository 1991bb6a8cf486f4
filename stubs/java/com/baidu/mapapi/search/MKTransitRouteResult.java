// Stand-in for Baidu's map SDK: an empty type, named only by MKSearchListener.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
