/*
 * Shows one cached device's name, connection, power, frequency, energy, current and voltage, and
 * lets the user switch it on or off. The device id from the launching intent selects a DevItem
 * from CacheUtil, which getDevice, updateSwitch and updateVoltageAndCurrent each look up again.
 * Current and voltage turn two needle images with RotateAnimation. The degree fields hold the
 * needles' present angles, and the old* fields hold their previous angles and last shown readings,
 * which decide whether a needle moves from zero, from its last angle, or not at all. updateUI runs
 * these refreshes by type string, and switch clicks set MainApplication.SWITCH_STATE and send
 * commands on CachedThreadPool.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.text.DecimalFormat;

public class DeviceStateActivity extends BaseActivity{

	private static final String TAG = "DeviceStateActivity";
	private int device_id  = 0;
	private DevItem devItem = null;
	private TextView text_device_information_power_value = null;
	private TextView text_device_information_frequency_value = null;
	private TextView text_device_electric_quantity_value = null;
	private TextView text_device_url_name_value = null;
	private TextView text_device_information_name = null;
	private ImageView img_electricity_needle = null;
	private ImageView img_voltage_needle = null;
	private Button button_switch = null;
	/**
	 * Angle the current needle was last turned to; 0 means it is at rest, and the zero branch uses
	 * that to skip a second return animation.
	 */
	private float degreeCurrent = 0;
	private float degreeVoltage = 0;
	private TextView text_electricity_value = null;
	private TextView text_voltage_value = null;
	/**
	 * Previous needle angles, the start points for a freshen animation, including the one updateUI
	 * replays on "freshen".
	 */
	private float oldDegreeVoltage = 0;
	private float oldDegreeCurrent = 0;
	/**
	 * Last shown readings in their display format; null before the first reading and "0.0" after a
	 * zero reading, and both make the next nonzero reading animate up from zero.
	 */
	private String oldDevVoltage = null;
	private String oldDevCurrent = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_state_layout);
		// Views must be bound before getDevice writes into them.
		initByFindViewById();
		getDevice();
	}
	public void initByFindViewById(){
		text_device_information_power_value = (TextView) findViewById(R.id.text_device_information_power_value);
		text_device_information_frequency_value = (TextView) findViewById(R.id.text_device_information_frequency_value);
	    text_device_electric_quantity_value = (TextView) findViewById(R.id.text_device_electric_quantity_value);
	    text_device_url_name_value = (TextView) findViewById(R.id.text_device_url_name_value);
	    text_device_information_name = (TextView) findViewById(R.id.text_device_information_name);
	    img_electricity_needle = (ImageView) findViewById(R.id.img_devive_electricity_needle);
	    img_voltage_needle = (ImageView) findViewById(R.id.img_devive_voltage_needle);
	    button_switch = (Button) findViewById(R.id.button_switch);
		text_electricity_value = (TextView) findViewById(R.id.text_electricity);
	    text_voltage_value = (TextView) findViewById(R.id.text_voltaget);
	}
	public void getDevice(){
		// A missing extra gives id 0; if the cache has no item for the id, every view keeps its
		// layout text.
		device_id = this.getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
		if(devItem != null){
			text_device_information_name.setText(devItem.getDevName());
			updateSwitch();
			updateVoltageAndCurrent();
		}
	}
	public void updateSwitch(){
		// The item is looked up again here so this works when updateUI calls it alone.
		device_id = this.getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
		if(devItem != null){
			// onClick reads this selected state to choose whether to send ON or OFF.
			button_switch.setSelected(devItem.isSwitchReset());
			// Wi-Fi devices show the local label plus their IP, whether or not they are also on
			// the server; server-only devices show the remote label; a device with neither keeps
			// the old text.
			if(devItem.isWifi()||(devItem.isWifi()&&devItem.isServer())){
				text_device_url_name_value.setText(new StringBuilder().append(this.getResources().getString(R.string.local)).append(devItem.getDevIp()).toString());
	           } else if(devItem.isServer()){
	        	   text_device_url_name_value.setText(this.getResources().getString(R.string.remote));
				}
		}
	}
	public void updateVoltageAndCurrent(){
		device_id = this.getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
		if(devItem != null){
			String devPower = devItem.getDevPower();
			// Power is first rounded to a whole number with "#" (half-even), e.g. "230.4" gives
			// 230, which is over 1, so "230.4" is shown; "0.8" rounds to 1 and takes the else
			// branch.
			if(devPower != null&&Integer.parseInt(new DecimalFormat("#").format(Float.parseFloat(devPower)))>1){
				text_device_information_power_value.setText(new DecimalFormat("#0.0").format(Float.parseFloat(devPower)));
			}else{
				if(devItem.getDevCurrent()!= null && devItem.getDevVoltage() != null){
					 // Here the shown value is current × voltage × the power figure, e.g. 2.0 ×
					 // 220 × 0.5 = 220.0.
					 Float power = Float.valueOf(devItem.getDevCurrent())*Float.valueOf(devItem.getDevVoltage())*Float.valueOf(devPower);
					text_device_information_power_value.setText(new DecimalFormat("#0.0").format(power));
				}
			}
			if(devItem.getDevRate() != null){
				text_device_information_frequency_value.setText(new DecimalFormat("#0.0").format(Float.parseFloat(devItem.getDevRate())));
			}
			if(devItem.getDevElectric() != null){
				text_device_electric_quantity_value.setText(devItem.getDevElectric());
			}
			// A null, blank or exactly "0.0" current counts as zero; the needle goes back only if
			// it is not already at 0, so repeated zero readings do not restart the animation.
			if(devItem.getDevCurrent() == null||devItem.getDevCurrent().trim().equals("0.0")||devItem.getDevCurrent().trim().equals("")){
				if(degreeCurrent != 0){
					startAnimationOff(img_electricity_needle, degreeCurrent);
					text_electricity_value.setText("0.00");
					degreeCurrent  = 0;
					oldDevCurrent = "0.0";
				}
			}else{
				// The first reading, or the first one after zero, turns the needle up from 0
				// rather than from a stored angle.
				if(oldDevCurrent == null||oldDevCurrent.trim().equals("0.0")){
					showCurrent(true);
				}else{
					// Compared in the same "#0.00" form that showCurrent stores, so an unchanged
					// reading leaves the needle still.
					if(oldDevCurrent != null&&oldDevCurrent.trim().equals(new DecimalFormat("#0.00").format(Double.parseDouble(devItem.getDevCurrent())))){
						
					}else{
						showCurrent(false);
					}
				}
			}
			// Voltage follows the same zero rules as current, but its text resets to "0.0".
			if(devItem.getDevVoltage() == null||devItem.getDevVoltage().trim().equals("0.0")||devItem.getDevVoltage().trim().equals("")){
				    if(degreeVoltage != 0){
				    	startAnimationOff(img_voltage_needle, degreeVoltage);
				    	text_voltage_value.setText("0.0");
				    	 degreeVoltage = 0;
				    	 oldDevVoltage = "0.0";
				    }
			}else{
				if(oldDevVoltage == null||oldDevVoltage.trim().equals("0.0")){
					showVoltage(true);
				}else{
					// Voltage is compared in the whole-number "#0" form stored by showVoltage, so a
					// change under half a volt is seen as no change.
					if(oldDevVoltage != null&&oldDevVoltage.trim().equals(new DecimalFormat("#0").format(Double.parseDouble(devItem.getDevVoltage())))){
						
					}else{
						showVoltage(false);
					}
				}
			}
		}
	}
	/**
	 * Turns the view from degree back to 0 about its centre over one second. Fill-after keeps the
	 * final angle shown once the animation ends.
	 */
	public void startAnimationOff(View v,float degree){
		RotateAnimation animation = new RotateAnimation(degree, 0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);  
		animation.setDuration(1000);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
	/**
	 * Turns the view from 0 up to degree about its centre over one second and holds the end angle.
	 */
	public void startAnimationOn(View v,float degree){
		RotateAnimation animation = new RotateAnimation(0f,degree, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);  
		animation.setDuration(1000);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
	/**
	 * Turns the view from one angle straight to another, so an updated reading does not pass
	 * through zero.
	 */
	public void startAnimationFreshen(View v,float oldDegree,float degree){
		RotateAnimation animation = new RotateAnimation(oldDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);  
		animation.setDuration(1000);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
	/**
	 * Maps current to the needle at 15 degrees per unit, e.g. 2.5 gives 37.5 degrees, and readings
	 * above 12.0 leave needle and text unchanged. The needle's previous angle becomes
	 * oldDegreeCurrent before the new angle is worked out.
	 */
	public void showCurrent(boolean fromZero){
		float formatCurrent = Float.parseFloat(devItem.getDevCurrent());
		// The shown reading is stored before the range check, so an out-of-range value such as
		// 13.0 is still kept as "13.00" and an identical later reading is skipped by the equality
		// check.
		oldDevCurrent = new DecimalFormat("#0.00").format(Double.parseDouble(devItem.getDevCurrent()));
			if(formatCurrent<=12.0){
				oldDegreeCurrent = degreeCurrent;
				degreeCurrent = formatCurrent*15;
				if(!fromZero){
					startAnimationFreshen(img_electricity_needle, oldDegreeCurrent, degreeCurrent);
				}else{
					startAnimationOn(img_electricity_needle, degreeCurrent);
				}
				text_electricity_value.setText(new DecimalFormat("#0.00").format(Double.parseDouble(devItem.getDevCurrent())));
			}
	}
	/**
	 * Maps voltage to the needle at 0.5 degrees per volt, e.g. 220 gives 110 degrees, and readings
	 * above 360 are ignored. The needle's previous angle becomes oldDegreeVoltage before the new
	 * angle is worked out.
	 */
	public void showVoltage(boolean fromZero){
		float formatVoltage = Float.parseFloat(devItem.getDevVoltage());
		// As with current, the whole-volt string is stored even when the reading is over 360 and
		// the needle stays put.
		oldDevVoltage = new DecimalFormat("#0").format(Double.parseDouble(devItem.getDevVoltage()));
			if(formatVoltage<=360.0){
				oldDegreeVoltage = degreeVoltage;
				degreeVoltage = (float) (formatVoltage*0.5);
				if(!fromZero){
					startAnimationFreshen(img_voltage_needle, oldDegreeVoltage, degreeVoltage);
				}else{
					startAnimationOn(img_voltage_needle, degreeVoltage);
				}
				text_voltage_value.setText(new DecimalFormat("#0").format(Double.parseDouble(devItem.getDevVoltage())));
			}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (not a repeat) releases the communication resources and closes the
		// screen; the event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mainApplication.closeCommResource();
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch(id){
			case R.id.button_switch:
				// With NET_TYPE 1 the command goes out over Wi-Fi and the server when the device
				// has an IP, otherwise only over the server. With NET_TYPE 2 it goes only over the
				// server. Any other value shows the no-network message.
				if(MainApplication.NET_TYPE == 1){
					// A device whose net type is 0 gets an offline message and no command is sent.
					if (devItem.getDevNetType() == 0) {
						this.makeShortText(new StringBuilder(String.valueOf(devItem.getDevName())).append(this.getString(R.string.string_device_off_online_message)).toString());
						 return;
		        	}else{
		        		   text_device_url_name_value.setText(this.getResources().getString(R.string.new_home_send_hint));
		        		if(devItem.getDevIp() != null){
		        			// The command is the opposite of the button's state: selected sends
		        			// "OFF". The button itself changes only when an "update_switch"
		        			// refresh runs updateSwitch.
		        			if (button_switch.isSelected()) {
			        			MainApplication.SWITCH_STATE = "OFF";
			        		}else{
			        			MainApplication.SWITCH_STATE = "ON";
			        		}
		        			// Sends run on the thread pool, off the UI thread; any exception is
		        			// only printed.
		        			CachedThreadPool.execute(new Runnable() {
			        			@Override
			        			public void run() {
			        				try {
			        						// Both Wi-Fi and server commands go out; the Wi-Fi
			        						// send catches its own failures, so the server send
			        						// still follows.
			        						SocketCommunication.getInstance().sendWifiControlOnOff(devItem);
			        						SocketCommunication.getInstance().sendServerControlOnOff(devItem);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        			}
			        		});
		        		}else{
		        			if (button_switch.isSelected()) {
			        			MainApplication.SWITCH_STATE = "OFF";
			        		}else{
			        			MainApplication.SWITCH_STATE = "ON";
			        		}
			        		CachedThreadPool.execute(new Runnable() {
			        			@Override
			        			public void run() {
			        				try {
			        					SocketCommunication.getInstance().sendServerControlOnOff(devItem);
			        				  } catch (Exception e) {
					                    e.printStackTrace();
				                  }
			        			}
			        		});
		        		}
		        		   text_device_url_name_value.setText(this.getResources().getString(R.string.new_home_send_hint));
		              }
				}else if(MainApplication.NET_TYPE == 2){
				    if(devItem.getDevNetType() == 0){
						this.makeShortText(new StringBuilder(String.valueOf(devItem.getDevName())).append(this.getString(R.string.string_device_off_online_message)).toString());
						 return;
		        	}else{
		        		if (button_switch.isSelected()) {
		        			MainApplication.SWITCH_STATE = "OFF";
		        		}else{
		        			MainApplication.SWITCH_STATE = "ON";
		        		}
		        		CachedThreadPool.execute(new Runnable() {
		        			@Override
		        			public void run() {
		        				try {
		        					SocketCommunication.getInstance().sendServerControlOnOff(devItem);
		        				  } catch (Exception e) {
				                    e.printStackTrace();
			                  }
		        			}
		        		});
		        		text_device_url_name_value.setText(this.getResources().getString(R.string.new_home_send_hint));
		        	  }
				}else{
					this.makeLongText(this.getString(R.string.no_net_title));
				}
               break;
		}
	}
	@Override
	public void updateUI(Context context, final String type, Intent intent) {
		super.updateUI(context, type, intent);
		// "update_voltage_and_current" also refreshes the switch and label. "freshen" replays the
		// last needle moves from stored angles without reading the cache.
		if (type != null && type.trim().equals("update_switch")) {
			updateSwitch();
		}else if(type != null && type.trim().equals("update_voltage_and_current")){
			updateSwitch();
			updateVoltageAndCurrent();
		}else if(type != null && type.trim().equals("freshen")){
			startAnimationFreshen(img_electricity_needle, oldDegreeCurrent, degreeCurrent);
			startAnimationFreshen(img_voltage_needle, oldDegreeVoltage, degreeVoltage);
		}
	}
}
