/*
 * Login form. The user name and password are trimmed and checked for emptiness, then a background
 * thread sends the name and the value returned by MarketUtils.getMD5String for the password to the
 * server. On success the returned user is saved through Config and the screen closes; on failure
 * the server's or a generic message is shown. The register button opens ActivityRegisterSelecte
 * instead.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelnetro.market.bean.User;
import com.pelnetro.market.util.Config;
import com.pelnetro.market.util.MarketUtils;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//登录界面
public class ActivityLogin extends Activity implements View.OnClickListener{
	
	private EditText txtLoginName;
	private EditText txtPassword;
	private Button btnLogin;
	private Button btnRegister;
	
	private ProgressDialog dialog;
	private ImageButton btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		
		txtLoginName = (EditText)findViewById(R.id.txtLoginName);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		
		btnLogin = (Button)findViewById(R.id.btn_login);
		btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnRegister = (Button)findViewById(R.id.btn_register);
		
		btnLogin.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_login:
			login();
			break;
			
		case R.id.btn_register:
			Intent registerIntent = new Intent(ActivityLogin.this, ActivityRegisterSelecte.class);
			startActivity(registerIntent);
			break;

		default:
			break;
		}
	}
	
	private void login() {
		final String loginName = txtLoginName.getText().toString().trim();
		final String password = txtPassword.getText().toString().trim();

		// The name is checked before the password, so with both empty only the name prompt
		// appears. Whitespace-only input counts as empty because both values were trimmed.
		if ("".equals(loginName)) {
			Toast.makeText(this, "请输入电子邮箱或帐号", Toast.LENGTH_SHORT).show();
		} else if ("".equals(password)) {
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
		} else {
			// Created on the main thread for each login attempt; both outcomes first dismiss the
			// progress dialog that showDialog sets up below.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dialog.dismiss();
					if (msg.what == 0) {
						Toast.makeText(ActivityLogin.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					} else if (msg.what == 1) {
						User user = (User) msg.obj;
						// The user object is saved through Config only here on the main thread,
						// after the background thread has built it.
						new Config(ActivityLogin.this).putUser(user);
						
						Toast.makeText(ActivityLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				};
			};

			showDialog(null, "登录中...", null, null, false, null, null);

			new Thread() {
				@Override
				public void run() {
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("type", MarketConstants.TYPE_LOGIN));
						params.add(new BasicNameValuePair("loginName", loginName));
						// The typed password itself is never put in the request; only the
						// getMD5String result is sent.
						String p = MarketUtils.getMD5String(password);
						params.add(new BasicNameValuePair("password", p));

						String jsonString = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
						JSONObject json = new JSONObject(jsonString);
						
						int result = json.getInt("result");
						if (result == 0) {
							handler.sendMessage(handler	.obtainMessage(0, json.getString("msg")));
						} else {
							// On success the data object must hold id, email and niceName. A
							// missing key throws and falls into the generic failure path. isLogin
							// is set locally rather than read from the reply.
							JSONObject obj = json.getJSONObject("data");
							User user = new User();
							user._id = obj.getInt("id");
							user.email = obj.getString("email");
							user.isLogin = true;
							user.niceName = obj.getString("niceName");
							
							handler.sendMessage(handler.obtainMessage(1, user));
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Network errors, unreadable JSON and missing fields all end up here and
						// show the same generic login-failure toast.
						handler.sendMessage(handler.obtainMessage(0, "登录出错,请稍后再试"));
					}
				}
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
}
