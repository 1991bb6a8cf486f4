// Stand-in for Baidu's map SDK: a list of marked points; MapView calls onTap(index) when a marker
// is tapped.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	final Drawable marker;
	final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		marker = defaultMarker;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	protected boolean onTap(int index) {
		return false;
	}
}
