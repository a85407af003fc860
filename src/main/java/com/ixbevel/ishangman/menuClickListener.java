package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

/**
 * Shared handler for the five bottom-menu icons. Each branch opens its screen and finishes the
 * current one, so menu navigation replaces activities instead of stacking them.
 */
public class menuClickListener implements View.OnClickListener {
	Activity app;
	Intent intent;

	public menuClickListener(Context context) {
		// The context must be an Activity; any other Context throws ClassCastException here.
		this.app = (Activity) context;
	}

	@Override
	public void onClick(View v) {
		/*
		 * 离开搜索页面时关闭搜索相关的Activity
		 * */
		if(Search.searchFlag){
			// Both search-related activities are finished before the flag is cleared, so a later
			// click does not try to finish them again. Util.app is only set when Opus was opened
			// from a list (topItemListAdapter).
			Search.theapp.finish();
			if (Util.app != null) Util.app.finish();
			Search.searchFlag = false;
		}
		switch (v.getId()) {
			case R.id.boutique_imv_1://分类
				intent = new Intent(app, Boutique.class);
				app.startActivity(intent);
				app.finish();
				break;
			case R.id.boutique_imv_2://最新
				intent = new Intent(app, NewArrayActivity.class);
				app.startActivity(intent);
				app.finish();
				break;
			case R.id.boutique_imv_3://热门
				intent = new Intent(app, TopListActivity.class);
				app.startActivity(intent);
				app.finish();
				break;
			case R.id.boutique_imv_4://书架
				intent = new Intent(app, Bookrack.class);
				intent.putExtra("classname", (app).getClass().getSimpleName());
				app.startActivity(intent);
				app.finish();
				break;
			case R.id.boutique_imv_5://搜索
					// Search opens only with external storage mounted; otherwise the current
					// screen stays and a toast asks for an SD card.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						intent = new Intent(app, Search.class);
						app.startActivity(intent);
						app.finish();
					} else {
						Toast.makeText(app, "请插入sd卡并重试。", Toast.LENGTH_SHORT).show();
					}
				break;
		}
	}

}
