/*
 * Builds and shows a four-icon menu bar pinned to the bottom of the screen. The host is either a
 * Search activity (when clz equals "search", case ignored) or any other rootActivity. The host's
 * Ratio and RatioV scale a 464x106 bar and its 116x106 icons. One shared inner listener dismisses
 * the host's pop window, then opens Record, MenuActivity or SearchActivity, or logs the user out.
 * myclz, saved in the constructor, tells the listener which host field to use.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUser;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;

public class bottomPopupWindow extends PopupWindow {

	Context mContext;
	/**
	 * Set only when clz is not "search". In the other case sapp is set instead, so exactly one of
	 * the two is non-null.
	 */
	rootActivity app;
	Search sapp;
	/**
	 * The listener reads this to pick between app and sapp.
	 */
	String myclz;

	public bottomPopupWindow(Context context,String clz) {
		super(context);
		this.mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		View layout = inflater.inflate(R.layout.nomenu, null);
		myclz=clz;
		// clz must be non-null. The cast needs context to be the class that clz selects, or it
		// throws ClassCastException.
		if(!clz.equalsIgnoreCase("search")){
		app = (rootActivity) mContext;
		// For example, Ratio 1.5 and RatioV 1.5 give a 696x159 bar.
		this.setWidth((int) (464 * app.Ratio));
		this.setHeight((int) (106 * app.RatioV));
		}else{
			sapp=(Search)mContext;
			this.setWidth((int) (464 * sapp.Ratio));
			this.setHeight((int) (106 * sapp.RatioV));
		}
		this.setContentView(layout);
		// noinspection ConstantConditions
		ImageView img1 = (ImageView) layout.findViewById(R.id.iv1);
		ImageView img4 = (ImageView) layout.findViewById(R.id.iv4);
		ImageView img9=(ImageView) layout.findViewById(R.id.iv9);
		ImageView img_search = (ImageView) layout.findViewById(R.id.iv_search);
		
		// The listener ignores its context argument and reads the outer window's fields instead.
		bottomClickListener bcl=new bottomClickListener(mContext);

		img1.setOnClickListener(bcl);
		img4.setOnClickListener(bcl);
		img9.setOnClickListener(bcl);
		img_search.setOnClickListener(bcl);
		
		if(!clz.equalsIgnoreCase("search")){
			// Four icons at 116 each fill the 464 width, and each icon is as tall as the bar.
			img1.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img4.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img9.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img_search.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
		}else{
			img1.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img4.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img9.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img_search.setLayoutParams(new LinearLayout.LayoutParams(
				 (int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
		}
		
		this.setContentView(layout);
		// 控制点击其他区域popupwindow消失
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
	
		
		// The window shows itself from the constructor, so creating it is enough to display it.
		this.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		
	}
	
	public class bottomClickListener implements View.OnClickListener{
		Intent intent;
		public bottomClickListener(Context context){
			
		}

		public void onClick(View v) {
			if(!myclz.equalsIgnoreCase("search")){
				// The host's pop must be non-null. It is dismissed before any navigation.
				app.pop.dismiss();
			switch(v.getId()){
			case R.id.iv1:
				intent=new Intent(app, Record.class);
				app.startActivity(intent);
				break;
			case R.id.iv4:
				intent=new Intent(app, MenuActivity.class);
				app.startActivity(intent);
				break;
			case R.id.iv9:
				// Logout writes the current Util.uid with login state 0 through the DAO. This must
				// run before Util.uid is reset to 0.
				shangManUser user=new shangManUser();
				user.setUid(Util.uid);
				user.setLoginstate(0);
				new shangManUserDaoImpl(app).updateLoginState(user);
				Util.uid=0;
				// Only a host whose simple class name is exactly Bookrack moves to Boutique and
				// finishes. Other hosts stay open, and the toast shows either way.
				if(app.getClass().getSimpleName().equals("Bookrack")){
					// This local Intent shadows the listener's intent field.
					Intent intent=new Intent(app, Boutique.class);
					app.startActivity(intent);
					app.finish();
				}
				Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
				break;
			case R.id.iv_search:
				intent=new Intent(app, SearchActivity.class);
				app.startActivity(intent);
				break;		
			}
			}else{
				// Mirrors the branch above, using the Search host in place of app.
				sapp.pop.dismiss();
				switch(v.getId()){
				case R.id.iv1:
					intent=new Intent(sapp, Record.class);
					sapp.startActivity(intent);
					break;
				case R.id.iv4:
					intent=new Intent(sapp, MenuActivity.class);
					sapp.startActivity(intent);
					break;
				case R.id.iv9:
					shangManUser user=new shangManUser();
					user.setUid(Util.uid);
					user.setLoginstate(0);
					new shangManUserDaoImpl(sapp).updateLoginState(user);
					Util.uid=0;
					if(sapp.getClass().getSimpleName().equals("Bookrack")){
						Intent intent=new Intent(sapp, Boutique.class);
						sapp.startActivity(intent);
						sapp.finish();
					}
					Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
					break;
				case R.id.iv_search:
					intent=new Intent(sapp, SearchActivity.class);
					sapp.startActivity(intent);
					break;		
				}
			}
		}
		
	}
}
