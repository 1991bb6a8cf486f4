/*
 * Shows the user's own invite code and bonus amount drawn onto a background image, and lets the
 * user share the code or bind someone else's code. onCreate starts GetInviteTask with the agent id
 * and the stored phone number. Its onPostExecute either closes the screen on a failed fetch or
 * writes the fetched code and amount into the inviteCode and sum fields and calls drawImage to
 * render them. The share button builds its message from those same fields. The bind button opens a
 * dialog whose input is sent by BindInviteTask, and the server's result string is mapped to a
 * toast.
 */
package android.jiuliudaijia.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.InviteInfo;
import android.jiuliudaijia.service.HttpData;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 邀请码界面
 * 
 */

public class InviteCode extends BaseActivity implements View.OnClickListener {

	private LinearLayout linearBg;
	private Button btnSend, btnBind;
	private TextView tvExplan;
	/**
	 * inviteCode and sum start with these defaults and keep them until GetInviteTask overwrites
	 * them, so a share pressed before the fetch ends uses the defaults.
	 */
	String inviteCode = "31#103";
	String sum = "10";
	Bitmap icon;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("***InviteCode***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		init();
		// LoginActivity stores the phone under "userTel" after a successful login; an empty string
		// is passed when nothing was stored.
		String tel = getStringFromShared("userTel", "");
		GetInviteTask task = new GetInviteTask();
		// Argument order matters: doInBackground reads the agent id as params[0] and the phone as
		// params[1].
		task.execute(getAgentId(), tel);
	}
	
	private void init(){
		initTitle("邀请码", "返回", null, this);
		linearBg = (LinearLayout) findViewById(R.id.linear_activity_invite_bg_1);
		btnSend = (Button) findViewById(R.id.btn_activity_invite_send);
		btnBind = (Button) findViewById(R.id.btn_activity_invite_bind);
		tvExplan = (TextView) findViewById(R.id.tv_activity_invite_explanation);
		btnBind.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		tvExplan.setText("一个新手机 号只能绑定一次邀请码\n详情请咨询客服热线:"+getResources().getString(R.string.service_phone));
	}

	/**
	 * 将图片解码，加载文字，绘制在背景上
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void drawImage(String code, String sum) {
		Bitmap icon = null;
		try (InputStream in = getResources().openRawResource(R.raw.bg_invite_code)) {
			// The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can
			// only draw into a mutable bitmap.
			icon = BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//将图片加载到画布中
		Canvas canvas = new Canvas(icon); 
		// Positions are in the background image's own pixels, before it is scaled to the layout:
		// the code goes at (246,186) and the amount at (256,133).
		float left = 246;
		float top  = 186;
		Bitmap bt = getTextBitmap(code);
		canvas.drawBitmap(bt, left, top, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();  
		left = 256;
		top = 133;
		bt = getTextBitmap(sum);
		canvas.drawBitmap(bt, left, top, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();  
		Drawable background = new BitmapDrawable(getResources(),icon);
		linearBg.setBackgroundDrawable(background);
		int pixw = 0;
		int pixh = 0;
		int w = getWindowManager().getDefaultDisplay().getWidth();
		// The box is the screen width minus a dimen margin, and its height keeps the image's
		// aspect ratio. Multiplying before the integer division keeps precision: a 600x400 image
		// in a 1000 px box gives 400*1000/600 = 666.
		pixw = w - (int) getResources().getDimension(R.dimen.width_10_80);
		pixh = icon.getHeight() * pixw / icon.getWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixw, pixh);
		linearBg.setLayoutParams(params);
	}
	
	/**
	 * Renders a string to a bitmap by laying out an offscreen TextView. The text size is 20 sp by
	 * default, 10 sp only when the screen is exactly 1080 px wide, and 12 sp only at exactly 720
	 * px, so a 1440 px screen still gets 20 sp.
	 */
	public Bitmap getTextBitmap(String str){
	      TextView view=new TextView(this);
	      view.setText(str);
	      int width = getWindowManager().getDefaultDisplay().getWidth();
	      float size = 20;
	      if(width == 1080){
	    	  size = 10;
	      }
	      if(width == 720){
	    	  size = 12;
	      }
	      view.setTextSize(size);
	      view.setTextColor(getResources().getColor(R.color.theme));
	      // An UNSPECIFIED spec lets the view measure to the text's natural size, and layout then
	      // gives it non-zero bounds for createBitmap and the drawing cache.
	      int spec= View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
	      view.measure(spec, spec);
	      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	      Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
	      Canvas canvas = new Canvas(returnedBitmap);
	      canvas.translate(-view.getScrollX(), -view.getScrollY());
	      view.draw(canvas);
	      view.setDrawingCacheEnabled(true);
	      Bitmap b = view.getDrawingCache();
	      // The drawing cache is copied before destroyDrawingCache releases it, so the returned
	      // bitmap stays valid.
	      Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);  
	      view.destroyDrawingCache();
	      return bitmap;
	} 

	/**
	 * 调用短信分享功能
	 * @param msg 短信内容
	 */
	private void sendSMS(String msg){
		// An "smsto:" URI with no recipient opens an SMS composer where the user picks the
		// recipient, with the body prefilled through the "sms_body" extra.
		Uri smsToUri = Uri.parse("smsto:");
        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body", msg);
        startActivity(mIntent);
	}

	/**
	 * 显示输入框，绑定邀请码操作
	 */
	private void bindInviteCode(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("绑定邀请码");
		final EditText etTemp = new EditText(this);
		etTemp.setHint("邀请码");
		builder.setView(etTemp);
		builder.setPositiveButton("绑定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String invite = etTemp.getText().toString();
				// Empty or whitespace-only input just closes the dialog without a request. Any
				// other input is sent untrimmed.
				if(!"".equals(invite.trim())){
					BindInviteTask task = new BindInviteTask();
					task.execute(getAgentId(), getClientTel(), invite);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		String msg_send = null;
		switch (v.getId()) {
		case R.id.btn_include_title_left:
			finish();
			break;
		case R.id.btn_activity_invite_send: // 分享
			// The bonus clause is added only when the trimmed sum is not "0": sum "10" appends the
			// 10-yuan sentence, while "0" ends the message after the code.
			msg_send = getString(R.string.share_msg) + "使用时填写我的邀请码["+this.inviteCode+"]"+(this.sum.trim().equals("0")?("") : (",我还可以获得"+this.sum+"元赠送金额哦."));
			shareMSG(msg_send);
			break;
		case R.id.btn_activity_invite_bind: // 绑定
			bindInviteCode();
			break;
		}
	}

	/**
	 * Sends the agent id, client phone and entered code, and returns the JSON "result" field, or
	 * null if the request or parsing throws. The progress dialog cannot be cancelled, so the user
	 * waits for the answer.
	 */
	class BindInviteTask extends AsyncTask<String, String, String>{

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(InviteCode.this);
			proDialog.setMessage("邀请码绑定中...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				HttpData httpData = new HttpData(getApplication());
				String res = httpData.checkInvitationCode(params[0], params[1], params[2]);
				JSONObject jb = new JSONObject(res);
				result = jb.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null and "0" both count as failure. "1" is success and "11" to "15" each map to a
			// specific reason. Any other value closes the dialog without a toast.
			if(null == result || "0".equals(result)){
				showToast("绑定失败");
				return;
			}
			if("1".equals(result)){
				showToast("恭喜,绑定成功");
			}else if("11".equals(result)){
				showToast("代驾公司未开邀请码功能");
			}else if("12".equals(result)){
				showToast("您已经被邀请过啦");
			}else if("13".equals(result)){
				showToast("邀请码已达最大使用次数");
			}else if("14".equals(result)){
				showToast("您不能邀请自己哦");
			}else if("15".equals(result)){
				showToast("邀请码不存在");
			}
		}
	}

	class GetInviteTask extends AsyncTask<String, String, InviteInfo>{

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(InviteCode.this);
			proDialog.setMessage("邀请码获取中...");
			proDialog.show();
		}

		@Override
		protected InviteInfo doInBackground(String... params) {
			InviteInfo result = null;
			try {
				HttpData httpData = new HttpData(getApplication());
				result = httpData.getInvitationCode(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(InviteInfo result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// A null result or an empty code closes the screen, so drawImage only ever runs with a
			// non-empty code.
			if(result == null){
				showToast("获取错误");
				finish();
			}else{
				inviteCode = result.getCode();
				if(inviteCode == null || "".equals(inviteCode)){
					showToast("获取错误");
					finish();
				}else{
					// Concatenating with "" turns whatever getAmount returns into the string form
					// that drawImage and the share message use.
					sum = ""+result.getAmount();
					drawImage(inviteCode,sum);
				}
			}
		}
	}
}
