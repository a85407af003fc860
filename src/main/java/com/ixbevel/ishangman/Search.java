/*
 * Hosts a tab screen in which a frame shows FinishTable or DownloadTable as an embedded child
 * activity, swapped by switchActivity when the two tabs are tapped. onCreate measures the screen
 * against Util's base size, rescales the bottom bar and tabs unless the sizes match, and starts on
 * DownloadTable. The back key closes a popup the menu key opened, finishes when the opus extra is
 * fromopus, and otherwise shows the exit dialog. The menu key toggles a popup whose kind depends
 * on Util.uid. Confirming exit pauses every entry in DownloadService.list, stops that service,
 * saves a login state and ends the process.
 */
package com.ixbevel.ishangman;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixbevel.ishangman.data.DBbean.shangManUser;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;

import java.util.List;

public class Search extends ActivityGroup {
    public static Opus theapp;
    public static boolean searchFlag = false;
	private LinearLayout bottom_linlayout; // 底部菜单
	private LinearLayout bottomlin1;
	private LinearLayout bottomlin2;
	private LinearLayout bottomlin3;
	private LinearLayout bottomlin4;
	private LinearLayout bottomlin5;
	private ImageView bottomimg;
	private RelativeLayout bottom_rellayout; // 底部菜单
	public float Ratio;
    public float RatioV;
	public float screenWidth;
	public float screenHeight;
	ImageView boutique_imv_1; // 精选
	ImageView boutique_imv_2; // 新作
	ImageView boutique_imv_3; // 排行
	ImageView boutique_imv_4; // 书架
	ImageView boutique_imv_5; // 下载
	ImageView finish,download;
	FrameLayout container;
    /**
     * 1 while FinishTable is shown, 2 while DownloadTable is; each tab listener acts only when the
     * other child is shown, so tapping the current tab does nothing.
     */
    private int activityNum = 2;
	/**
	 * Only the value fromopus changes the back key, making it a plain finish.
	 */
	private String strFlag; // 判断动漫详细里面是否跳转过来的。
	View.OnClickListener tabhost_first=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( activityNum == 2)
			{				
				
				switchActivity("finish", FinishTable.class);
				finish.setBackgroundResource(R.drawable.acmic_wancheng_a);
				download.setBackgroundResource(R.drawable.acmic_duilian);
				activityNum = 1;
			}
		}
	};
	View.OnClickListener tabhost_second=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( activityNum == 1)
			{
				switchActivity("download", DownloadTable.class);
				finish.setBackgroundResource(R.drawable.acmic_wancheng);
				download.setBackgroundResource(R.drawable.acmic_duilian_a);
				activityNum = 2;
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;
        
		strFlag = this.getIntent().getStringExtra("opus");
        initialView();
        // Starts on DownloadTable, and activityNum 2 lets only the finish tab switch next; tab
        // images keep their layout defaults until a tab is tapped.
        switchActivity("download", DownloadTable.class);
        activityNum = 2;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void initialView() {
		// The first four menu images share one menuClickListener; the fifth gets only a background
		// and layout size.
		View.OnClickListener imageViewOnClickListener = new menuClickListener(this);
		boutique_imv_1 = (ImageView) findViewById(R.id.boutique_imv_1);
		boutique_imv_1.setOnClickListener(imageViewOnClickListener);

		boutique_imv_2 = (ImageView) findViewById(R.id.boutique_imv_2);
		boutique_imv_2.setOnClickListener(imageViewOnClickListener);

		boutique_imv_3 = (ImageView) findViewById(R.id.boutique_imv_3);
		boutique_imv_3.setOnClickListener(imageViewOnClickListener);

		boutique_imv_4 = (ImageView) findViewById(R.id.boutique_imv_4);
		boutique_imv_4.setOnClickListener(imageViewOnClickListener);

		boutique_imv_5 = (ImageView) findViewById(R.id.boutique_imv_5);

		

		// Icons are square and sized from the height ratio, e.g. a RatioV of 1.5 gives 127 px (85
		// × 1.5 = 127.5, truncated).
		float size = 85f * RatioV;
		LinearLayout.LayoutParams imgll;
		if (screenWidth == Util.baseWidth && screenHeight == Util.baseHeight) {
			imgll = new LinearLayout.LayoutParams((int) size, (int) size);
		} else {

			// Image sets are chosen by exact dimension; a screen matching neither 540/960 nor
			// 320/480 keeps the layout's images but still gets the scaled sizes below.
			if (screenHeight == 960.0f || screenWidth == 540.0f) {
				boutique_imv_1
						.setBackgroundResource(R.drawable.shangman_boutique_540);
				boutique_imv_2
						.setBackgroundResource(R.drawable.shangman_newarray_540);
				boutique_imv_3
						.setBackgroundResource(R.drawable.shangman_toplist_540);
				boutique_imv_4
						.setBackgroundResource(R.drawable.shangman_bookrack_540);
				boutique_imv_5
						.setBackgroundResource(R.drawable.acomic_xiazai_540);
			} else if (screenHeight == 480.0f || screenWidth == 320.0f) {
				boutique_imv_1
						.setBackgroundResource(R.drawable.shangman_boutique_320);
				boutique_imv_2
						.setBackgroundResource(R.drawable.shangman_newarray_320);
				boutique_imv_3
						.setBackgroundResource(R.drawable.shangman_toplist_320);
				boutique_imv_4
						.setBackgroundResource(R.drawable.shangman_bookrack_320);
				boutique_imv_5
						.setBackgroundResource(R.drawable.acomic_xiazai_320);

			}
			imgll = new LinearLayout.LayoutParams((int) size, (int) size);
			/**
			 * bottom
			 */
			bottom_rellayout = (RelativeLayout) findViewById(R.id.bookrack_bottombar);
			bottom_linlayout = (LinearLayout) findViewById(R.id.bookrack_bottom_linlayout);
			bottomimg = (ImageView) findViewById(R.id.bookrack_bottom_bgimg);
			bottomlin1 = (LinearLayout) findViewById(R.id.boutique_lin_1);
			bottomlin2 = (LinearLayout) findViewById(R.id.boutique_lin_2);
			bottomlin3 = (LinearLayout) findViewById(R.id.boutique_lin_3);
			bottomlin4 = (LinearLayout) findViewById(R.id.boutique_lin_4);
			bottomlin5 = (LinearLayout) findViewById(R.id.boutique_lin_5);

			RelativeLayout.LayoutParams bottomimgll = (RelativeLayout.LayoutParams) bottomimg
					.getLayoutParams();
			// Bar heights are scaled in place on the existing params: background 80, icon row 85
			// and the whole bar 90 design pixels.
			bottomimgll.height = (int) (80f * RatioV);

			RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams) bottom_linlayout
					.getLayoutParams();
			bottom_linlayoutll.height = (int) (85f * RatioV);

			RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams) bottom_rellayout
					.getLayoutParams();
			bottom_rellayoutll.height = (int) (90f * RatioV);
			// Five equal cells across the screen, e.g. 108 px each on a 540 px screen.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					(int) (screenWidth / 5f), LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_HORIZONTAL;
			bottomlin1.setLayoutParams(layout);
			bottomlin2.setLayoutParams(layout);
			bottomlin3.setLayoutParams(layout);
			bottomlin4.setLayoutParams(layout);
			bottomlin5.setLayoutParams(layout);

		}
		imgll.gravity = Gravity.CENTER_HORIZONTAL;
		boutique_imv_1.setLayoutParams(imgll);
		boutique_imv_2.setLayoutParams(imgll);
		boutique_imv_3.setLayoutParams(imgll);
		boutique_imv_4.setLayoutParams(imgll);
		boutique_imv_5.setLayoutParams(imgll);
		
		
		 container = (FrameLayout)findViewById(R.id.search_frame);
		 finish = (ImageView)findViewById(R.id.search_finish);
		 download = (ImageView)findViewById(R.id.search_downloadlist);
		 // Off the base size, the tab strip is resized to 88 high, both tab images to 180 × 42 and
		 // the frame to 594 high, in design pixels.
		 if(!(screenWidth == Util.baseWidth && screenHeight == Util.baseHeight))
		 {
		 
		 RelativeLayout searchtab = (RelativeLayout)findViewById(R.id.search_tab);
		 
		 searchtab.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(88*RatioV)));
			
		  LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int)(180*Ratio),(int)(42*RatioV));
		  
		  finish.setLayoutParams(ll);
		  download.setLayoutParams(ll);
		  
		  RelativeLayout.LayoutParams containerll = (RelativeLayout.LayoutParams)container.getLayoutParams();
		  containerll.height = (int)(594*RatioV);
		 }
		  // The tab listeners are set whether or not anything was resized.
		  finish.setOnClickListener(this.tabhost_first);
		  download.setOnClickListener(this.tabhost_second);
		
		
		
	}
    /**
     * Clears the frame and destroys every child activity before starting the new one under id and
     * showing its window's decor view, so only one child is alive at a time.
     */
    public void switchActivity(String id,Class clz)
    {
    	container.removeAllViews();  
        getLocalActivityManager().removeAllActivities();
        container.addView(getLocalActivityManager().startActivity(id,
                new Intent(this,clz)).getDecorView());
    }

	/**
	 * The back key is handled in onKeyDown.
	 */
	@Override
	public void onBackPressed() {

	}

       
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key first dismisses an existing popup, so the branches below mostly reset the flags;
		// result is true while a popup opened by the menu key is up.
		if(pop!=null)pop.dismiss();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			if(result)
			{
				result=false;
				mflag=true;
				pop.dismiss();
			}				
			else
	           	if (strFlag != null && strFlag.equals("fromopus")) {
					finish();
				} else {
					// Shows the managed exit dialog that onCreateDialog builds.
					showDialog(COMMON_DIALOG);
					
				}
			
			break;
		case KeyEvent.KEYCODE_MENU: // 菜单键
			
			{					   
			    
			if(result)
			{
				result=false;
				mflag=true;
				pop.dismiss();
			}
			else
				if(result==false&&mflag== true){
					mflag=false;
					result = true;

					// A uid of 0 selects the login popup; any other value gives the regular one.
					if(Util.uid==0)
					{
					pop = new bottomPopupWindow_Login(Search.this,"search");
					}
					else
					{					
						pop = new bottomPopupWindow(Search.this,"search");
					}
			}
			
			}
		}
		// Returns false for every key, so none is reported as handled here.
		return false;

	}
	final int COMMON_DIALOG = 1;
	/**
	 * result and mflag always change together and stay opposite; pop is the last popup made and
	 * stays null until the menu key first opens one.
	 */
	boolean result = false;
	boolean mflag = true;
	PopupWindow pop = null;
	/**
	 * 退出 显示dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case COMMON_DIALOG:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("提示");
			b.setMessage(R.string.dialogMessage);
			b.setPositiveButton(R.string.dialogOk,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// pause all downloads and stop the download service if it is running
							ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							// Looks for DownloadService among at most 30 running services; once
							// found, every entry in its list is set to pause, the service is
							// stopped and the loop ends.
							List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);
							for(int i=0;i<serviceList.size();++i)
							{
								if(serviceList.get(i).service.getClassName().equals("com.ixbevel.ishangman.DownloadService"))
								{
									if(DownloadService.list!=null&&DownloadService.list.size()>0){
										 for(int j = 0; j < DownloadService.list.size(); j++){
				            				 DownloadService.list.get(j).setState("pause");
		            						 }
									}
									
									
									Search.this.stopService(new Intent(Search.this,DownloadService.class));
									break;
								}
							}
							// Login state 1 is stored for the current uid before the process is
							// killed, because nothing after killProcess runs.
							shangManUser user = new shangManUser();
							user.setUid(Util.uid);
							user.setLoginstate(1);
							shangManUserDaoImpl smuDao = new shangManUserDaoImpl(Search.this);
							smuDao.updateLoginState(user);
						    
							
							android.os.Process.killProcess(android.os.Process.myPid());
							
							
						}
					});
			// Cancel only closes the dialog.
			b.setNegativeButton(R.string.dialogCancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					});
			dialog = b.create();
			break;


		}
		return dialog;
	}
	

}
