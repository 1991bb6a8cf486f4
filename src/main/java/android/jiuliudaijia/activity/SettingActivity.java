/*
 * Shows the logged-in member's profile and member card and handles logout. init starts two
 * independent background fetches with the stored phone and the agent id. GetInfoTask fills name
 * and sex and sets uInfo, while GetCardInfoTask posts the card to UIHandler, which appends its
 * rows to layParent. Tapping name or sex opens EditInfoActivity with request code 1 only once
 * uInfo is set, and onActivityResult copies the edited values back.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.Tools;
import android.jiuliudaijia.model.MemberCardInfo;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layParent;
    TextView tvName, tvSex;
    Button btnLogout;
    /**
     * Set only when GetInfoTask succeeds; while it is null the name and sex editors will not open.
     */
    private UserInfo uInfo;
    final int msg_card_info = 1;
    final Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_card_info:
                    MemberCardInfo cardInfo = (MemberCardInfo) msg.obj;
                    // keys, values and resIds are parallel arrays read at the same index, so a new
                    // row needs an entry in all three. Each row is followed by a divider and both
                    // are appended, so a second message would add a second set of eight views.
                    String[] keys = {"会员卡号", "办卡时间", "赠送金额", "账户余额"};
                    String[] values = {cardInfo.getMcardID(), cardInfo.getFakaTime(),
                            cardInfo.getGiftCash(), cardInfo.getCash()};
                    int[] resIds = {R.drawable.vip, R.drawable.time, R.drawable.give, R.drawable.account};
                    for (int i = 0; i < keys.length; i++) {
                        LinearLayout layItem = (LinearLayout) getLayoutInflater().
                                inflate(R.layout.line_setting, null);
                        TextView tvKey = (TextView) layItem.findViewById(R.id.tv_line_setting_key);
                        TextView tvValue = (TextView) layItem.findViewById(R.id.tv_line_setting_value);
                        ImageView img = (ImageView) layItem.findViewById(R.id.img_line_setting_icon);
                        tvKey.setText(keys[i]);
                        tvValue.setText(values[i]);
                        img.setBackgroundResource(resIds[i]);
                        LinearLayout bottomLine = createLayout(LinearLayout.HORIZONTAL);
                        bottomLine.setBackgroundResource(R.drawable.list_divider);
                        layParent.addView(layItem);
                        layParent.addView(bottomLine);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("***SettingActivity***onCreate:", "in");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        init();
    }

    // 初始化
    private void init() {
        initTitle("设置", "返回", null, this);
        layParent = (LinearLayout) findViewById(R.id.linear_setting);
        tvName = (TextView) findViewById(R.id.tv_setting_name);
        tvSex = (TextView) findViewById(R.id.tv_setting_sex);
        btnLogout = (Button) findViewById(R.id.btn_setting_logout);
        btnLogout.setOnClickListener(this);
        tvName.setOnClickListener(this);
        tvSex.setOnClickListener(this);
        GetInfoTask task = new GetInfoTask();
        // The phone falls back to the literal string "null", which is still passed to both tasks.
        String tel = getStringFromShared("userTel", "null");
        // The two tasks run separately and only GetInfoTask shows a progress dialog, so the card
        // rows may appear before or after that dialog closes.
        task.execute(new String[]{tel, getAgentId()});
        new GetCardInfoTask().execute(new String[]{tel});
    }

    private void doLogout() {
        // Resets the stored reservation count and login flag before clearing user data; finish
        // removes this screen so going back from the login screen does not return here.
        writeObjectToShared("count_reservorder", "0");
        writeObjectToShared("is_login", false);
        Tools tools = new Tools(this);
        tools.clearUserInfo();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title's left button closes the screen.
            case R.id.btn_include_title_left:
                finish();
                break;
            case R.id.tv_setting_name: //名字
                if (uInfo != null) {
                    Intent intent = new Intent(this, EditInfoActivity.class);
                    intent.putExtra("info", uInfo);
                    intent.putExtra("type", "name");
                    startActivityForResult(intent, 1);
                } else {
                    showToast("用户信息获取失败");
                }
                break;
            case R.id.tv_setting_sex: //性别
                if (uInfo != null) {
                    Intent intent = new Intent(this, EditInfoActivity.class);
                    intent.putExtra("info", uInfo);
                    intent.putExtra("type", "sex");
                    startActivityForResult(intent, 1);
                } else {
                    showToast("用户信息获取失败");
                }
                break;
            case R.id.btn_setting_logout: //退出登录
                doLogout();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 1 equals RESULT_FIRST_USER, not RESULT_OK, so the edit screen must return
        // exactly 1. Both extras are copied whichever field was edited. uInfo is non-null here
        // because the editor is opened only after it was set.
        if (requestCode == 1 && resultCode == 1) {
            tvName.setText(data.getStringExtra("name"));
            tvSex.setText(data.getStringExtra("sex"));
            uInfo.setName(data.getStringExtra("name"));
            uInfo.setSex(data.getStringExtra("sex"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The returned UserInfo is always null; the card reaches the UI only through UIHandler, so a
     * failed or empty fetch shows nothing and no error.
     */
    class GetCardInfoTask extends AsyncTask<String, String, UserInfo> {
        @Override
        protected UserInfo doInBackground(String... params) {
            UserInfo userInfo = null;
            try {
                HttpData hd = new HttpData(SettingActivity.this);
                MemberCardInfo cardInfo = null;
                try {
                    // The inner catch keeps a fetch failure local; cardInfo stays null and no
                    // message is sent.
                    cardInfo = hd.getMemberCardInfo(params[0], getAgentId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cardInfo != null) {
                    // 封装返回的对象
                    Message msg = UIHandler.obtainMessage(msg_card_info, cardInfo);
                    // 返回
                    UIHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userInfo;
        }
    }

    class GetInfoTask extends AsyncTask<String, String, UserInfo> {
        ProgressDialog proDialog;  //进度条

        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(SettingActivity.this);
            proDialog.setMessage("信息获取中...");
            proDialog.show();
        }

        @Override
        protected UserInfo doInBackground(String... params) {
            UserInfo userInfo;
            try {
                HttpData hd = new HttpData(SettingActivity.this);
                // params is {tel, agentId} as passed from init.
                userInfo = hd.getUserInfo(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                userInfo = null;
            }
            return userInfo;
        }

        @Override
        protected void onPostExecute(UserInfo result){
            super.onPostExecute(result);
            proDialog.dismiss();
            // Any fetch error becomes null here and is shown as a toast; uInfo keeps its earlier
            // value.
            if(result == null ){
                showToast("获取失败");
            }else{
                uInfo = result;
                tvName.setText(uInfo.getName());
                tvSex.setText(uInfo.getSex());
            }
        }
    }
}
