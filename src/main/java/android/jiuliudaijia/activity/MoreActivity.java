/*
 * Shows the More screen as a list of menu rows and reacts to taps on them. getData builds one map
 * per row, and its keys icon, name and name2 line up with the three view ids handed to the
 * SimpleAdapter in init. onItemClick reads back the tapped row's name text to choose an action.
 * The invite-code row appears only when the shared flag isopen_invited is true, so row positions
 * can shift.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.utils.UpdateTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多界面
 */
public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView listView;
    SimpleAdapter simpleAdapter;

    private void init() {
        // The from-keys and to-ids are matched by index: icon goes to the image, name to the main
        // label, and name2 to the secondary label.
        simpleAdapter = new SimpleAdapter(this, getData(),
                R.layout.listitem_more, new String[] { "icon", "name",
                        "name2" }, new int[] { R.id.img_listitem_more_icon,
                        R.id.tv_listitem_more_name, R.id.tv_listitem_more_name2 });
        listView = (ListView) findViewById(R.id.listview_activity_more);
        listView.setAdapter(simpleAdapter);
        // 单击事件
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("***MoreActivity***onCreate:", "in");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        init();
    }

    /**
     * Row order is protocol, about, update check, service line, share, feedback, FAQ, the optional
     * invite code, and settings; only the service-line row has a non-empty name2, which holds the
     * service phone number.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> data = new ArrayList<>();
        // Read once, when the list is built in onCreate, so changing the flag later does not add
        // or drop the row until the activity is created again.
        boolean isInvite = getBooleanFromShared("isopen_invited", false);
        Map<String, Object> item = new HashMap<>();
        item.put("icon", R.drawable.icon_0);
        item.put("name", "委托代驾服务协议");
        item.put("name2", "");
        data.add(item);

        Map<String, Object> item1 = new HashMap<>();
        item1.put("icon", R.drawable.icon_1);
        item1.put("name", "关于我们");
        item1.put("name2", "");
        data.add(item1);

        Map<String, Object> item2 = new HashMap<>();
        item2.put("icon", R.drawable.icon_2);
        // The version string is part of this label, so onItemClick has to build the same text to
        // recognise this row.
        item2.put("name",
                "检查升级(" + getResources().getString(R.string.version) + ")");
        item2.put("name2", "");
        data.add(item2);

        Map<String, Object> item3 = new HashMap<>();
        item3.put("icon", R.drawable.icon_3);
        item3.put("name", "客服热线");
        item3.put("name2", getString(R.string.service_phone));
        data.add(item3);

        Map<String, Object> item4 = new HashMap<>();
        item4.put("icon", R.drawable.icon_4);
        item4.put("name", "分享");
        item4.put("name2", "");
        data.add(item4);

        Map<String, Object> item5 = new HashMap<>();
        item5.put("icon", R.drawable.icon_5);
        item5.put("name", "意见反馈");
        item5.put("name2", "");
        data.add(item5);

        Map<String, Object> item6 = new HashMap<>();
        item6.put("icon", R.drawable.icon_6);
        item6.put("name", "常见问题");
        item6.put("name2", "");
        data.add(item6);

        if (isInvite) {
            Map<String, Object> item7 = new HashMap<>();
            item7.put("icon", R.drawable.icon_7);
            item7.put("name", "邀请码");
            item7.put("name2", "");
            data.add(item7);
        }

        Map<String, Object> item8 = new HashMap<>();
        item8.put("icon", R.drawable.ic_settings);
        item8.put("name", "设置(仅内部使用)");
        item8.put("name2", "");
        data.add(item8);

        return data;
    }

    /**
     * Dispatch goes by the row's visible name rather than its position, so a hidden invite row
     * cannot shift which action runs. Any label changed in getData must be changed here too.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position,
            long arg3) {
        Intent intent = null;
        TextView tvName = (TextView) v.findViewById(R.id.tv_listitem_more_name);
        CharSequence text = tvName.getText();
        String str = text.toString();
        // Must be built exactly as in getData, or a tap on the update row matches no branch.
        String updateName = "检查升级(" + getResources().getString(R.string.version) + ")";
        if ("委托代驾服务协议".equals(str)) {
            intent = new Intent(MoreActivity.this, AboutActivity.class);
            intent.putExtra("title", str);
            intent.putExtra("rawid", R.raw.protocol);
        } else if (updateName.equals(str)) {
            // The update check, the phone call and the share action run directly and leave intent
            // null.
            UpdateTask upTask = new UpdateTask(MoreActivity.this);
            upTask.execute();
        } else if ("客服热线".equals(str)) {
            takePhone(getResources().getString(R.string.service_phone));
        } else if ("关于我们".equals(str)) {
            intent = new Intent(MoreActivity.this, AboutActivity.class);
            intent.putExtra("title", str);
            intent.putExtra("rawid", R.raw.about);
        } else if ("分享".equals(str)) {
            shareMSG(getString(R.string.share_msg));
        } else if ("意见反馈".equals(str)) {
            intent = new Intent(MoreActivity.this, FeedbackActivity.class);
        } else if ("邀请码".equals(str)) {
            // Without the is_login flag, gotoLogin is called and no invite screen is opened.
            if (getBooleanFromShared("is_login", false)) {// 如果已经登录
                intent = new Intent(MoreActivity.this, InviteCode.class);
            } else {// 如果没有登录
                gotoLogin();
            }
        } else if ("常见问题".equals(str)) {
            intent = new Intent(MoreActivity.this, HtmlActivity.class);
            intent.putExtra("title", "常见问题");
            intent.putExtra("url", getResources().getString(R.string.url_frequestion));
        } else if ("设置(仅内部使用)".equals(str)) {
            intent = new Intent(MoreActivity.this, ConfigActivity.class);
        }

        // A branch that sets no intent starts nothing, and neither does an unmatched label.
        if (intent != null) {
            startActivity(intent);
        }
    }

}
