/*
 * Shows one device's state, history, info and tactics screens in a single swipeable screen. Each
 * is started as a child activity through a LocalActivityManager, and its window view becomes one
 * page of a ViewPager. The radio buttons and the page-change listener keep the checked tab, the
 * title and the refresh button in step with the visible page. The device id from the launching
 * intent is read before the pages are built, because every child gets it as an extra. The screen
 * also handles the photo crop results for the info page, device deletion, the voltage/current
 * refresh, and a back action whose effect depends on the current page.
 */
package com.galdarix.isc.activity;

import android.app.LocalActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.WelcomeAdapter;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;
import com.galdarix.util.SocketCommunication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupWidgetActivity extends BaseActivity {

    private static final String TAG = "GroupWidgetActivity";

    private RadioButton radio_button0 = null;
    private RadioButton radio_button1 = null;
    private RadioButton radio_button2 = null;
    private RadioButton radio_button3 = null;
    private RadioButton radio_button4 = null;

    private LocalActivityManager manager = null;
    private ViewPager pager = null;

    /**
     * Page views in pager order: 0 state, 1 history, 2 device info, 3 tactics; code elsewhere
     * relies on these indexes.
     */
    private final ArrayList<View> views = new ArrayList<View>();
    
    private int device_id = 0;
    private DevItem devItem = null;
    
    /**
     * Built when the activity object is created, so the name holds that moment's time; request
     * codes 1 and 3 both read this same file.
     */
    File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    
    private ImageView imgPhoto = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_tab);

        // The manager gets the saved state before initPageView starts any child activity through
        // it.
        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);

        mainApplication.closeCommResource();
        initByFindViewById();

        // Must run before initPageView, since getView copies device_id into each child intent.
        getDevice();

        initPageView();
        
        // Must come after initPageView, because it searches the page view at index 2.
        getDeviceInfoPhoto();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Same condition as the back-button branch in onClick: the save wording shows only while
        // the tactics page (index 3) is visible and tactics have changed.
        if (MainApplication.TACTICS_UPDATE && pager.getCurrentItem() == 3) {
        	setPageBackTitle(getString(R.string.title_button_back_and_save_family));	
		} else {
			setPageBackTitle(getString(R.string.about_title_btn_back));
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pages live in the manager, so they end with this screen.
        manager.dispatchDestroy(isFinishing());
    }
    
    /**
     * 得到设备信息图片对象
     */
    public void getDeviceInfoPhoto() {
        // Index 2 is the device-info page, so this finds the image that the photo results update.
        imgPhoto = (ImageView)views.get(2).findViewById(R.id.img_photo);
    }

    /**
     * 得到设备跳转
     */
    public void getDevice() {
        // Falls back to 0 when the launcher passed no device_id.
        device_id = getIntent().getIntExtra("device_id", 0);
        devItem = CacheUtil.getInstance().getDevItem(device_id);
    }

    /**
     * 根据ID初始化对象
     */
    public void initByFindViewById() {
        setPageTitle(getString(R.string.device_bottom_state));
        // 0 equals View.VISIBLE, which matches page 0 in onPageSelected showing the refresh
        // button.
        enableRightButtonByImgBtn(0);
        setPageRightButtonByImgBtn(R.drawable.freshen);

        radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
        radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
        radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
        radio_button3 = (RadioButton) findViewById(R.id.radio_button3);
        radio_button4 = (RadioButton) findViewById(R.id.radio_button4);
        // Checked to match the pager's first page.
        radio_button0.setChecked(true);

        pager = (ViewPager) findViewById(R.id.group_viewpager);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }


    /**
     * 初始化页面的View属性值
     */
    public void initPageView() {
        
        Intent stateIntent = new Intent(this, DeviceStateActivity.class);
        views.add(getView("stateInfo", stateIntent));
        
        Intent historyIntent = new Intent(this, DeviceHistoryActivity.class);
        views.add(getView("historyInfo", historyIntent));

        Intent deviceIntent = new Intent(this, DeviceInfoActivity.class);
        views.add(getView("deviceInfo", deviceIntent));

        Intent tacticsIntent = new Intent(this, TacticsInfoActivity.class);
        views.add(getView("tacticsInfo", tacticsIntent));
        
        // One title per view, in the same order as views.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add("stateInfo");
        titles.add("historyInfo");
        titles.add("deviceInfo");
        titles.add("tacticsInfo");
       
        WelcomeAdapter mPagerAdapter = new WelcomeAdapter(views, titles);

        pager.setCurrentItem(0);
        pager.setAdapter(mPagerAdapter);
        
    }

    
    /**
     * Attaches device_id to the intent, starts the child under the given id, and returns its decor
     * view so the child's UI can be embedded as a pager page.
     */
    private View getView(String id, Intent intent) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("device_id", device_id);
        intent.putExtras(mBundle);

        return manager.startActivity(id, intent).getDecorView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);

        switch (id) {
        case R.id.title_bar_btn_back:
            // Leaving the tactics page with unsaved changes asks to save instead of closing.
            if (MainApplication.TACTICS_UPDATE && pager.getCurrentItem() == 3) {
            	showTacticsSaveDialog(getString(R.string.progressDialog_save_tactics_title), getString(R.string.progressDialog_save_tactics_message), devItem);
			} else {
				if (pager.getCurrentItem() == 2) {
					// On the info page the screen closes only with a non-blank new name; for
					// example "  " trims to "" and only shows the message.
					if (MainApplication.NEW_DEVICE_NAME != null && !MainApplication.NEW_DEVICE_NAME.trim().equals("")) {
	    				updateDeviceName(MainApplication.OLD_DEVICE_NAME, MainApplication.NEW_DEVICE_NAME);
	    				mainApplication.closeCommResource();
			            closeActivity();
	    			} else {
	    				makeLongText(getString(R.string.string_device_name_not_empty_message));
	    			}
				} else {
					mainApplication.closeCommResource();
			        closeActivity();
				}
			}
            break;
        case R.id.radio_button0:
            pager.setCurrentItem(0);
            break;
        case R.id.radio_button1:
            pager.setCurrentItem(1);
            break;
        case R.id.radio_button2:
            pager.setCurrentItem(2);
            break;
        case R.id.radio_button3:
            pager.setCurrentItem(3);
            break;
        // This button is the delete action, not a page, so the radio matching the current page is
        // checked again to keep the tabs in step.
        case R.id.radio_button4:
        	switch (pager.getCurrentItem()) {
			case 0:
				radio_button0.setChecked(true);	
				break;
			case 1:
				radio_button1.setChecked(true);
				break;
			case 2:
				radio_button2.setChecked(true);			
				break;
			case 3:
				radio_button3.setChecked(true);				
				break;
			default:
				break;
			}
            
        	// Deletion is allowed only when the logged-in phone equals the group's creator.
        	if (MainApplication.GROUP_ITEM != null && MainApplication.PHONE != null
        			&& MainApplication.PHONE.equals(MainApplication.GROUP_ITEM.getCreateUser())) {
        		showDeviceDeleteDialog();
			} else {
				makeLongText(getString(R.string.device_delete_no_authority));
			}
            break;
        // This title-bar image button requests fresh voltage and current readings; socket sends
        // run on the thread pool, not the UI thread.
        case R.id.title_bar_imgbtn_delete:
        	// Net type 1 sends through Wi-Fi and the server when the device IP is known, otherwise
        	// through the server only; net type 2 always uses the server; any other value shows
        	// the no-network message.
        	if (MainApplication.NET_TYPE == 1) {
        		// A device net type of 0 is treated as offline and nothing is sent.
        		if (devItem.getDevNetType() == 0) {
        			makeShortText(devItem.getDevName() + getString(R.string.string_device_off_online_message));
        		} else {
        			if (devItem.getDevIp() != null) {
        				CachedThreadPool.execute(new Runnable() {
    						@Override
    						public void run() {
    							try {
    								SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
    			        			SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}
    					});
				    } else {
				    	CachedThreadPool.execute(new Runnable() {
    						@Override
    						public void run() {
    							try {
    								SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}
    					});
        			}
        		}
            } else if (MainApplication.NET_TYPE == 2) {
            	if (devItem.getDevNetType() == 0) {
            		makeShortText(devItem.getDevName() + getString(R.string.string_device_off_online_message));
        		} else {
        			CachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
        			
        		}
            } else {
            	makeLongText(getString(R.string.no_net_title));
            }
            
        	break;
        default:
            break;
        }
    }

    //设备删除对话框提示
    public void showDeviceDeleteDialog() {
        // On OK the device row is deleted by id, and cleanup runs only if exactly one row was
        // removed.
        new CommAlertDialogUtils(GroupWidgetActivity.this,
                getResources().getString(R.string.progressDialog_delete_device_title),
                getResources().getString(R.string.progressDialog_delete_device_message),
                new CommAlertDialogUtils.OnButtonOkClickListener() {
                    @Override
                    public void onButtonOkClick(int whichButton) {//删除设备
                        // The in-memory device list is fetched so the deleted item can also be
                        // dropped from it.
                        List<DevItem> devItemList = mainApplication.getDeviceInfo(false);
                        String[] whereArgs = {String.valueOf(devItem.getId())};
                        int isDeleteSuccess = SQLiteOperator.getInstance(GroupWidgetActivity.this).delete("devlist", " ID = ?", whereArgs);
                        if (isDeleteSuccess == 1) {//数据库删除
                        	// Marks the data as not uploaded because the device list has changed.
                        	mainApplication.saveIsUpload(false);
                        	mainApplication.deleteBitmapForSDCard(devItem);//删除图片
                            devItemList.remove(devItem);//删除列表里对应的数据
                            closeActivity();//关闭页面
                            // Resets the tactics list position.
                            MainApplication.TACTICS_LISTVIEW_ITEM = 0;
                        } else {
                        	makeShortText(getString(R.string.string_device_delete_error_message));
                        }
                    }
                }) {
        };
    }

	@Override
	public void updateUI(Context context, String tag, Intent intent) {
		super.updateUI(context, tag, intent);
		// Broadcast tags switch the back-button wording; the trim lets " back " match as well.
		if (tag != null && tag.trim().equals("backValueChange")) {
			setPageBackTitle(getString(R.string.title_button_back_and_save_family));
		} else if (tag != null && tag.trim().equals("back")) {
			setPageBackTitle(getString(R.string.about_title_btn_back));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; request 1 crops the camera file, 2 crops a picked image,
		// 3 loads the cropped camera file and 4 reads the cropped bitmap from the extras.
		if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                // 184 is the square edge in pixels used for device photos, and
                // setPicToViewForCamera scales to the same size.
                startPhotoZoomForCamera(Uri.fromFile(tempFile), 184);
                break;
            case 2:
            	if (data != null) {
                    startPhotoZoomForPhoto(data.getData(), 184);
                }
                break;
            case 3:
                setPicToViewForCamera();
                break;
            case 4:
            	if (data != null) {
        			setPicToViewForPhoto(data);
                }
                break;
            default:
                break;
            }
        }
	}
	
	/**
	 * 照相后文件名称
	 */
	private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // Gives a name of the literal IMG, an underscore, the date and time to the second, then
        // ".jpg".
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        synchronized (dateFormat) {
			return dateFormat.format(date) + ".jpg";
		}
    }
	
	/**
	 * 调用系统的裁剪功能
	 * @param uri
	 */
	private void startPhotoZoomForPhoto(Uri uri, int size) {
		try {
			// Asks the crop activity for a square of size by size pixels, returned as a bitmap in
			// the result extras under request code 4.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX,outputY 是剪裁图片的宽高
			intent.putExtra("outputX", size);
			intent.putExtra("outputY", size);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void startPhotoZoomForCamera(Uri uri, int size) {
		try {
			// Unlike the gallery path, the crop writes back to the same uri with return-data
			// false, so request 3 must reread tempFile from disk.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 使图片处于可裁剪状态
			intent.putExtra("crop", "true");
			// 缩放
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// 裁剪框的比例，1：1
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// 裁剪后输出图片的尺寸大小
			intent.putExtra("outputX", size);
			intent.putExtra("outputY", size);

			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);// 不进行人脸检测
			intent.putExtra("output", uri);
			intent.putExtra("return-data", false);
			
	        startActivityForResult(intent, 3);
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
	}
	
	/**
	 * Takes the bitmap under "data", saves it to storage for this device, shows it on the info
	 * page and keeps it on devItem; a null bundle changes nothing.
	 */
	private void setPicToViewForPhoto(Intent picdata) {
	    try {
	        Bundle bundle = picdata.getExtras();
	        if (bundle != null) {
	            Bitmap photo = bundle.getParcelable("data");
	            mainApplication.saveBitmapForSDCard(photo, devItem);
	            imgPhoto.setImageBitmap(photo);
	            devItem.setDevImg(photo);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private void setPicToViewForCamera() {
	    try {
	        Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(tempFile));
	        if (photo != null) {
	            // Forced to 184 by 184 whatever size the crop wrote, so both paths store photos of
	            // the same size.
	            photo = Bitmap.createScaledBitmap(photo, 184, 184, true);
	            mainApplication.saveBitmapForSDCard(photo, devItem);
	            imgPhoto.setImageBitmap(photo);
	            devItem.setDevImg(photo);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    /**
     * 重写Back按钮事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press, with a repeat count of 0, releases the comm resources and
        // closes; the event is still passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mainApplication.closeCommResource();
            closeActivity();//关闭页面
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 监听对象
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Keeps the tab, title and refresh button in step with a swipe; returning to page 0 also
         * tells DeviceStateActivity to refresh.
         */
        @Override
        public void onPageSelected(int index) {

            switch (index) {
            case 0:
                radio_button0.setChecked(true);
                setPageTitle(getString(R.string.device_bottom_state));
                enableRightButtonByImgBtn(View.VISIBLE);
                setPageRightButtonByImgBtn(R.drawable.freshen);
                mainApplication.sendBroadcastToUi(DeviceStateActivity.class, "freshen");
                break;
            case 1:
                radio_button1.setChecked(true);
                setPageTitle(getString(R.string.device_bottom_data));
                enableRightButtonByImgBtn(View.GONE);
                break;
            case 2:
                radio_button2.setChecked(true);
                setPageTitle(getString(R.string.device_bottom_information));
                enableRightButtonByImgBtn(View.GONE);
                break;
            case 3:
                radio_button3.setChecked(true);
                setPageTitle(getString(R.string.device_bottom_strategy));
                enableRightButtonByImgBtn(View.GONE);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 保存设备名称
     * @param oldDeviceName
     * @param newDeviceName
     */
    public void updateDeviceName(String oldDeviceName, String newDeviceName) {
    	try {
    		// Nothing is written when either name is null or the names are equal, and the static
    		// names then stay as they are.
    		if (oldDeviceName != null && newDeviceName != null && !oldDeviceName.equals(newDeviceName)) {
    			ContentValues values= new ContentValues();
        		values.put("devname", newDeviceName);
        		// Updates the devlist row matching device_id and then the cached devItem, so both
        		// hold the new name.
        		SQLiteOperator.getInstance(this).update("devlist", values, "id = '" + device_id + "'", null);
        		devItem.setDevName(newDeviceName);
        		
        		// Cleared so a later back press does not save the same rename again.
        		MainApplication.NEW_DEVICE_NAME = null;
	      		MainApplication.OLD_DEVICE_NAME = null;
        		
        		mainApplication.saveIsUpload(false);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
}
