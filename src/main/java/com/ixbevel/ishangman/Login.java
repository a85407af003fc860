/*
 * Signs a user in against the server and records the result locally and in the activity result. A
 * click on the login image, or Enter in the password box, runs doLogin, guarded by loginFlag.
 * doLogin sends the encoded name and password through ismAsyncTask, and its initEnd parses the
 * JSON answer. On success it stores the uid in Util.uid and MyApplication, saves or updates the
 * user row, then starts loadUserData to copy the server bookshelf into the local table. The back
 * key reports RESULT_OK or RESULT_CANCELED depending on whether Util.uid is still 0.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUser;
import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends rootActivity implements View.OnClickListener {
	AutoCompleteTextView et_uname;
	EditText et_pwd;
	ImageView img_login;
	ImageView img_reg;
	LinearLayout nameLine;
	LinearLayout passwordLine;
	LinearLayout submitLine;
	LinearLayout outLL;
	CheckBox checkBox;

	Intent comeintent;
	Intent intent;
	String json;

	/**
	 * Feeds name suggestions to the user-name box; onStop closes it.
	 */
	MyCursorAdapter mca;

	MyApplication myApp;

	private shangManUserDataDaoImpl userData;

	/**
	 * Set to true when an attempt starts. Every failure path sets it back to false so the user can
	 * retry; success leaves it set while the screen closes.
	 */
	boolean loginFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		userData = new shangManUserDataDaoImpl(this);
		myApp = (MyApplication) getApplication();
		initialView();
		/**
		 * 软键盘弹出
		 */
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) et_uname
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
		comeintent = this.getIntent();
	}

	public void initialView() {

		et_uname = (AutoCompleteTextView) this.findViewById(R.id.et_uname);
		// Created with a null cursor over the table and column named here.
		mca = new MyCursorAdapter(this, null, "shangmanuser",
				"smu_name");
		et_uname.setAdapter(mca);
		et_pwd = (EditText) this.findViewById(R.id.et_pwd);
		img_reg = (ImageView) this.findViewById(R.id.img_reg);
		img_login = (ImageView) this.findViewById(R.id.img_login);
		img_login.setOnClickListener(this);
		img_reg.setOnClickListener(this);
		nameLine = (LinearLayout) this.findViewById(R.id.nameLine);
		passwordLine = (LinearLayout) this.findViewById(R.id.passwordLine);
		submitLine = (LinearLayout) this.findViewById(R.id.submitLine);
		submitLine.setOnClickListener(this);
		outLL = (LinearLayout) findViewById(R.id.outLL);
		checkBox = (CheckBox) findViewById(R.id.login_checkbox);
		// 适配
		if (screenWidth != Util.baseWidth) {
		}
		et_pwd.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter goes through the same guard as the login button, so a key press and a
				// click cannot both start a request while one is pending.
				if (keyCode == KeyEvent.KEYCODE_ENTER && !loginFlag) {
					loginFlag = true;
					doLogin();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_login:
			if (!loginFlag) {
				loginFlag = true;
				doLogin();
			}
			break;
		case R.id.img_reg:
			Uri uri = Uri
					.parse("http://home.comicsite.example/do.php?ac=221ea85f379257a5eebfe50bf9cdf79c");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.submitLine:
			// Tapping anywhere on the row toggles the remember-login box, not only the box itself.
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
			}else{
				checkBox.setChecked(true);
			}
			break;
		}
	}

	/**
	 * 执行登陆
	 */
	private void doLogin() {
		intent = new Intent();
		String name = et_uname.getText().toString();
		String password = et_pwd.getText().toString();
		// Both fields need at least one character. Otherwise a failure toast is shown and the
		// guard is cleared without sending any request.
		if (name != null && name.length() >= 1 && password != null
				&& password.length() >= 1) {
			// Typed texts are encoded as query values.
			final String url = "http://api.comicsite.example/member/comment_controller/user_login_check/?username="
					+ Uri.encode(name) + "&password=" + Uri.encode(password);
			ismAsyncTask task = new ismAsyncTask(this);
			task.execute(new Util.activityLoad() {
				public void onCancel() {
				}

				@Override
				public void initLoad() {
					try {
						// No kept copy: it would be named by this URL, password and all.
						json = JSONProvider.getJSONData(url, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void initEnd() {
					try {
						// json is the only value handed from initLoad to this step. When the fetch
						// failed it is null or not JSON, so parsing throws. The catch below then
						// reports the error, returns result 2 with loginResult "failed" and closes
						// the screen.
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.getString("result").equals("true")) {
							Util.uid = jsonObject.getInt("uid");
							myApp.setUid(jsonObject.getString("uid"));
							// The checkbox decides the stored login state: 1 when checked, 0
							// otherwise.
							int loginstate = 0;
							if (checkBox.isChecked()) {
								loginstate = 1;
							}
							shangManUserDaoImpl smuDao = new shangManUserDaoImpl(
									Login.this);
							// searchUser's answer picks between two writes. One adds a full row
							// (uid, name, password, state, first-read flag); the other updates
							// only the login state for Util.uid.
							if (smuDao.searchUser(et_uname.getText().toString())) {
								shangManUser smu = new shangManUser();
								smu.setUid(Util.uid);
								smu.setUsername(et_uname.getText().toString());
								smu.setPassword(et_pwd.getText().toString());
								smu.setLoginstate(loginstate);
								smu.setIsfristread(true);
								smuDao.addUser(smu);

							} else {
								shangManUser smu = new shangManUser();
								smu.setUid(Util.uid);
								smu.setLoginstate(loginstate);
								smuDao.updateLoginState(smu);
							}

							// The bookshelf load is started before finish as a task of its own,
							// and it writes only to the local table.
							loadUserData();
							intent = new Intent();
							intent.putExtra("loginResult", "success");
							setResult(Login.RESULT_OK, intent);
							finish();
							Toast.makeText(Login.this, "登录成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(Login.this, "登录失败，请重试",
									Toast.LENGTH_SHORT).show();
							loginFlag = false;
						}
					} catch (Exception e) {
						Toast.makeText(Login.this, "登录异常，请稍后再试",
								Toast.LENGTH_SHORT).show();
						loginFlag = false;
						intent = new Intent();
						intent.putExtra("loginResult", "failed");

						// 2 is a result code distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
						// It lets the caller tell this error apart from a success or a back-key
						// exit.
						setResult(2, intent);
						finish();
						e.printStackTrace();
					}
				}

			});
		} else {
			Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
			loginFlag = false;
		}
	}

	/**
	 * 取出该用户的“我的书架”
	 */
	private void loadUserData() {

		ismAsyncTask task = new ismAsyncTask(this);
		task.execute(new Util.activityLoad() {

			public void onCancel() {
			}

			@Override
			public void initLoad() {
				// The query asks for a page size of 30 for Util.uid.
				String url = "http://api.comicsite.example/member/member_controller/get_member_bookshelf/?uid="+Util.uid+"&prepage=1&pagesize=30";
				try {
					String json = JSONProvider.getJSONData(url);
					JSONObject jsonObject = new JSONObject(json);
					// Only entries not already stored locally are added, so repeating the load
					// does not duplicate rows. A missing "data" array or a bad field stops the
					// loop through the catch, and rows added before that point stay.
					if(jsonObject.getString("result").equals("true")){
						JSONArray jarray = jsonObject.optJSONArray("data");
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject obj = jarray.optJSONObject(i);
							shangManUserData mud = new shangManUserData();
							mud.setUid(obj.getInt("uid"));
							mud.setMid(obj.getString("mid"));
							mud.setBname(obj.getString("Title"));
							if(!userData.isExists(mud)){
								userData.AddUserData(mud);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void initEnd() {
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下的如果是BACK，返回登录结果并关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The caller may pass "comIntent". It is handed back as "classname" only when the user
			// leaves without a sign-in, that is, while Util.uid is still 0.
			String className = this.getIntent().getStringExtra("comIntent");
			if (Util.uid == 0) {
				Intent intent = new Intent();
				intent.putExtra("classname", className);
				this.setResult(RESULT_CANCELED, intent);
			} else {
				Intent intent = new Intent();
				this.setResult(RESULT_OK, intent);
			}
			finish();
		}
		return false;
	}

	@Override
	protected void onStop() {
		// The suggestion adapter is closed before the stop reaches the superclass.
		mca.close();
		super.onStop();
	}

}
