/*
 * Lets the user report a problem with the app whose softId comes from the launching intent. The
 * user either picks a preset reason from a radio group or, with radio4, types a free-text reason.
 * The message field holds the picked button's label, or null when free text applies. submit()
 * sends the report on a background thread, and a per-submit handler closes the progress dialog,
 * shows the outcome, and either finishes the screen or re-enables the button.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActivityError extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private int userId;
	private int softId;
	
	private EditText txtError;
	private RadioGroup radioGroup;
	
	private Button btnSubmit;
	private ProgressDialog dialog;
	private ImageButton btnBack;
	
	/**
	 * Set by onCheckedChanged to the checked button's label; stays null when nothing is checked or
	 * radio4 is chosen, and then submit reads txtError instead.
	 */
	private String message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_error);

		userId = getIntent().getIntExtra("userId", 0);
		softId = getIntent().getIntExtra("softId", 0);
		
		
		txtError = (EditText)findViewById(R.id.txtError);
		
		radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnBack = (ImageButton)findViewById(R.id.btn_back);
		
		btnSubmit.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.btn_back:
				//返回操作
				finish();
				break;
				
			case R.id.btn_submit:
				//提交
				submit();
				break;

			default:
				break;
		}
	}

	
	private void submit() {
		// A preset label wins over the text box. For example, if a preset button is checked, its
		// label is sent even when the hidden text box has text; with radio4, message is null, so
		// the typed text is sent.
		final String message = this.message == null || this.message.equals("") ? txtError.getText().toString() : this.message;
		
		if(message == null || "".equals(message)){
			Toast.makeText(this, "请选择或填写错误类型", Toast.LENGTH_SHORT).show();
		}else {
			// Disabled to block duplicate submissions; only the failure path turns it back on,
			// since success closes the screen.
			btnSubmit.setEnabled(false);
			
			// Created on the main thread inside submit, so its callbacks can update the views. It
			// dismisses the dialog that showDialog creates just below.
			final Handler handler = new Handler(){
				
				@Override
				public void handleMessage(Message msg) {
					dialog.dismiss();
					if(msg.what == 0){
						Toast.makeText(ActivityError.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						btnSubmit.setEnabled(true);
					}else if(msg.what == 1){
						Toast.makeText(ActivityError.this, "报错成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				};
			};
			
			showDialog(null, "提交中...", null, null, false, null, null);
			new Thread(){
				@Override
				public void run() {
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("type", MarketConstants.TYPE_ERROR_ADD));
						// A userId of 0, the default when the intent has none, leaves the field
						// out of the request.
						if(userId != 0){
							params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
						}
						params.add(new BasicNameValuePair("softId", String.valueOf(softId)));
						params.add(new BasicNameValuePair("message", message));
						
						String jsonString = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
						JSONObject json = new JSONObject(jsonString);

						// A result of 0 means the server refused the report, and its msg is shown;
						// any other value is success. Exceptions map to code 0 with a generic
						// text.
						int result = json.getInt("result");
						if (result == 0) {
							handler.sendMessage(handler	.obtainMessage(0, json.getString("msg")));
						} else {
							handler.sendMessage(handler.obtainMessage(1));
						}
						
					}catch (Exception e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(0, "提交出错,请稍后再试"));
					}
				};
			}.start();
			
		}
	}

	/**
	 * 进度条
	 */
	public void showDialog(String title, String content, String okText, String cancleText,
			boolean flag, DialogInterface.OnCancelListener onCancle, View.OnClickListener onOk) {
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setCancelable(flag);
		dialog.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The label of the newly checked button becomes the report text unless the radio4 branch
		// below clears it.
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		
		message = radioButton.getText().toString();
		
		if(checkedId == R.id.radio4){
			//其他类型
			txtError.setVisibility(View.VISIBLE);
			// Cleared so submit falls back to the text box that has just become visible.
			message = null;
		}else {
			txtError.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
