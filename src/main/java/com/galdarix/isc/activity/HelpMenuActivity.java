/*
 * Shows a help menu whose entries come from a string-array resource and opens the matching screen
 * when one is tapped. Tapping the first two entries opens a web view chosen by a menu type, and
 * the next two open the version and company screens.
 */
package com.galdarix.isc.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.HelpMenuAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HelpMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "HelpMenuActivity";

    private List<String> helpMenuList = new ArrayList<String>();

    private ListView help_menu_listView = null;
    private HelpMenuAdapter helpMenuAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_menu_layout);

        initByFindViewById();

    }

    /**
     * 更新ListView的内容
     */
    public void updateAdapter() {
        // The first call builds the adapter; later calls hand the list to the existing adapter and
        // refresh it.
        if (helpMenuAdapter == null) {
            helpMenuAdapter = new HelpMenuAdapter(this, helpMenuList);
            help_menu_listView.setSelection(0);
            help_menu_listView.setAdapter(helpMenuAdapter);
        } else {
            helpMenuAdapter.changeList(helpMenuList);
            helpMenuAdapter.notifyDataSetChanged();
        }
        help_menu_listView.setOnItemClickListener(this);
    }

    /**
     * 根据ID初始化对象
     */
    public void initByFindViewById() {
        setPageTitle(getString(R.string.title_help));

        help_menu_listView = (ListView) findViewById(R.id.help_menu_listView);

        String[] helpMenus = getResources().getStringArray(R.array.help_menus);
        // Entries keep the array's order, so list positions match the cases in onItemClick.
        Collections.addAll(helpMenuList, helpMenus);

        updateAdapter();
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);

        switch (id) {
            case R.id.title_bar_btn_back:
                closeActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 重写Back按钮事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press closes the screen; the event still goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();//关闭页面
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ListView条目点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside 0 to 3 do nothing.
        switch (position) {
            case 0:
                helpMenuTouchInfo("operate");
                break;
            case 1:
                helpMenuTouchInfo("question");
                break;
            case 2:
                startActivity(VersionInfoActivity.class);
                break;
            case 3:
                startActivity(CompanyInfoActivity.class);
                break;
        }
    }

    /**
     * The menu type travels in a bundle under "menu_type".
     */
    public void helpMenuTouchInfo(String menu) {
        Bundle mBundle = new Bundle();
        mBundle.putString("menu_type", menu);
        startActivityByParam(WebViewActivity.class, mBundle);
    }
}
