// Stand-in for Baidu's map SDK: a plain View in place of the map renderer. It keeps its overlays
// and its controller's centre and zoom, draws a plain background, the MyLocationOverlay position
// and each ItemizedOverlay item's marker around the centre, and a tap on a marker calls that
// overlay's onTap(index).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putFloat("map_zoom", controller.zoom);
		outState.putInt("map_lat", controller.center.getLatitudeE6());
		outState.putInt("map_lon", controller.center.getLongitudeE6());
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey("map_zoom")) {
			controller.zoom = state.getFloat("map_zoom");
			controller.center = new GeoPoint(state.getInt("map_lat"), state.getInt("map_lon"));
		}
	}

	// Mercator-like: the centre sits mid-view and at zoom z a degree of longitude spans
	// 256 * 2^z / 360 pixels; a degree of latitude spans that much over cos(latitude).
	private PointF toScreen(GeoPoint p) {
		double k = 256 * Math.pow(2, controller.zoom) / 360;
		double lat0 = controller.center.getLatitudeE6() / 1E6;
		double dLat = (p.getLatitudeE6() - controller.center.getLatitudeE6()) / 1E6;
		double dLon = (p.getLongitudeE6() - controller.center.getLongitudeE6()) / 1E6;
		return new PointF((float) (getWidth() / 2f + dLon * k),
				(float) (getHeight() / 2f - dLat * k / Math.cos(Math.toRadians(lat0))));
	}

	// The marker of item i with its bounds set: centred on the item's point, its bottom on it.
	private Drawable markerAt(ItemizedOverlay<?> overlay, int i) {
		OverlayItem item = overlay.items.get(i);
		Drawable m = item.marker != null ? item.marker : overlay.marker;
		PointF p = toScreen(item.point);
		int w = m.getIntrinsicWidth(), h = m.getIntrinsicHeight();
		m.setBounds(Math.round(p.x - w / 2f), Math.round(p.y - h),
				Math.round(p.x + w / 2f), Math.round(p.y));
		return m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE9E5DC);
		for (Overlay o : overlays) {
			if (o instanceof MyLocationOverlay) {
				LocationData d = ((MyLocationOverlay) o).data;
				if (d != null) {
					PointF p = toScreen(new GeoPoint((int) (d.latitude * 1E6),
							(int) (d.longitude * 1E6)));
					paint.setColor(0x552B6FD6);
					canvas.drawCircle(p.x, p.y, 24, paint);
					paint.setColor(0xFF2B6FD6);
					canvas.drawCircle(p.x, p.y, 8, paint);
				}
			} else if (o instanceof ItemizedOverlay) {
				ItemizedOverlay<?> io = (ItemizedOverlay<?>) o;
				for (int i = 0; i < io.items.size(); i++) {
					markerAt(io, i).draw(canvas);
				}
			}
		}
	}

	// The topmost marker under the finger gets the tap.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int o = overlays.size() - 1; o >= 0; o--) {
				if (overlays.get(o) instanceof ItemizedOverlay) {
					ItemizedOverlay<?> io = (ItemizedOverlay<?>) overlays.get(o);
					for (int i = io.items.size() - 1; i >= 0; i--) {
						if (markerAt(io, i).getBounds().contains((int) event.getX(),
								(int) event.getY())) {
							io.onTap(i);
							return true;
						}
					}
				}
			}
		}
		return true;
	}
}
