/*
 * Screen for adding a device with two pages, an easy-link one and a common one. Each page is the
 * window of a child activity hosted in a LocalActivityManager and shown in a ViewPager below two
 * tab buttons and a sliding cursor image. onCreate runs its steps in a fixed order: find views,
 * place the cursor, build the pages, then look up the common page's widgets. Selecting the common
 * page starts a repeating device scan on a timer task stored in MainApplication. The scan thread
 * posts a message, and handleMessage then stops the task and shows the first device found. The
 * back button or back key stops the shared link tasks and closes the screen.
 */
package com.galdarix.isc.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.WifiDevice;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.WelcomeAdapter;
import com.galdarix.isc.view.SearchImageView;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 添加新设备界面
 *
 */
public class AddNewDeviceActivity extends BaseActivity {



    private static final String TAG = AddNewDeviceActivity.class.getSimpleName();

    private Button easyLinkTab = null;//"超易联"标题
    private Button commonTab = null;//"普通联"标题
    /**
     * Hosts the two child activities; created in onCreate before initPageView starts them, and
     * told of destruction in onDestroy.
     */
    private LocalActivityManager manager = null;
    private ImageView cursor;// 动画图片
    /**
     * Left margin, in pixels, that centers the cursor image under the first tab; set by
     * initImageView.
     */
    private int offset = 0;// 动画图片偏移量
    private int bmpW;// 动画图片宽度
    private ViewPager pager = null;	 //布局切换
    /**
     * Index 0 is the easy-link page and index 1 the common page, an order set by initPageView and
     * relied on by getCommonByFindViewById and onPageSelected.
     */
    private final ArrayList<View> views = new ArrayList<View>();  // Tab页面列表


    //智能联小视图
    //小视图控件
    private SearchImageView sycleView = null;
    private TextView textSearchNewDevice = null;
    private ImageView wifiPhoto = null;
    private EditText et_wifi_name_common =  null;
    private EditText et_wifi_password_common = null;
    private RelativeLayout re_search_device_common_01 = null;


    //普通联变量
    private String searchSucc = "searchSucc";
    /**
     * Replaced by the scan thread with a non-empty list and read by handleMessage on the main
     * thread; searchSucc above is the text the scan sends and handleMessage matches.
     */
    private List<WifiDevice> wdList = new ArrayList<WifiDevice>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.add_newdevice_layout);
        // 1、view搀入小容器
        manager = new LocalActivityManager(this, true);
        // Hands the saved state to the manager for its child activities; this has to happen before
        // initPageView starts them.
        manager.dispatchCreate(savedInstanceState);

        // Order matters: initImageView needs the cursor found here, the pager must exist before
        // initPageView sets its adapter, and getCommonByFindViewById reads views.get(1), which
        // only initPageView fills.
        initByFindViewById();
        initImageView();
        initPageView();
        getCommonByFindViewById();
    }


    public void getCommonByFindViewById(){
        // All lookups search the common page's decor view, not this activity's layout, because
        // those widgets live in the child activity's window.
        sycleView = ((SearchImageView) views.get(1).findViewById(R.id.img_search_device_common));
        textSearchNewDevice = ((TextView) views.get(1).findViewById(R.id.text_search_new_device));
        wifiPhoto = ((ImageView)views.get(1).findViewById(R.id.wifi_photo));
        et_wifi_name_common = ((EditText)views.get(1).findViewById(R.id.et_wifi_name_common));
        et_wifi_password_common = ((EditText)views.get(1).findViewById(R.id.et_wifi_password_common));
        re_search_device_common_01 = ((RelativeLayout)views.get(1).findViewById(R.id.re_search_device_common_01));
    }

    /**
     * 初始化 ViewPager 中 View 内容
     */
    public void initPageView(){
        // 1、初始化 view
        final Intent easyLink = new Intent(AddNewDeviceActivity.this,
                AddNewDeviceEasyLinkActivity.class);
        // Each page is the decor view of a child activity started under the same id used for its
        // title below.
        views.add(getView("AddNewDeviceEasyLinkActivity", easyLink));
        final Intent commonLink = new Intent(AddNewDeviceActivity.this,
                AddNewDeviceCommonActivity.class);
        views.add(getView("AddNewDeviceCommonActivity", commonLink));


        final ArrayList<String> titles = new ArrayList<String>();
        titles.add("AddNewDeviceEasyLinkActivity");
        titles.add("AddNewDeviceCommonActivity");


        // 2、填充 ViewPager数据
        final WelcomeAdapter mPagerAdapter = new WelcomeAdapter(views, titles);
        // Page 0 is shown first; the listener is set after setCurrentItem, so this initial
        // selection does not reach onPageSelected and starts no scan.
        pager.setAdapter(mPagerAdapter);
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    //标题栏初始化
    public void initByFindViewById(){
        setPageTitle(getString(R.string.com_fenjin_add_new_device_title));
        easyLinkTab = (Button) findViewById(R.id.text_easylink_schema);
        commonTab = (Button) findViewById(R.id.text_common_schema);
        cursor = (ImageView) findViewById(R.id.cursor_add_new_device);
        pager = (ViewPager) findViewById(R.id.viewpage_add_new_device);
    }


    private View getView(final String id, final Intent intent) {
        // Starting the activity in the manager runs its lifecycle and returns its window; the
        // decor view is that window's root, used here as a page.
        return manager.startActivity(id, intent).getDecorView();
    }

    /**
     * 动画图片初始化
     */
    private void initImageView() {
        // Width of the cursor drawable in pixels, used to center it within half the screen.
        bmpW = BitmapFactory.decodeResource(getResources(),
                R.drawable.abs_list_activated_holo).getWidth();
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenW = dm.widthPixels;
        // Centers the cursor in the left half: with screenW 1080 and bmpW 60, offset = (540 - 60)
        // / 2 = 240.
        offset = (screenW / 2 - bmpW) / 2;

        final Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);
    }

    /**
     * 动画图片切换
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance from the first tab's cursor spot to the second's: with the numbers above, 240 *
         * 2 + 60 = 540, half the screen. It is computed when the listener is built, so offset and
         * bmpW must already be set.
         */
        int pageOffset = (offset * 2 + bmpW);
        Animation animation = null;
        @Override
        public void onPageScrollStateChanged(final int arg0) {

        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

        }

        @Override
        public void onPageSelected(final int position) {
            switch (position) {
				case 0:
					// Slides the cursor back from the second tab to the first and stops the scan
					// spinner; the shared search task is not cancelled here.
					animation = new TranslateAnimation(pageOffset, 0, 0, 0);
					easyLinkTab.setTextColor(getResources()
							.getColor(R.color.title_color_pitch));
					commonTab.setTextColor(getResources()
							.getColor(R.color.title_color_default_01));
					sycleView.stopCycle();
					sycleView.setEnabled(true);
					break;
				case 1:
					// This starts from 0, where the first tab's animation leaves the cursor.
					animation = new TranslateAnimation(
							0, pageOffset, 0, 0);
					easyLinkTab.setTextColor(getResources()
							.getColor(R.color.title_color_default_01));
					commonTab.setTextColor(getResources()
							.getColor(R.color.title_color_pitch));
					// NET_TYPE 1 starts the scan; 2 shows one message, 0 or 3 another, and any
					// other value only moves the cursor and changes the tab colours.
					if(MainApplication.NET_TYPE == 1){
						startSearchDevice();
					}else if(MainApplication.NET_TYPE == 2){

						makeShortText(getString(R.string.string_current_wlan_error_message));

					}else if(MainApplication.NET_TYPE == 3 || MainApplication.NET_TYPE == 0){

						makeShortText(getString(R.string.no_net_title));

					}
					break;
				default:
					break;
			}
            // Fill-after keeps the cursor at its end point once the 300 ms slide ends, instead of
            // snapping back to its matrix position.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);

        }
    }



    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        super.onClick(v);
        switch (id) {
            case R.id.text_easylink_schema:
                pager.setCurrentItem(0);
                break;
            case R.id.text_common_schema:
                pager.setCurrentItem(1);
                break;
            case R.id.title_bar_btn_back:
                // Stopping the shared link state runs on a pool thread, so closeActivity below
                // does not wait for it; the null checks let this cleanup run more than once
                // without error.
                CachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            MainApplication.IS_EASY_LINK = false;
                            if(MainApplication.TASK_FOR_COMMONLINK_SEARCH != null){
                                MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
                                MainApplication.TASK_FOR_COMMONLINK_SEARCH = null;
                            }

                            if(MainApplication.FIRST_CONFIG != null){
                                MainApplication.FIRST_CONFIG.stopTransmitting();
                            }
                            MainApplication.EASY_LINK_INSERT = false;
                            MainApplication.EASY_LINK_INSERT_COUNT = 0;
                            if(MainApplication.TASK_FOR_EASYLINK != null){
                                MainApplication.TASK_FOR_EASYLINK.cancel();
                                MainApplication.TASK_FOR_EASYLINK = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                closeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // The back key does what the title's back button does: it stops the common-link
            // search and the easy-link transmission and its task, and closes the screen.
            onClick(findViewById(R.id.title_bar_btn_back));
        }
        // The event still goes to the base class after the close has started.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The two pages are destroyed with the screen that holds them.
        manager.dispatchDestroy(isFinishing());
    }


    // 普通联搜索设备
    public void startSearchDevice(){
        // Resets the page before each scan: spinner shown, cycling and disabled, fields and
        // previous results cleared, wifi picture hidden.
        sycleView.setVisibility(ImageView.VISIBLE);
        sycleView.startCycle();
        sycleView.setEnabled(false);
        re_search_device_common_01.setEnabled(false);
        textSearchNewDevice.setText(getResources().getString(R.string.text_search_new_device));
        et_wifi_name_common.setText(null);
        et_wifi_password_common.setText(null);
        wifiPhoto.setVisibility(ImageView.GONE);
        if(wdList != null){
            wdList.clear();
        }
        // A task is created only when none is stored, so selecting the common page again while a
        // scan runs does not start a second one.
        if(MainApplication.TASK_FOR_COMMONLINK_SEARCH == null){
            MainApplication.TASK_FOR_COMMONLINK_SEARCH = new CommTimerTask() {
                @Override
                public void run() {
                    try {
                        // Only a scan that found a device replaces wdList, which handleMessage
                        // reads on the main thread.
                        List<WifiDevice> found = SocketCommunication.getInstance().sendReadConfigAndScanPackager();
                        if(found != null && found.size() > 0){
                            wdList = found;
                            sendMessage(searchSucc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The scan repeats every 2000 ms from the start until a result arrives and
            // handleMessage cancels it, which also ends the task's own Timer thread.
            MainApplication.TASK_FOR_COMMONLINK_SEARCH.schedule(0, 2000);
        }

    }





    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        // Requires a non-null obj; only text that equals searchSucc once trimmed counts, and other
        // messages are ignored here.
        if(msg.obj.toString().trim().equals(searchSucc)){
            if(MainApplication.TASK_FOR_COMMONLINK_SEARCH != null){
                MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
                MainApplication.TASK_FOR_COMMONLINK_SEARCH = null;
            }
            sycleView.stopCycle();
            sycleView.setEnabled(true);
            re_search_device_common_01.setEnabled(true);
            // Shows the success text followed by the trimmed MAC of the first device found; the
            // scan only stores non-empty lists, so index 0 exists.
            textSearchNewDevice.setText(getResources().getString(R.string.text_search_new_device_ok) + wdList.get(0).getMac().trim());
            wifiPhoto.setVisibility(ImageView.VISIBLE);
        }

    }

}
