/*
 * Builds and shows a four-icon bottom bar. Here the fourth icon opens Login, passing the host's
 * simple class name as "comIntent", where the other bar logs out. clz equal to "Search" (case
 * ignored) selects a Search host; anything else selects a rootActivity host. Each host type gets
 * its own listener, which casts the context once when constructed. Both listeners dismiss the
 * host's pop window, then open Record, Login, MenuActivity or SearchActivity. Sizes scale as
 * 464x106 for the bar and 116x106 for each icon by the host's Ratio and RatioV.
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

public class bottomPopupWindow_Login extends PopupWindow {

	Context mContext;

	public bottomPopupWindow_Login(Context context,String clz) {
		super(context);
		this.mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		View layout = inflater.inflate(R.layout.nomenulogin, null);
		// equalsIgnoreCase treats "Search" and "search" alike. clz must be non-null.
		if(clz.equalsIgnoreCase("Search")){
			Search sapp = (Search) mContext;
			this.setWidth((int) (464 * sapp.Ratio));
			this.setHeight((int) (106 * sapp.RatioV));
			this.setContentView(layout);
			// noinspection ConstantConditions
			ImageView img1 = (ImageView) layout.findViewById(R.id.iv1);
			ImageView img_search = (ImageView) layout.findViewById(R.id.iv_search);
			ImageView img4 = (ImageView) layout.findViewById(R.id.iv4);	
			ImageView img10 = (ImageView) layout.findViewById(R.id.iv10);
			
			// The listener casts context to Search when it is built, so a wrong host fails here
			// rather than on a click.
			sbottomClickListener sbcl=new sbottomClickListener(mContext);
			
			img1.setOnClickListener(sbcl);
			img4.setOnClickListener(sbcl);
			img10.setOnClickListener(sbcl);
			img_search.setOnClickListener(sbcl);
			
			img1.setLayoutParams(new LinearLayout.LayoutParams(
							(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img4.setLayoutParams(new LinearLayout.LayoutParams(
							(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img10.setLayoutParams(new LinearLayout.LayoutParams(
							(int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
			img_search.setLayoutParams(new LinearLayout.LayoutParams(
				 (int) (116 * sapp.Ratio), (int) (106 * sapp.RatioV)));
		}else{
			
		rootActivity app = (rootActivity) mContext;
		this.setWidth((int) (464 * app.Ratio));
		this.setHeight((int) (106 * app.RatioV));
		this.setContentView(layout);
		// noinspection ConstantConditions
		ImageView img1 = (ImageView) layout.findViewById(R.id.iv1);
		ImageView img_search = (ImageView) layout.findViewById(R.id.iv_search);
		ImageView img4 = (ImageView) layout.findViewById(R.id.iv4);
		ImageView img10=(ImageView) layout.findViewById(R.id.iv10);
		// This listener casts to rootActivity in its constructor in the same way.
		bottomClickListener bcl=new bottomClickListener(mContext);
		
		img1.setOnClickListener(bcl);
		img4.setOnClickListener(bcl);
		img10.setOnClickListener(bcl);
		img_search.setOnClickListener(bcl);
			// Four icons at 116 each make up the 464 bar width.
			img1.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img4.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img10.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (116 * app.Ratio), (int) (106 * app.RatioV)));
			img_search.setLayoutParams(new LinearLayout.LayoutParams(
				 (int) (116 * app.Ratio), (int) (106 * app.RatioV)));
		}
		// Applied again for both branches after the icons have been sized.
		this.setContentView(layout);
		// 控制点击其他区域popupwindow消失
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
	
		
		// The window shows itself from the constructor, so creating it is enough to display it.
		this.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
	}
	
	public class bottomClickListener implements View.OnClickListener{
		Intent intent;
		rootActivity app;
		public bottomClickListener(Context context){
			// The cast happens once here, and every click reuses the cast reference.
			app = (rootActivity) context;
		}

		public void onClick(View v) {
				// The host's pop must be non-null. The bar closes before the new activity starts.
				app.pop.dismiss();
			switch(v.getId()){
			case R.id.iv1:
				intent=new Intent(app, Record.class);
				app.startActivity(intent);
				break;
			case R.id.iv10:
				intent=new Intent(app, Login.class);
				// Passes the host's runtime simple class name; a Bookrack host, for example, sends
				// "Bookrack".
				intent.putExtra("comIntent", app.getClass().getSimpleName());
				app.startActivity(intent);
				break;			
			case R.id.iv4:
				intent=new Intent(app, MenuActivity.class);
				app.startActivity(intent);
				break;
			case R.id.iv_search:
				intent=new Intent(app, SearchActivity.class);
				app.startActivity(intent);
				break;		
			}
		}
		
	}
	
	public class sbottomClickListener implements View.OnClickListener{
		Intent intent;
		Search app;
		public sbottomClickListener(Context context){
			app = (Search) context;
		}

		public void onClick(View v) {
				// Same flow as bottomClickListener, but the host is the Search activity.
				app.pop.dismiss();
			switch(v.getId()){
			case R.id.iv1:
				intent=new Intent(app, Record.class);
				app.startActivity(intent);
				break;
			case R.id.iv10:
				intent=new Intent(app, Login.class);
				intent.putExtra("comIntent", app.getClass().getSimpleName());
				app.startActivity(intent);
				break;			
			case R.id.iv4:
				intent=new Intent(app, MenuActivity.class);
				app.startActivity(intent);
				break;
			case R.id.iv_search:
				intent=new Intent(app, SearchActivity.class);
				app.startActivity(intent);
				break;		
			}
		}
		
	}
}
