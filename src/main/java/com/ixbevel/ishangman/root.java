/*
 * Runs the launch screen. It first asks for external storage read and write permission through
 * rootPermissionsDispatcher. On grant or plain denial (but not never-ask-again), initStartPage
 * stores screen size and the vibration preference in Util, opens the database, loads the login
 * state and checks the network. On a connection that is not GPRS or EDGE, or once the user accepts
 * a warning on one, putInfo runs and a delayed message to handler_indexImage opens Boutique with
 * firstLoad set and finishes this screen. With no network, the only dialog button finishes this
 * activity.
 */
package com.ixbevel.ishangman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBHelper;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 初始化软件欢迎页面
 */
@RuntimePermissions
public class root extends Activity
{
	/**
	 * Receives the single delayed message posted from initStartPage; the message content is
	 * ignored, and any message leads to Boutique.
	 */
	public Handler handler_indexImage = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Intent intent = new Intent(root.this,Boutique.class);
			intent.putExtra("firstLoad", true);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		// Runs getWriteStorage at once when both permissions are already held; otherwise it starts
		// the rationale or system request flow, whose outcome arrives through the annotated
		// callbacks below.
		rootPermissionsDispatcher.getWriteStorageWithCheck(root.this);
	}

	@NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void getWriteStorage() {
		initStartPage();
	}

	@OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void showRationaleForGetWriteStorage(PermissionRequest request) {
		Toast.makeText(root.this,"需要同意申请存储等权限",Toast.LENGTH_SHORT).show();
		showRationaleDialog("需要同意申请存储等权限", request);
	}

	@OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void onGetWriteStorageDenied() {
		// Startup continues even without storage access; only the never-ask-again path leaves this
		// screen without calling initStartPage.
		initStartPage();
		Toast.makeText(root.this,"拒绝存储权限将导致部分功能无法正常使用",Toast.LENGTH_SHORT).show();
	}

	@OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void onGetWriteStorageNeverAskAgain() {
		Toast.makeText(root.this,"您已经禁止了存储权限，请重新授权",Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so the dispatcher can map request code 0 to the granted, denied or
		// never-ask-again callback.
		rootPermissionsDispatcher.onRequestPermissionsResult(root.this, requestCode, grantResults);
	}

	private void initStartPage()
	{
		// Must run before putInfo, because it sets newCacheDir, which putInfo reads to decide
		// whether to send the report.
		pudtInfo();//创建缓存目录
		WindowManager wm = getWindowManager(); 
		Display display = wm.getDefaultDisplay();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Util.screenWidth = display.getWidth();
		Util.screenHeight = display.getHeight();
		SharedPreferences prefs = this.getSharedPreferences("shangman", Activity.MODE_PRIVATE);
		if(prefs != null){
			Util.zhendong = prefs.getBoolean("isZhenDong", true);
		}
		Util.screenWidth = (int) Util.screenWidth;
		Util.screenHeight = (int) Util.screenHeight;
		ImageView img=(ImageView)findViewById(R.id.root_img);
		// Only 960- and 480-pixel-high screens get a matching start image; any other height leaves
		// the view's background unchanged.
		if (Util.screenHeight==960) {
			img.setBackgroundResource(R.drawable.start540x960);
				}else if(Util.screenHeight==480){
					img.setBackgroundResource(R.drawable.start320x480);
				}
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.close();
		shangManUserDaoImpl shangManUserDao = new shangManUserDaoImpl(this);
		// Util.uid holds the logged-in user id; rootActivity treats 0 as logged out when choosing
		// which bottom menu to show.
		Util.uid = shangManUserDao.getLoginState();
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
		NetworkInfo info= cwjManager.getActiveNetworkInfo(); 
		// goodNet only checks that an active network exists and is available; the connection type
		// is tested in the next branch.
		if(!goodNet()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("无法连接到网络");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					root.this.finish();
				}
			});
			dialog.create().show();
		}else if(!info.getSubtypeName().equals("GPRS") && !info.getSubtypeName().equals("EDGE")){
			putInfo();
			handler_indexImage.sendMessageDelayed(handler_indexImage.obtainMessage(0),2000);
		}else{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("由于阅读漫画消耗的流量会比较大，我们强烈建议您在wifi网络下使用尚漫客户端");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					putInfo();
					handler_indexImage.sendMessageDelayed(handler_indexImage.obtainMessage(0),4000);
				}
			}).setNegativeButton("退出",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					root.this.finish();
					
				}
			});
			dialog.create().show();
		}
	}
	/**
	 * Sends a one-off device report only when pudtInfo had to create the cache directory. Any
	 * failure is swallowed so startup is never blocked.
	 */
	public void putInfo(){
		File dir = new File(FileUtil.getCachePath(this) + "/ShangMan");
		if(newCacheDir){
			dir.mkdirs();
			try {
				JSONProvider.getJSONData("http://api.comics.example/member/member_controller/set_mobile_record/"+"?imei=1021&os="+Build.VERSION.RELEASE+"&sdk="+Build.VERSION.SDK+"&mnum=232323&model="+Build.MODEL);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Returns true when an active network is reported and available; unlike rootActivity.goodNet,
	 * it does not reject GPRS.
	 */
	public boolean goodNet(){
		Boolean value = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
		NetworkInfo info= cwjManager.getActiveNetworkInfo(); 
		if (info != null && info.isAvailable()) {
			Log.v("network status",info.getSubtypeName());
			value = true;
		}
		return value;
	}

	/**
	 * Stays false unless pudtInfo created the directory during this instance of the activity.
	 */
	private boolean newCacheDir;

	/**
	 * exists() is checked before mkdirs, so newCacheDir records whether the folder was missing,
	 * not whether mkdirs succeeded.
	 */
	public void pudtInfo(){
		File dir = new File(FileUtil.getCachePath(this) + "/ShangMan");
		if(!dir.exists()){
			dir.mkdirs();			
			newCacheDir = true;
		}
	}

	/**
	 * Not cancelable, so the user must choose allow, which repeats the system request through
	 * proceed, or refuse, which reaches onGetWriteStorageDenied through cancel.
	 */
	public void showRationaleDialog(String message, final PermissionRequest request) {
		new AlertDialog.Builder(this)
				.setPositiveButton("允许", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						request.proceed();
					}
				})
				.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						request.cancel();
					}
				})
				.setCancelable(false)
				.setMessage(message)
				.show();
	}

}
