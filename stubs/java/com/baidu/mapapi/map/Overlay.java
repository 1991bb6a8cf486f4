// Stand-in for Baidu's map SDK: the base of what a MapView draws over the map.
package com.baidu.mapapi.map;

public class Overlay {
}
