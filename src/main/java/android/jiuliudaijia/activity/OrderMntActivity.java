/*
 * Front page for orders and payments. It shows the user's QR code and a reserved-order count
 * badge, and it routes to the reserved-order list or the paid list once the user is logged in.
 * GetDimCodeTask fetches the QR code, saves it as a JPEG under /sdcard/1idriven/ named after
 * userTel, and hands it to UIHandler for display. GetCountTask fetches the count as JSON. It
 * updates tvCount, the badge in the containing window and the cached "count_reservorder" value.
 * userTel is shared by all of these, and onResume reloads it from shared preferences.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.DimensionalCode;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.service.HttpData;
import android.jiuliudaijia.utils.BarCodeUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单、支付 管理
 */
public class OrderMntActivity extends BaseActivity implements View.OnClickListener
{
	private FrameLayout order_div;
	private LinearLayout paid_div;
	private ImageView barCode_imageView;
	private TextView tvCount;
	/**
	 * Phone number used by the QR file name and by both tasks; init loads it, and onResume
	 * replaces it when the stored number changes.
	 */
	private String userTel = null;
	/**
	 * Path of the QR JPEG; refresh sets it before starting GetDimCodeTask, and that task reads it
	 * when saving.
	 */
	private String dcFileName = null;
	/**
	 * Message codes for UIHandler.
	 */
	private final int msg_qr_code = 1;
	private final int msg_order_count = 2;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("***OrderMntActivity***onCreate:","in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_mnt);
		init();
		// Fetches the QR code once at creation, and onResume then fetches the count. init has
		// already loaded userTel, so the first onResume sees the same number and does not fetch
		// the QR code a second time.
		refresh(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The reserved-order count is fetched again on every resume while logged in, for the number
		// stored now: after a login from this tab the QR code is fetched again for it too. When
		// logged out, the cached count is reset to "0" and the count text and QR image are cleared.
		if (getBooleanFromShared("is_login", false)) // 已经登录
		{
			String tel = getStringFromShared("userTel", "null");
			if (!tel.equals(userTel))
			{
				userTel = tel;
				refresh(false);
			}
			new GetCountTask().execute();
		}
		else
		{
			// 用户未登录，清空已显示的数据
			writeObjectToShared("count_reservorder", "0");
			tvCount.setText("");
			barCode_imageView.setImageBitmap(null);
		}
	}

	private void init()
	{
		userTel = getStringFromShared("userTel", "null");
		// The directory must exist before GetDimCodeTask opens its FileOutputStream inside it.
		File f = new File("/sdcard/1idriven/");
		if (!f.exists())
		{
			f.mkdirs();
		}

		order_div = (FrameLayout) findViewById(R.id.order_div);
		paid_div = (LinearLayout) findViewById(R.id.paid_div);
		order_div.setOnClickListener(this);
		paid_div.setOnClickListener(this);

		barCode_imageView = (ImageView) findViewById(R.id.barCode_imageView);
		tvCount = (TextView) findViewById(R.id.tv_order_mnt_count);
		tvCount.setText("");
	}

	/**
	 * 删除已保存的二维码图片并重新获取
	 */
	private void refresh(boolean isShowDialog)
	{
		boolean isUpLoadImg = false;
		try
		{
			// Example: a userTel of "123" gives /sdcard/1idriven/2d123.jpg; with no stored number,
			// userTel is "null" and the file is 2dnull.jpg.
			dcFileName = "/sdcard/1idriven/2d" + userTel + ".jpg";
			File file = new File(dcFileName);
			// Both branches set isUpLoadImg, so a fresh code is always fetched; an existing file
			// is deleted first and the task writes it again.
			if (!file.exists())
			{
				isUpLoadImg = true;
			}
			else
			{ // 如果存在
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
				}
				isUpLoadImg = true;
			}
		}
		catch (NullPointerException e)
		{
			// On a NullPointerException no fetch is started: the method returns when there is no
			// SD card, and otherwise isUpLoadImg is still false.
			if (isHavedSDcard())
			{
			}
			else
			{
				return;
			}
		}
		if (isUpLoadImg)
		{
			new GetDimCodeTask().execute(userTel);
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Each tile opens its list only while "is_login" is true; otherwise gotoLogin is
			// called.
			case R.id.order_div:
				
				if (getBooleanFromShared("is_login", false)) // 已经登录
				{
					Intent it = new Intent(OrderMntActivity.this, OrderListActivity.class);
					startActivity(it);
				}
				else
				{
					// 尚未登录
					gotoLogin();
				}
				
				break;
			case R.id.paid_div:
				
				if (getBooleanFromShared("is_login", false)) // 已经登录
				{
					Intent it2 = new Intent(OrderMntActivity.this, PaidListActivity.class);
					startActivity(it2);
				}
				else
				{
					// 尚未登录
					gotoLogin();
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * 获取二维码内容，生成二维码图片并保存到Sdcard
	 */
	class GetDimCodeTask extends AsyncTask<String, String, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params)
		{
			try
			{
				HttpData hd = new HttpData(OrderMntActivity.this);
				// 取得二维码原始信息
				DimensionalCode d2code = hd.getDimensionalCode(params[0], getAgentId());
				// A null reply, or a code text equal to resultUserWithoutAccountNoQR, means there
				// is nothing to draw, so null is returned and onPostExecute leaves the image
				// unchanged.
				if(d2code!=null&&!d2code.getDimensionalCode().equals(
						String.valueOf(HttpResult.resultUserWithoutAccountNoQR)))
				{
					// The same pixel size is used for width and height, so the code is drawn
					// square at the width_60_80 dimension.
					int pix1 = getResources().getDimensionPixelSize(
							R.dimen.width_60_80);
					Bitmap bmp = BarCodeUtil.Create2DCode(
							d2code.getDimensionalCode(), pix1, pix1);
					try
					{
						// 将生成的二维码保存在Sdcard中
						FileOutputStream stream = new FileOutputStream(
								dcFileName);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						stream.close();
						return bmp;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// This line is reached only when saving threw; the bitmap is still returned,
					// so the image is shown even though no file was written.
					return bmp;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			// Only a non-null bitmap is posted to UIHandler.
			if(result!=null)
			{
				Message msg = UIHandler.obtainMessage(msg_qr_code, result);
				UIHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 定义GUI处理
	 */
	final Handler UIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The handler was built with the no-argument constructor during activity construction,
			// so messages are handled on the main thread, where views may be changed.
			switch (msg.what)
			{
				case msg_qr_code:
					Bitmap bmp = (Bitmap) msg.obj;
					barCode_imageView.setImageBitmap(bmp);
					break;
				case msg_order_count:
					Integer count = (Integer) msg.obj;
					if(count.intValue() != 0)
					{
						// The badge tv_order_count is looked up in the window that contains this
						// activity's window, not in this activity's own layout.
						TextView tvTemp = (TextView) getWindow().getContainer().findViewById(R.id.tv_order_count);
						tvTemp.setText(count);
						tvTemp.setVisibility(View.VISIBLE);
					}
					else if(count == 0)
					{
						((TextView) getWindow().getContainer().findViewById(R.id.tv_order_count)).setText("");
						tvCount.setText("");
						getWindow().getContainer().findViewById(R.id.tv_order_count).setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 获取预约订单数量
	 */
	class GetCountTask extends AsyncTask<Object, String, String>
	{
		@Override
		protected String doInBackground(Object... params)
		{
			String s = null;
			try
			{
				HttpData httpData = new HttpData(getApplicationContext());
				// userTel is read when the task runs, so it is the number onResume has just set;
				// an exception yields null, which onPostExecute ignores.
				s = httpData.reservedOrderCount(userTel, getAgentId());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				s = null;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result != null)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					// Only a "result" of "1" changes the display; any other value, a missing key
					// (JSONException) or a null reply leaves the count as it was. Example:
					// {"result":"1","count":"3"} sets tvCount and the badge to 3 and caches "3".
					if (jsonObject.getString("result").equals("1"))
					{
						String count = jsonObject.getString("count");
						// A count of "0" hides the badge. Any other count updates the badge text
						// and the cached "count_reservorder" value and shows the badge.
						if (count.equals("0"))
						{
							writeObjectToShared("count_reservorder", "0");
							getWindow().getContainer().findViewById(R.id.tv_order_count).setVisibility(View.GONE);
							tvCount.setText("");
						}
						else
						{
							tvCount.setText(count);
							writeObjectToShared("count_reservorder", count);
							((TextView) getWindow().getContainer().findViewById(R.id.tv_order_count)).setText(count);
							getWindow().getContainer().findViewById(R.id.tv_order_count).setVisibility(View.VISIBLE);
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		}
	}

}
