/*
 * Serves as a common base activity: on creation it warns when external storage is missing and
 * computes screen-to-base ratios from Util.baseWidth and Util.baseHeight. Subclasses share a
 * progress dialog that can be tied to a cancellable load task and is dismissed in onStop, a
 * network check that rejects GPRS, and helpers that stretch a background bitmap to the screen. The
 * Menu key toggles a bottom popup, and Back closes that popup or asks whether to quit; quitting
 * pauses queued downloads when the download service is running, then kills the process.
 */
package com.ixbevel.ishangman;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/**
 * 自定义Activity
 */
public class rootActivity extends AppCompatActivity {
	public float screenWidth;
	public float screenHeight;
	/**
	 * Ratio = screenWidth / Util.baseWidth and RatioV = screenHeight / Util.baseHeight, so a
	 * screen twice the base width gives Ratio 2.0.
	 */
	public float Ratio;
	public float RatioV;
	public int rootLock = 0;
	ProgressDialog pdialog;
	public LinearLayout processLayout;
	public static int KEY_PROGRESS_LAYOUT_ID = 101;
	boolean result = false;
	boolean flag = true;
	PopupWindow pop = null;
	final  int COMMON_DIALOG = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(getApplicationContext(), "未安装SD卡，阅读将出现异常！", Toast.LENGTH_SHORT).show();
		}
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Ratio = screenWidth / Util.baseWidth ;
		RatioV = screenHeight / Util.baseHeight ;
	}

	public void initProcessDilog(boolean isShow,boolean isCancelable){
		// Each call replaces pdialog with a new dialog, so dismissDialog and
		// setDialogCancellListener only reach the most recent one.
		pdialog = new ProgressDialog(this,android.R.style.Theme_Panel);
		pdialog.setCancelable(isCancelable);
		pdialog.setMessage(isCancelable ? "加载中,点击BACK键可取消" : "加载中...");
		// With isShow false the dialog is built and configured but not shown; showing is also
		// skipped while the activity is finishing.
		if(!this.isFinishing() && !pdialog.isShowing() && isShow)
			pdialog.show();
	}

	public void dismissDialog() {
		// Does nothing before initProcessDilog has run or once the activity is destroyed.
		if(pdialog != null && pdialog.isShowing() && !this.isDestroyed())
			pdialog.dismiss();
	}

	/**
	 * Must be called after initProcessDilog, because it attaches to the current pdialog and does
	 * nothing while that is null; cancelling with Back then calls the task's onCancel before
	 * dismissing.
	 */
	public void setDialogCancellListener(final Util.activityLoad task){
		if(pdialog != null){
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.onCancel();
					dismissDialog();
				}
			});
		}
	}

	@Override
	protected void onStop() {
		dismissDialog();
		super.onStop();
	}

	public boolean goodNet(){
		boolean value = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info= cwjManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			value = true;
			// Any available network counts except subtype GPRS; EDGE is accepted here.
			if(info.getSubtypeName().equals("GPRS")){
				value = false;
			}
		}
		return value;
	}

	/**
	 * 设置Activity背景
	 */
	public void setBackGroundPic(AbsoluteLayout res){
		int width = 0;
		int height = 0;
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 at sample size 1 keeps full resolution at two bytes per pixel, half the memory
		// of ARGB_8888.
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.index_bg, opts);
		// Only screens wider than the base width get scaling, and it is not uniform: a 480x800
		// image on a 720x1280 screen gets factors 1.5 and 1.6. Otherwise the decoded bitmap is
		// tiled as it is.
		if(screenWidth > Util.baseWidth ){
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			float scaleWidth = screenWidth / width;
			float scaleHeight = screenHeight / height ;
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		BitmapDrawable d = new BitmapDrawable(bitmap);
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		d.setDither(true);
		res.setBackgroundDrawable(d);

	}

	/**
	 * 设置Activity背景
	 */
	public void setBackGroundPicL(LinearLayout res,Bitmap bitmap){
		// Same stretch-then-tile steps as setBackGroundPic, applied to a bitmap supplied by the
		// caller.
		int width = 0;
		int height = 0;
		if(screenWidth > Util.baseWidth ){
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			float scaleWidth = screenWidth / width;
			float scaleHeight = screenHeight / height ;
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		BitmapDrawable d = new BitmapDrawable(bitmap);
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		d.setDither(true);
		res.setBackgroundDrawable(d);
	}

	/**
	 * 设置Activity背景
	 */
	public void setBackGroundPicS(ScrollView res,Bitmap bitmap){
		int width = 0;
		int height = 0;
		if(screenWidth > Util.baseWidth ){
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			float scaleWidth = screenWidth / width;
			float scaleHeight = screenHeight / height ;
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		BitmapDrawable d = new BitmapDrawable(bitmap);
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		d.setDither(true);
		res.setBackgroundDrawable(d);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		switch (keyCode)
		{
			//按下back键
			case KeyEvent.KEYCODE_BACK:
				if(pop!=null && pop.isShowing()){
					pop.dismiss();
				}else{
					// The quit confirmation is built once by onCreateDialog and reused by
					// showDialog on later presses.
					showDialog(COMMON_DIALOG);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				if(pop!=null && pop.isShowing()){
					pop.dismiss();
				}else{
					// A uid of 0 means nobody is logged in, so the login variant of the bottom
					// menu is shown.
					if(Util.uid == 0){
						pop =  new bottomPopupWindow_Login(this,"not Search");
					}else{
						pop =  new bottomPopupWindow(this,"not Search");
					}
				}
				break;
			default:
				if (pop != null)
					pop.dismiss();
				break;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case COMMON_DIALOG: {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("提示");
				b.setMessage(R.string.dialogMessage);
				b.setPositiveButton(R.string.dialogOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityManager mActivityManager1 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						// Only the first 30 running services are examined when looking for
						// DownloadService.
						List<ActivityManager.RunningServiceInfo> mServiceList1 = mActivityManager1.getRunningServices(30 );
						for (int i = 0; i < mServiceList1.size(); i ++) {
							if ("com.ixbevel.ishangman.DownloadService".equals(mServiceList1.get( i ).service.getClassName() .toString() )) {
								// Only when the service is found running, DownloadService.state is
								// set to 100 and every queued entry is marked pause before the
								// process is killed.
								DownloadService.state = 100;
								if(DownloadService.list!=null && DownloadService.list.size()>0){
									for(int j = 0;j<DownloadService.list.size();j++){
										DownloadService.list.get(j).setState("pause");
									}
								}
								break;
							}
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				b.setNegativeButton(R.string.dialogCancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog = b.create();
				break;
			}
		}
		return dialog;
	}

}
