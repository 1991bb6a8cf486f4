/*
 * Draws one drawable bitmap centred in the view, decoding it on construction and recomputing the
 * offset on each redraw.
 */
package android.jiuliudaijia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.jiuliudaijia.R;
import android.view.View;

public class MyIcon extends View{
	
	/**
	 * Static, so all instances share it and each construction replaces it.
	 */
	public static Bitmap bitmap;
	public static int w,h;

	public MyIcon(Context context) {
		
		super(context);
		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.me);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// E.g. view width 200 and bitmap width 50 give offset 75.
		w = (getWidth() / 2) - (bitmap.getWidth() / 2);
		h = (getHeight() / 2) - (bitmap.getHeight() / 2);
		
		canvas.drawBitmap(bitmap, w , h ,null);

	}

}
