/*
 * Adds or edits a family member's name and phone number, stored in the "ctrluser" SQLite table and
 * looked up through CacheUtil. The intent extra ctrlUser_id picks the member; -1, or an id with no
 * cached member, puts the screen in add mode with the delete button hidden. save checks the
 * fields, then either updates the member's row by ID or calls saveHomeMember for a new one. Both
 * save and delete mark the data as not uploaded and set MEMBER_UPDATE, and delete first asks for
 * confirmation in a dialog.
 */
package com.galdarix.isc.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.ics.R;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;

import java.util.List;

/**
 * 添加，编辑家庭成员
 */
public class EditMemberActivity extends BaseActivity {
    
    private static final String TAG = "EditMemberActivity";
    
    /**当前家庭成员ID*/
    private  int ctrlUser_id = 0;
    /**当前家庭成员信息*/
    private  CtrlUser ctrlUser = null;
    
    private EditText contact_edit_member_name = null;
    private EditText contact_edit_member_phone = null;
    private Button but_title_delete_edit_member = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_member_edit);
        initByFindViewById();
    }
    public void initByFindViewById(){
    	// The right title button is shown with the save label; onClick handles
    	// title_bar_btn_delete by saving.
    	enableRightButton(View.VISIBLE);
        this.setPageRightButton(this.getString(R.string.title_button_save_family));//设置保存
    	contact_edit_member_name = (EditText) findViewById(R.id.contact_edit_member_name);
    	contact_edit_member_phone = (EditText) findViewById(R.id.contact_edit_member_phone);
    	but_title_delete_edit_member = (Button) findViewById(R.id.but_title_delete_edit_member);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The member is loaded in onResume, so on each return to the front the fields are filled
        // again from the cached values.
        getCtrlUser();
    }
    /**获取当前家庭成员数据*/
    public void getCtrlUser() {
        // A missing extra gives 0, which is not -1, so it is looked up like any other id; with -1
        // ctrlUser keeps its earlier value, null at first.
        ctrlUser_id = this.getIntent().getIntExtra("ctrlUser_id",0);//-1则添加
        if(ctrlUser_id != -1){
        	 ctrlUser = CacheUtil.getInstance().getCtrlUser(ctrlUser_id);
        }
        if (ctrlUser != null) {
            setPageTitle(this.getString(R.string.title_edit_member));
            if (ctrlUser.getUserName() != null) {
            	contact_edit_member_name.setText(ctrlUser.getUserName());
            	// Puts the cursor after the existing text.
            	contact_edit_member_name.setSelection(ctrlUser.getUserName().length());
			}
            if(ctrlUser.getTel() != null){
            	contact_edit_member_phone.setText(ctrlUser.getTel());
            	contact_edit_member_phone.setSelection(ctrlUser.getTel().length());
            }
        } else {
        	setPageTitle(this.getString(R.string.title_add_member));
        	but_title_delete_edit_member.setVisibility(View.GONE);//隐藏删除按钮
        	
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.title_bar_btn_back:
        	closeActivity();
        	break;
        case R.id.title_bar_btn_delete:
        	save();
        	break;
        case R.id.but_title_delete_edit_member:
        	showMemberDeleteDialog();
        	break;
        }
        // The base class handles the click after the local cases.
        super.onClick(v);
    }
    public void save(){
	   // Checks run in order: empty name, empty phone, then isMobileNo. The first failure shows
	   // its message, focuses that field and saves nothing.
	   if(contact_edit_member_name.getText() == null||contact_edit_member_name.getText().toString().trim().equals("")){
		   makeShortText(this.getString(R.string.home_name_error));
		   contact_edit_member_name.setFocusable(true);
		   contact_edit_member_name.requestFocus();
	   }else if(contact_edit_member_phone.getText() == null||contact_edit_member_phone.getText().toString().trim().equals("")){
		   makeShortText(this.getString(R.string.phone_is_null));
		   contact_edit_member_phone.setFocusable(true);
		   contact_edit_member_phone.requestFocus();
	   }else if(!mainApplication.isMobileNo(contact_edit_member_phone.getText().toString().trim())){
		   makeShortText(this.getString(R.string.home_phone_error));
		   contact_edit_member_phone.setFocusable(true);
		   contact_edit_member_phone.requestFocus();
    	}else{
    		if(ctrlUser != null){
    			// Before the update, the member is read again from the cache by the same id.
    			ctrlUser = CacheUtil.getInstance().getCtrlUser(ctrlUser_id);
    			ContentValues cv = new ContentValues();
    			cv.put("username", contact_edit_member_name.getText().toString());
    			cv.put("tel", contact_edit_member_phone.getText().toString().trim());
    			String  where =  " ID = ?";
    			String  whereValue [] = { String.valueOf(ctrlUser.getId())};
    			int  updatedRows = SQLiteOperator.getInstance(EditMemberActivity.this).update("ctrluser", cv, where, whereValue);
    			// Only exactly one updated row counts as success; any other count shows the
    			// home_phone_same message and returns before the upload flag and MEMBER_UPDATE are
    			// set.
    			if (updatedRows == 1) {
    				ctrlUser.setUserName(contact_edit_member_name.getText().toString());
    				ctrlUser.setTel(contact_edit_member_phone.getText().toString().trim());
	    			makeShortText(new StringBuilder(contact_edit_member_name.getText().toString()).append(this.getString(R.string.string_family_save_message)).toString());
	    			this.closeActivity();
                      }else{
	    			makeShortText(this.getString(R.string.home_phone_same));
	    			return;
                }
    		}else{
    			// In add mode, the flags below are set right after saveHomeMember returns.
    			this.saveHomeMember(contact_edit_member_name.getText().toString(), contact_edit_member_phone.getText().toString().trim());
    		   }
    		mainApplication.saveIsUpload(false);//家庭成员已更新
        	MainApplication.MEMBER_UPDATE = true; //刷新用户控制显示
    	}
	   
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
    public void showMemberDeleteDialog(){
    	new CommAlertDialogUtils(this,this.getResources().getString(R.string.string_delete_title),this.getResources().getString(R.string.string_alert_home_member_delete_title),
    			new CommAlertDialogUtils.OnButtonOkClickListener() {
 					@Override
 					public void onButtonOkClick(int whichButton) {
 						 // Fetches the member list before deleting; the member is removed from it
 						 // only after the row is deleted.
 						 List<CtrlUser > homeMemberList = mainApplication.getCtrlUserInfo(false);
				        	ctrlUser = CacheUtil.getInstance().getCtrlUser(ctrlUser_id);
			    			String  where =  " ID = ?";
			    			String  whereValue [] = { String.valueOf(ctrlUser.getId())};
				        	int deletedRows = SQLiteOperator.getInstance(EditMemberActivity.this).delete("ctrluser", where,whereValue);
				        	// Success needs exactly one deleted row; otherwise an error message
				        	// shows and the screen stays open.
				        	if(deletedRows== 1){
				        		homeMemberList.remove(ctrlUser);
				        		makeShortText((new StringBuilder().append(ctrlUser.getUserName()).append(EditMemberActivity.this.getString(R.string.string_family_delete_message))).toString());
				        		mainApplication.saveIsUpload(false);//家庭成员已更新
				    			MainApplication.MEMBER_UPDATE = true; //刷新用户控制显示
				    			EditMemberActivity.this.closeActivity();
				        	}else{
				        		EditMemberActivity.this.makeShortText(EditMemberActivity.this.getString(R.string.string_family_delete_error_message));
				        	}
 					}
 				 
     		}){};
    }
}
