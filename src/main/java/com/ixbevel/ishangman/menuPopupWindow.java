/*
 * Builds the bottom navigation menu as a popup and shows it as soon as it is constructed: the
 * bottommenu layout is inflated, its five image buttons share one menuClickListener tied to the
 * creating context, and the window spans the full screen width and is pinned to the bottom edge.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

//自定义底部菜单弹出窗口
public class menuPopupWindow extends PopupWindow {
	public menuPopupWindow(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.bottommenu, null);
		ImageView img_classification = (ImageView) view.findViewById(R.id.boutique_imv_1);
		ImageView img_new = (ImageView) view.findViewById(R.id.boutique_imv_2);
		ImageView img_hot = (ImageView) view.findViewById(R.id.boutique_imv_3);
		ImageView img_book = (ImageView) view.findViewById(R.id.boutique_imv_4);
		ImageView img_search = (ImageView) view.findViewById(R.id.boutique_imv_5);
		
		// One listener serves all five buttons and tells them apart by view id; the context must
		// be an Activity, because the listener casts it to one.
		menuClickListener imageViewOnClickListener = new menuClickListener(context);
		img_classification.setOnClickListener(imageViewOnClickListener);
		img_new.setOnClickListener(imageViewOnClickListener);
		img_hot.setOnClickListener(imageViewOnClickListener);
		img_book.setOnClickListener(imageViewOnClickListener);
		img_search.setOnClickListener(imageViewOnClickListener);
		setContentView(view);
		setWidth(Util.screenWidth);
		setHeight(70);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
}
