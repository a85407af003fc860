/*
 * Shows the screen for a comic after reading ends, with its details, a chapter picker, three
 * recommended comics, and collect and share buttons. onCreate reads the comic and chapter ids from
 * the launching intent, sizes the layout to the screen, and starts HttpThread. HttpThread fetches
 * the comic details, the chapter list and the recommendations with their cover bitmaps, then
 * signals a main-thread Handler that runs setInfo to fill the views and wire the buttons. Picking
 * a chapter opens ismRead and tapping a recommendation opens Opus; both close this screen. Collect
 * and share need a logged-in user and otherwise open Login.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverActivity extends Activity implements View.OnClickListener
{
	ImageView iv_top_image;
	
	LinearLayout tuijian_background;
	float screenWidth;
	float screenHeight;
	LinearLayout tuijian_base;
	LinearLayout lay_text_1;
	LinearLayout lay_text_2;
	LinearLayout lay_text_3;
	LinearLayout ll_btnshoucangfenxiang;
	
	TextView tv_last_text;
	TextView tuijian_title_1;
	TextView tuijian_title_2;
	TextView tuijian_title_3;
	TextView tuijian_author_1;
	TextView tuijian_author_2;
	TextView tuijian_author_3;
	TextView mulu;
	TextView date;
	TextView btnshoucang;
	TextView btnfenxiang;
	
	ImageView tuijian_img_1;
	ImageView tuijian_img_2;
	ImageView tuijian_img_3;
	
	/**
	 * Chapter list from the server. The dialog's item index is used directly as an index into this
	 * array, so directoryArrayTitle must keep the same order.
	 */
	JSONArray jsonDirectoryArray;
	
	/**
	 * Stays null if the chapter list request or parsing fails before the dialog is built.
	 */
	AlertDialog.Builder builder;
	
	String[] directoryArrayTitle;

	/**
	 * Cover bitmaps in the same order as tuijianJsonArray, so entry i here belongs to
	 * recommendation i.
	 */
	List<Bitmap> itemIMGList;

	Handler handler;					//处理获取网络图片的handler
	/**
	 * Built while the activity is constructed on the main thread, so its messages run on the UI
	 * thread and may show a Toast. PostImage sets fenxiangmsg before it sends the message.
	 */
	Handler fenxiangHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(OverActivity.this, fenxiangmsg, Toast.LENGTH_SHORT).show();
		}
	};
	String comicID;						//漫画ID
	String chapterID;
	JSONArray tuijianJsonArray;
	JSONObject comicInfo;
/**
 * 0 when the intent has no "page" extra; saved with the bookshelf record when the comic is
 * collected.
 */
private int lastpage;
private shangManUserDataDaoImpl userdata;
/**
 * Local bookshelf record. The comic id is set here in onCreate, and the user id is set only when
 * collect is tapped.
 */
private shangManUserData mud;
private String cid;
private String mid;
/**
 * Always passed on to the reader and also used as the key for the recommendation request.
 */
private String mmid;
private String fenxiangmsg;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/** 获取屏幕宽高 */
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay(); 
		// Pixel size is read before initialView, because initialView scales every view against
		// these values.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		/** 设置布局 */
		setContentView(R.layout.over);

		initialView();

		/** 从意图中获取漫画ID */
		comicID=getIntent().getStringExtra("id");
		lastpage=getIntent().getIntExtra("page", 0);
		this.cid=getIntent().getStringExtra("chapter");
		this.mid=getIntent().getStringExtra("mid");
		this.mmid=getIntent().getStringExtra("mmid");
		userdata = new shangManUserDataDaoImpl(OverActivity.this);
		mud = new shangManUserData();
		// The record is keyed by the comic id from the "id" extra.
		mud.setMid(comicID);
		
		/**用来获取HTTP图片的handler */
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				/**设置推荐信息 */
				setInfo();
			}
		};
		// handler must be assigned before the thread starts, because the thread's last step sends
		// to it.
		new HttpThread().start();
	}

	
	/** 获取目录 */
	public void getDirectoryArray()
	{
		try
		{
			// Called from HttpThread, so this request runs off the UI thread. The dialog is only
			// prepared here and is shown later from the mulu click.
			String json=JSONProvider.getJSONData("http://api.comicsite.example/comic/comic_controller/get_comic_chapter_list/?mid=" + comicID);
			jsonDirectoryArray=new JSONArray(json);
			directoryArrayTitle=new String[jsonDirectoryArray.length()];
			for(int i=0;i<jsonDirectoryArray.length();i++)
			{
				directoryArrayTitle[i]=jsonDirectoryArray.getJSONObject(i).getString("Title");
			}
			builder = new AlertDialog.Builder(OverActivity.this);
			builder.setTitle("章节选择");
			// which is the tapped row's position, which is also the index of that chapter in
			// jsonDirectoryArray.
			builder.setItems(directoryArrayTitle, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try 
					{
						// If "id" is missing, chapterID keeps its earlier value, which is null the
						// first time, and gotoRead still runs.
						chapterID = jsonDirectoryArray.getJSONObject(which).getString("id");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					gotoRead();
				}
			});
		} 
		catch (Exception e1) 
		{
			// Network and parse failures are only logged, and HttpThread goes on to fetch the
			// recommendations.
			Log.e("OverActivity", String.valueOf(e1));
		}
	}
	
	/** 跳转到阅读页面 */
	public void gotoRead()
	{
		
		Intent it=new Intent(OverActivity.this,ismRead.class);
		it.putExtra("id",chapterID);
		// mid is added only when it is non-empty, while mmid is added even when it is null.
		if(mid!=null&&mid.length()>0)
			it.putExtra("mid", mid);
		it.putExtra("mmid", mmid);
		startActivity(it);
		// Finishing removes this screen, so pressing back in the reader does not return here.
		finish();
	}
	
	/** 获取并显示封面图片子线程 */
	class HttpThread extends Thread
	{
		public void run() 
		{
			// The steps run in order: details, then chapter list, then recommendations and covers.
			// A failure in the details or recommendations jumps to the catch, so the handler is
			// never signalled and setInfo never runs.
			super.run();
			try 
			{
				/** 取得漫画详情 */
				String info=JSONProvider.getJSONData("http://api.comicsite.example/comic/comic_controller/get_comic_detail_info/?mid=" + getIntent().getStringExtra("id")); 
				JSONArray infoArray=new JSONArray(info);
				
				// Only the first object of the details array is kept.
				comicInfo=infoArray.getJSONObject(0);
				
				getDirectoryArray();
								
				/** 取得推荐数据 */
				String json=JSONProvider.getJSONData("http://api.comicsite.example/android/cms/recommendRead/?mid=" + mmid);
				JSONObject jsonObject=new JSONObject(json);
				// The "data" value is read as text and parsed again as an array.
				tuijianJsonArray = new JSONArray(jsonObject.getString("data"));
				
				/** 根据JSON的数据批量创建对应的图片 */
				itemIMGList=new ArrayList<Bitmap>();
				for (int i=0; i<tuijianJsonArray.length(); i++)
				{
					// Covers download one after another on this thread; the handler is signalled
					// only after all have loaded.
					itemIMGList.add(Util.getHTTPIMG(tuijianJsonArray.getJSONObject(i).getString("cover")));
				}
				
				/** 发送通知给handler */
				handler.sendEmptyMessage(1);
			} 
			catch (Exception e) 
			{
				// The handler ignores the message code, so any message triggers setInfo.
				e.printStackTrace();
			}
		}
	}
	
	/** 设置推荐信息 */
	private void setInfo() 
	{
		// Runs on the UI thread after HttpThread has filled tuijianJsonArray, itemIMGList and
		// comicInfo. It reads exactly entries 0 to 2 of each.
		try 
		{
			/** 设置推荐信息 */
			tuijian_author_1.setText(tuijianJsonArray.getJSONObject(0).getString("author"));
			tuijian_author_2.setText(tuijianJsonArray.getJSONObject(1).getString("author"));
			tuijian_author_3.setText(tuijianJsonArray.getJSONObject(2).getString("author"));
			// Titles are passed through Util.substring with 12 before display; authors are shown
			// unchanged.
			tuijian_title_1.setText(Util.substring(12,tuijianJsonArray.getJSONObject(0).getString("Title")));
			tuijian_title_2.setText(Util.substring(12,tuijianJsonArray.getJSONObject(1).getString("Title")));
			tuijian_title_3.setText(Util.substring(12,tuijianJsonArray.getJSONObject(2).getString("Title")));
			
			/** 设置推荐图片 */
			tuijian_img_1.setImageBitmap(itemIMGList.get(0));
			tuijian_img_2.setImageBitmap(itemIMGList.get(1));
			tuijian_img_3.setImageBitmap(itemIMGList.get(2));
			
			/** 设置监听 */
			tuijian_img_1.setOnClickListener(this);
			tuijian_img_2.setOnClickListener(this);
			tuijian_img_3.setOnClickListener(this);

			// Counts are wrapped in brackets; for example, a collect_num of "15" shows as "[15]".
			btnshoucang.setText("["+comicInfo.getString("collect_num")+"]");
			btnfenxiang.setText("["+comicInfo.getString("share_num")+"]");
			btnfenxiang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// A Util.uid of 0 means no user is logged in, so Login opens instead of
					// sharing.
					if(Util.uid==0){
						intent = new Intent(OverActivity.this,Login.class);
						startActivity(intent);
					}else {
						// Sharing runs on its own thread, and its result comes back through
						// fenxiangHandler as a Toast.
						new PostImage().dostart();
					}	
				}
			});
			btnshoucang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (Util.uid == 0) {
						Intent intent = new Intent(OverActivity.this,Login.class);
						startActivity(intent);
					} else {
						try {
							mud.setUid(Util.uid);
							// Checks run in order: a record already in the local bookshelf, then a
							// limit of 30 from userDataCount, and only then the server request.
							if(userdata.isExists(mud)){
								Toast.makeText(OverActivity.this,"已收藏", 3000).show();
							}else if(userdata.userDataCount(mud)>=30){
								Toast.makeText(OverActivity.this,"已经收藏了30部漫画，不能再收藏了。", 3000).show();
							}else {
								String json=JSONProvider.getJSONData("http://api.comicsite.example/member/member_controller/set_member_bookshelf/?uid="+Util.uid+"&mid="+comicID);
								JSONObject j=new JSONObject(json);
								// The local record is saved only when the server's result is the
								// string "true", but the server's "data" text is shown either way.
								if (j.getString("result").equals("true")){
									mud.setCurchapter(cid);
									mud.setCurpage(lastpage);
									mud.setBname(comicInfo.getString("Title"));
									userdata.AddUserData(mud);
								}
								Toast.makeText(OverActivity.this,j.getString("data"), 3000).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			});
			// ModifiedDate is read as an int and formatted by Util.dateFormat.
			date.setText("最后更新时间:"+Util.dateFormat(comicInfo.getInt("ModifiedDate")));
			mulu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No chapter list (its request failed): nothing to choose from.
					if (builder != null) builder.create().show();
				}
			});
		}
		catch (JSONException e) 
		{
			// A JSON error here skips every step after the failing one, so for example the date
			// and the chapter-list click can stay unset.
			e.printStackTrace();
		}
	}
	

/** 初始化控件 */
	public void initialView()
	{
		// Must run after setContentView, or findViewById finds nothing.
		tuijian_author_1 = (TextView)findViewById(R.id.tuijian_author_1);
		tuijian_author_2 = (TextView)findViewById(R.id.tuijian_author_2);
		tuijian_author_3 = (TextView)findViewById(R.id.tuijian_author_3);
		
		tuijian_title_1 = (TextView)findViewById(R.id.tuijian_title_1);
		tuijian_title_2 = (TextView)findViewById(R.id.tuijian_title_2);
		tuijian_title_3 = (TextView)findViewById(R.id.tuijian_title_3);
		
		tv_last_text = (TextView) findViewById(R.id.tv_last_text);
		
		tuijian_img_1 = (ImageView)findViewById(R.id.tuijian_img_1);
		tuijian_img_2 = (ImageView)findViewById(R.id.tuijian_img_2);
		tuijian_img_3 = (ImageView)findViewById(R.id.tuijian_img_3);
		
		iv_top_image = (ImageView)findViewById(R.id.iv_top_image);
		
		tuijian_background = (LinearLayout) findViewById(R.id.tuijian_background);
		tuijian_base = (LinearLayout) findViewById(R.id.tuijian_base);
		lay_text_1 = (LinearLayout) findViewById(R.id.lay_text_1);
		lay_text_2 = (LinearLayout) findViewById(R.id.lay_text_2);
		lay_text_3 = (LinearLayout) findViewById(R.id.lay_text_3);
		ll_btnshoucangfenxiang=(LinearLayout) findViewById(R.id.ll_btnshoucangfenxiang);
		
		btnshoucang = (TextView) findViewById(R.id.btnshoucang);
		btnfenxiang= (TextView) findViewById(R.id.btnfenxiang);
		mulu = (TextView) findViewById(R.id.mulu);
		date = (TextView) findViewById(R.id.date);
		// Layout is rescaled only when the screen height differs from Util.baseHeight; otherwise
		// only a background is set. Each size is a base value times the screen-to-base ratio. For
		// a screen twice Util.baseWidth wide, 120 becomes 240.
		if (screenHeight != Util.baseHeight)
		{
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) iv_top_image.getLayoutParams();
			ll.weight = (int)(480 * screenWidth / Util.baseWidth);
			// Screens of 240 by 320 get a taller top image with a smaller top margin than other
			// sizes.
			if(screenWidth==240&&screenHeight==320){
				ll.height = (int)(160 * screenHeight / Util.baseHeight);
				ll.topMargin = (int)(5 * screenHeight / Util.baseHeight);
			}else {
				ll.height = (int)(115 * screenHeight / Util.baseHeight);
				ll.topMargin = (int)(50 * screenHeight / Util.baseHeight);
			}
			 
			
			LinearLayout.LayoutParams ll1 = (LinearLayout.LayoutParams) tv_last_text.getLayoutParams();
			ll1.topMargin = (int)(30 * screenHeight / Util.baseHeight);
			ll1.leftMargin = (int)(50 * screenWidth / Util.baseWidth);
			LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) mulu.getLayoutParams();
			ll2.topMargin = (int)(30 * screenHeight / Util.baseHeight);
			ll2.leftMargin = (int)(10 * screenWidth / Util.baseWidth);
			LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) date.getLayoutParams();
			ll3.topMargin = (int)(15 * screenHeight / Util.baseHeight);
			ll3.leftMargin = (int)(50 * screenWidth / Util.baseWidth);
			
			// New params replace the XML ones, so any margins must be set afterwards on the object
			// that getLayoutParams returns.
			tuijian_background.setLayoutParams(new LinearLayout.LayoutParams((int)(480 * screenWidth / Util.baseWidth), (int)(250 * screenHeight / Util.baseHeight)));
			tuijian_base.setLayoutParams(new LinearLayout.LayoutParams((int)(480 * screenWidth / Util.baseWidth), (int)(180 * screenHeight / Util.baseHeight)));	
			LinearLayout.LayoutParams ll0=(LinearLayout.LayoutParams)tuijian_base.getLayoutParams();
			ll0.topMargin=(int)(10*screenHeight/Util.baseHeight);
			
			LinearLayout.LayoutParams ll4 = (LinearLayout.LayoutParams) tuijian_img_1.getLayoutParams();
			ll4.weight = (int)(120 * screenWidth / Util.baseWidth);
			ll4.height = (int)(160 * screenHeight / Util.baseHeight);
			
			LinearLayout.LayoutParams ll5 = (LinearLayout.LayoutParams) tuijian_img_2.getLayoutParams();
			ll5.leftMargin = (int)(20 * screenWidth / Util.baseWidth);
			ll5.weight = (int)(120 * screenWidth / Util.baseWidth);
			ll5.height = (int)(160 * screenHeight / Util.baseHeight);
			
			LinearLayout.LayoutParams ll6 = (LinearLayout.LayoutParams) tuijian_img_3.getLayoutParams();
			ll6.leftMargin = (int)(20 * screenWidth / Util.baseWidth);
			ll6.weight = (int)(120 * screenWidth / Util.baseWidth);
			ll6.height = (int)(160 * screenHeight / Util.baseHeight);
			
			LinearLayout.LayoutParams ll7 = (LinearLayout.LayoutParams) lay_text_1.getLayoutParams();
			ll7.weight = (int)(120 * screenWidth / Util.baseWidth);
			
			LinearLayout.LayoutParams ll8 = (LinearLayout.LayoutParams) lay_text_2.getLayoutParams();
			ll8.weight = (int)(120 * screenWidth / Util.baseWidth);
			ll8.leftMargin = (int)(20 * screenWidth / Util.baseWidth);
			
			LinearLayout.LayoutParams ll9 = (LinearLayout.LayoutParams) lay_text_3.getLayoutParams();
			ll9.weight = (int)(120 * screenWidth / Util.baseWidth);
			ll9.leftMargin = (int)(20 * screenWidth / Util.baseWidth);
			// The 240 by 320 case again uses a taller button row with a smaller top margin.
			if(screenWidth==240&&screenHeight==320){
				ll_btnshoucangfenxiang.setLayoutParams(new LinearLayout.LayoutParams((int) (315 * screenWidth / Util.baseWidth),
						(int) (155 * screenHeight / Util.baseHeight)));
				LinearLayout.LayoutParams ll12=(LinearLayout.LayoutParams) ll_btnshoucangfenxiang.getLayoutParams();
				ll12.leftMargin=(int)(150*screenWidth/Util.baseWidth);
				ll12.topMargin=(int)(10*screenHeight/Util.baseHeight);
			}else {
				ll_btnshoucangfenxiang.setLayoutParams(new LinearLayout.LayoutParams((int) (315 * screenWidth / Util.baseWidth),
						(int) (115 * screenHeight / Util.baseHeight)));
				LinearLayout.LayoutParams ll12=(LinearLayout.LayoutParams) ll_btnshoucangfenxiang.getLayoutParams();
				ll12.leftMargin=(int)(150*screenWidth/Util.baseWidth);
				ll12.topMargin=(int)(50*screenHeight/Util.baseHeight);
			}
			
			// Both buttons get new params, and their left margins are set afterwards on those new
			// params.
			btnshoucang.setLayoutParams(new LinearLayout.LayoutParams((int) (80 * screenWidth / Util.baseWidth),
					(int) (50 * screenHeight / Util.baseHeight)));
			LinearLayout.LayoutParams ll10=(LinearLayout.LayoutParams) btnshoucang.getLayoutParams();
			ll10.leftMargin=(int)(30*screenWidth/Util.baseWidth);
			
			btnfenxiang.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * screenWidth / Util.baseWidth),
					(int) (50 * screenHeight / Util.baseHeight)));
			LinearLayout.LayoutParams ll11=(LinearLayout.LayoutParams) btnfenxiang.getLayoutParams();
			ll11.leftMargin=(int)(60*screenWidth/Util.baseWidth);
			
									
		}	
		else
			tuijian_background.setBackgroundResource(R.drawable.pinglun_bottom);
	}

	/** 点击事件 */
	public void onClick(View v) 
	{
		/** 设置意图并跳转 */
		Intent i = new Intent();
		// Any click that reaches here first finishes the screen held in Util.opus, if there is
		// one.
		if(Util.opus!=null)
			Util.opus.finish();
		switch (v.getId()) 
		{
			/** 三个推荐图片 */		
			case R.id.tuijian_img_1: 
			{
				try 
				{
					// The recommendation's "cid" becomes the id for Opus. On a JSON error the
					// intent has no id, but Opus still starts.
					i.putExtra("id", tuijianJsonArray.getJSONObject(0).getString("cid"));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				i.setClass(this, Opus.class);
				startActivity(i);
				// This screen closes after Opus starts.
				finish();
				break;
			}
			case R.id.tuijian_img_2: 
			{
				try 
				{
					i.putExtra("id", tuijianJsonArray.getJSONObject(1).getString("cid"));
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				i.setClass(this, Opus.class);
				startActivity(i);
				finish();
				break;
			}
			case R.id.tuijian_img_3: 
			{
				try 
				{
					i.putExtra("id", tuijianJsonArray.getJSONObject(2).getString("cid"));
				} 
				
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				i.setClass(this, Opus.class);
				startActivity(i);
				finish();
				break;
			}
			
		}
	}
	class PostImage extends Thread {
		/**
		 * Only starts the thread, and run does the work.
		 */
		public void dostart() {
			start();
		}

		@Override
		public void run() {
			super.run();

			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", Util.uid + "");
				// Posts the current user id. Any non-empty reply counts as a successful share.
				String weiboimgurl = Util.post(
						"http://api.comicsite.example/weibo/weibo_controller/update_user_avatar/",
						params, null);
				if (weiboimgurl != null && weiboimgurl.length() > 0) {
					fenxiangmsg = "分享成功";
				}else
					fenxiangmsg="分享失败";
				// Sent only when the post did not throw, so an IOException shows no Toast.
				fenxiangHandler.sendEmptyMessage(1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
