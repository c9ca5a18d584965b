/*
 * Shows the company information page and turns its two service phone text views into call buttons.
 * Tapping one dials whatever number that view currently displays, and the title-bar back button or
 * a first Back key press closes the page.
 */
package com.galdarix.isc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;

public class CompanyInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CompanyInfoActivity";
	
	/**
	 * 客服电话1
	 */
	private TextView servicePhoneView1 = null;
	
	/**
	 * 客服电话2
	 */
	private TextView servicePhoneView2 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.company_layout);
		
		initByFindViewById();
		
	}//onCreate

	/**
	 * Must run after setContentView, because findViewById searches the inflated company layout;
	 * the activity registers itself as the listener, so both phone views end up in onClick.
	 */
	public void initByFindViewById() {
		
		setPageTitle(getString(R.string.string_company_message));
		
		servicePhoneView1 = (TextView) findViewById(R.id.company_msg_textview3);
		servicePhoneView2 = (TextView) findViewById(R.id.company_msg_textview4);
		
		servicePhoneView1.setOnClickListener(this);
		servicePhoneView2.setOnClickListener(this);
	}//initByFindViewById
	
	public void onClick(View v){
		int id = v.getId();
		// BaseActivity handles the click first, then the view id picks this page's action.
		super.onClick(v);
		
		switch (id) {
        
			case R.id.title_bar_btn_back:
				closeActivity();
				break;
				
       	        case R.id.company_msg_textview3 :
					callPhone(servicePhoneView1.getText().toString());
					break;	
					
       	        case R.id.company_msg_textview4 :
					callPhone(servicePhoneView2.getText().toString());
					break;	
					
		}//switch
	}//onClick
	
	public void callPhone(String phone){
		
		// ACTION_CALL places the call directly rather than opening the dialer; the view's text
		// goes into the URI unchanged, so a view showing 4001234567 becomes tel:4001234567.
		Intent phoneIntent = new Intent(Intent.ACTION_CALL, 
                Uri.parse("tel:" + phone)); 
		
       startActivity(phoneIntent); 
		
	}//callPhone
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {

		    // Only the first press acts (repeat count 0), and the event is still passed on to the
		    // superclass.
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
		    	closeActivity();
		    }//if

		    return super.onKeyDown(keyCode, event);	

	}//onKeyDown
	 
	
	
}//class
