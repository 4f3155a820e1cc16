/*
 * Runs the same registration form and server request as ActivityRegister, with no back button, and
 * is shown as a tab inside ActivityRegisterSelecte. onClick sends OK presses to registe, which
 * checks the fields in a fixed order and stops at the first failure with a toast. When every check
 * passes, registe shows a progress dialog through showDialog and starts a worker thread that posts
 * the server's answer to the handler field. The handler closes the dialog, then either shows the
 * error text or finishes the activity. Here the agreement checkbox sets isAgree directly from its
 * checked state, with no dialog in between.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnetro.market.util.AppUtils;
import com.pelnetro.market.util.MarketUtils;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActivityRegisterEmail extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private Button btnOk;
	private EditText txtLoginName;
	private EditText txtNiceName;
	private EditText txtPassword1;
	private EditText txtPassword2;
	private EditText txtEmail;
	private CheckBox chAgree;
	/**
	 * Created by showDialog and dismissed in handler.handleMessage. registe always calls
	 * showDialog before starting the request thread, so the handler finds it set.
	 */
	private ProgressDialog dialog;
	/**
	 * Follows the checkbox state through onCheckedChanged. registe sends nothing while it is
	 * false.
	 */
	private boolean isAgree;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register_email);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		txtLoginName = (EditText) findViewById(R.id.txtLoginName);
		txtNiceName = (EditText) findViewById(R.id.txtNiceName);
		txtPassword1 = (EditText) findViewById(R.id.txtPassword1);
		txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		chAgree = (CheckBox) findViewById(R.id.chAgree);
		chAgree.setOnCheckedChangeListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			registe();
			break;
		default:
			break;
		}
	}

	/**
	 * Every field is read trimmed, so leading or trailing spaces are neither sent nor counted
	 * toward the 50-character limits. The values are final because the anonymous Thread captures
	 * them.
	 */
	public void registe() {
		final String loginName = txtLoginName.getText()
				.toString().trim();
		final String niceName = txtNiceName.getText().toString().trim();
		final String password1 = txtPassword1.getText().toString().trim();
		final String password2 = txtPassword2.getText().toString().trim();
		final String email = txtEmail.getText().toString().trim();
		// Only the first failing check in this else-if chain shows a toast. Empty checks run
		// first, then password characters, the password match, and the login, nickname and email
		// formats, with the 50-character limits last. For example, a 51-character login made only
		// of letters passes checkLoginName and then stops at its length check, so the nickname and
		// email are never examined.
		if ("".equals(loginName)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u94f0\u7877\u62f7\u951f\ufffd", Toast.LENGTH_SHORT).show();
		} else if ("".equals(niceName)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u89d2\u7b79\u62f7", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password1)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.checkPassword(password1)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\u8be7\u62f7\u951f\u6770\u5e2e\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password2)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u786e\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!password1.equals(password2)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8beb\u4e0d\u4e00\u951f\u65a4\u62f7", Toast.LENGTH_SHORT).show();
		} else if ("".equals(email)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.checkLoginName(loginName)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u5f55\u951f\u65a4\u62f7\u53ea\u951f\u65a4\u62f7\u4e3a\u951f\u65a4\u62f7\u951f\u8857\u7334\u62f7\u951f\u65a4\u62f7\u6bcd", Toast.LENGTH_SHORT).show();
		} else if (loginName.length() > 50) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u5f55\u951f\u65a4\u62f7\u951f\u7b4b\u957f\u4e3a50\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.checkNiceName(niceName)) {
			Toast.makeText(this, "\u951f\u89d2\u79f0\u8be7\u62f7\u951f\u6770\u5e2e\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (niceName.length() > 50) {
			Toast.makeText(this, "\u951f\u89d2\u7b79\u62f7\u951f\u7b4b\u957f\u4e3a50\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!AppUtils.checkEmail(email)) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u786e\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (password1.length() > 50) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7b4b\u957f\u4e3a50\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (email.length() > 50) {
			Toast.makeText(this, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7b4b\u957f\u4e3a50\u951f\u65a4\u62f7\u951f\u8857\u51e4\u62f7", Toast.LENGTH_SHORT).show();
		} else if (!isAgree) {
			Toast.makeText(this, "\u540c\u951f\u65a4\u62f7\u534f\u951f\u65a4\u62f7\u4e4b\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u9636\ue76e\u62f7\u951f\ufffd", Toast.LENGTH_SHORT).show();
		} else {
			// Passing false for cancelable keeps the progress dialog on screen until the handler
			// dismisses it.
			showDialog(null, "\u6ce8\u951f\u65a4\u62f7\u951f\u65a4\u62f7...", null, null, false,
					null, null);
			new Thread() {
				public void run() {
					try {
						List<NameValuePair> list = new ArrayList<NameValuePair>();
						list.add(new BasicNameValuePair("type", MarketConstants.TYPE_REGISTER));
						list.add(new BasicNameValuePair("loginName",
								loginName));
						// The form carries only the value returned by MarketUtils.getMD5String,
						// never the typed password.
						String password = MarketUtils
								.getMD5String(password1);
						list.add(new BasicNameValuePair("password",
								password));
						list.add(new BasicNameValuePair("niceName",
								niceName));
						list.add(new BasicNameValuePair("email", email));
						String jsonString = ServerAdapter.invokeServer(
								list, MarketConstants.SERVER_URL + "market");
						JSONObject json = new JSONObject(jsonString);
						// A result of 0 means the server refused the request, and its msg text is
						// sent with what 0. Any other number is treated as success and sent as
						// what 1. A reply that is not JSON, or one lacking these keys, throws and
						// goes to the catch.
						int result = json.getInt("result");
						if (result == 0) {
							handler.sendMessage(handler.obtainMessage(0,
									json.getString("msg")));
						} else {
							handler.sendMessage(handler.obtainMessage(1));
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Errors of any kind still post a what-0 message, so the progress dialog
						// is closed and the user sees a generic failure text.
						handler.sendMessage(handler.obtainMessage(0,
								"注册出错,请稍后再试"));
					}
				};
			}.start();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isAgree simply mirrors the checkbox, so unchecking after checking blocks the next submit
		// again.
		if (!isChecked) {
			isAgree = false;
		} else {
			isAgree = true;
		}
	}

	private void agree() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dl_agree, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u534f\u951f\u65a4\u62f7");
		builder.setView(view);
		builder.setPositiveButton("\u786e\u951f\u65a4\u62f7",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityRegisterEmail.this.isAgree = true;
						ActivityRegisterEmail.this.btnOk.setEnabled(true);
					}

				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Built when the activity instance is created on the main thread, so handleMessage runs on the
	 * main thread although the worker thread posts to it. what 0 shows obj as text, what 1 shows a
	 * success toast and finishes; other values only dismiss the dialog.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(ActivityRegisterEmail.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				Toast.makeText(ActivityRegisterEmail.this, "\u6ce8\u951f\u65a4\u62f7\u6652\u951f\ufffd",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	};

	public void showDialog(String title, String content, String okText,
			String cancleText, boolean cancelable, DialogInterface.OnCancelListener btnCancle,
			View.OnClickListener btnOk) {
		// A new ProgressDialog replaces the field on every call. Only the title, content and
		// cancelable arguments are applied.
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
