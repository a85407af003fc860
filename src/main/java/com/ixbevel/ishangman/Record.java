/*
 * Shows the user's reading history in three sections, picked by type: 1 for the today list, 2 for
 * yesterday and 3 for moreday. Tapping a section header clears all three lists. Unless that tap
 * collapses the open section, it then calls startHandler, which installs a fresh Handler, bumps
 * the request counter and starts an HttpThread. The thread fetches records for the section and
 * counter it captured, then posts them back. On the main thread the handler drops stale answers
 * and adds one clickable row plus a divider per record to the list chosen by the current type;
 * tapping a row opens ismRead.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Record extends Activity implements android.view.View.OnClickListener{

	Button back;
	
	Handler handler;
	JSONObject jsonObject;
	JSONArray jsonArray;
	
	List<String> data = new ArrayList<String>();
	
	LinearLayout moreday,yesterday,today,ll_moreday,ll_yesterday,ll_today;
	RelativeLayout ll_yuedu_title;
	ScrollView sv_moreday = null,sv_today,sv_yesterday;
	/**
	 * Screen size divided by Util's base size on each axis; initialView multiplies design sizes by
	 * these, e.g. a Ratio of 1.5 turns the 480-wide header into 720 px.
	 */
	float Ratio,RatioV;
	/**
	 * Selected section: 0 until a header is tapped, then 1, 2 or 3; HttpThread sends it as the day
	 * parameter and the handler uses it to pick a list.
	 */
	int type = 0;
	// Counts the requests made; the handler shows the latest one's answer.
	int request = 0;
	boolean openFlag = false;// whether the selected section is currently expanded

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;

		// Must run after Ratio and RatioV are set, and before the listeners below, since it fills
		// back and the three header fields.
		initialView();
		back.setOnClickListener(this);
		
		ll_today.setOnClickListener(this);
		ll_yesterday.setOnClickListener(this);
		ll_moreday.setOnClickListener(this);
		// The first request goes out while type is still 0, so its records match no list in the
		// handler; only an empty answer has a visible effect, the no-records toast.
		startHandler();
		
	}
	public void startHandler() {
		// Each call replaces the Handler; threads read the field when they post, so older answers
		// also reach the newest one and are dropped by the request check.
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Only the latest request's answer is shown.
					if (msg.arg1 != request) break;
					jsonArray = (JSONArray) msg.obj;
					for (int i = 0; i < jsonArray.length(); i++) {
						final TextView tv = new TextView(Record.this);
						ImageView iv = new ImageView(Record.this);
						// A 1 px grey line follows each row as a divider.
						iv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
						iv.setBackgroundColor(Color.rgb(214, 214, 214));
						try {
							final JSONObject jso = jsonArray.getJSONObject(i);
							// The row keeps the chapter id as its view id and the comic id as its
							// tag, and the listener reads both back from the clicked view; pagenum
							// comes from the captured record.
							tv.setId(jso.getInt("chapterid"));
							tv.setTag(jso.getInt("comicid"));
							tv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(Record.this, ismRead.class);
									try {
										int mid = (Integer) v.getTag();
										intent.putExtra("mid", "" + mid);
										intent.putExtra("mmid", "" +  mid);
										intent.putExtra("id", "" + v.getId());
										// If pagenum is missing only this extra is skipped; the
										// activity still starts with the ids.
										intent.putExtra("picpage", jso.getInt("pagenum"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Record.this.startActivity(intent);
								}
							});
							tv.setText(jso.getString("Title") + "  " + jso.getString("chapterName") +
									"  " + "第" + jso.getString("pagenum") + "页        " + Util.dateFormat(jso.getInt("dateline")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Type 0 matches no case, so rows for the first request are built but
						// never added.
						switch (type) {
						case 1:
							today.addView(tv);
							today.addView(iv);
							break;
						case 2:
							yesterday.addView(tv);
							yesterday.addView(iv);
							break;
						case 3:
							moreday.addView(tv);
							moreday.addView(iv);
							break;	
						}
						
					}
					// Runs after the loop, so the toast shows only for an empty array.
					if(jsonArray.length()<1)
						Toast.makeText(Record.this, "无记录", Toast.LENGTH_SHORT).show();
					break;
					
				default:
					break;
				}
				
			}
			
		};
		// Every call starts a new request thread; its answer goes in its message.
		request++;
		HttpThread thread = new HttpThread();
		thread.dostart();
	}
	/**
	 * Looks up every view. Unless the screen matches the base size on both axes, it resizes the
	 * title bar to 480 × 88, each section header to 480 × 60, and each scroll view to 435 wide
	 * with a 23 left margin, all in design pixels.
	 */
	private void initialView(){
		moreday = (LinearLayout)findViewById(R.id.moreday);
		yesterday = (LinearLayout)findViewById(R.id.yesterday);
		today = (LinearLayout)findViewById(R.id.today);
		ll_moreday = (LinearLayout)findViewById(R.id.ll_moreday);
		ll_yesterday = (LinearLayout)findViewById(R.id.ll_yesterday);
		ll_today = (LinearLayout)findViewById(R.id.ll_today);
		back = (Button)findViewById(R.id.record_backbtn);
		sv_today = (ScrollView)findViewById(R.id.sv_today);
		sv_yesterday  = (ScrollView)findViewById(R.id.sv_yesterday);
		sv_moreday = (ScrollView)findViewById(R.id.sv_moreday);
		
		ll_yuedu_title = (RelativeLayout)this.findViewById(R.id.ll_yuedu_title);
		if (!(Ratio == 1.0f && RatioV == 1.0f)) {
			ll_yuedu_title.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*480), (int)(RatioV*88)));
			ll_yesterday.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*480), (int)(RatioV*60)));
			ll_today.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*480), (int)(RatioV*60)));
			ll_moreday.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*480), (int)(RatioV*60)));
			
			sv_moreday.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*435),
		    		android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			// The margin is set on params already attached in onCreate, so it is in place before
			// the first layout pass.
			LinearLayout.LayoutParams lpm = (LinearLayout.LayoutParams)sv_moreday.getLayoutParams();
			lpm.leftMargin = (int)(Ratio*23);
			sv_yesterday.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*435),
		    		android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams lpm1 = (LinearLayout.LayoutParams)sv_yesterday.getLayoutParams();
			lpm1.leftMargin = (int)(Ratio*23);
			
			sv_today.setLayoutParams(new LinearLayout.LayoutParams((int)(Ratio*435),
		    		android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams lpm2 = (LinearLayout.LayoutParams)sv_today.getLayoutParams();
			lpm2.leftMargin = (int)(Ratio*23);
		}
	}
	
	class HttpThread extends Thread{
		// The request and section this thread was made for.
		int id = request;
		int day = type;

		public void dostart(){
			this.start();
		}

		@Override
		public void run() {	
			super.run();
			try {
				// Asks for the first page of up to ten records for Util.uid and the captured day;
				// the reply's data field is read as a string and parsed into an array.
				String  json = JSONProvider.getJSONData("http://api.comicreader.example/space/space/get_myRead_list/?uid="+
															Util.uid+"&page=1&pageSize=10&day="+day);
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
				
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = id;
				msg.obj = jsonArray;
				// arg1 carries this thread's id so the handler can tell whether a newer request
				// has started.
				handler.sendMessage(msg);

			} catch (Exception e) {
				// Any network or parse failure is only logged and no message is sent, so the
				// section stays empty and no toast appears.
				Log.e("Record", String.valueOf(e));
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		// clicking the already selected section toggles it; another section loads its records
		switch (v.getId()) {
		case R.id.ll_moreday:
			// Collapsing is just this clearing: with today open, tapping today clears it and sets
			// openFlag false; tapping it again sets it true and sends a new request.
			yesterday.removeAllViews();
            moreday.removeAllViews();
            today.removeAllViews();
			if (type == 3) {
				if(openFlag){
					openFlag = false;
				}else{
					openFlag = true;
					startHandler();
				}
			}else{
				openFlag = true;
				type = 3;
				startHandler();
			}
			break;
		case R.id.ll_today:
			yesterday.removeAllViews();
            moreday.removeAllViews();
            today.removeAllViews();
			if (type == 1) {
				if(openFlag){
					openFlag = false;
				}else{
					openFlag = true;
					startHandler();
				}
			}else{
				openFlag = true;
				type = 1;
				startHandler();
			}
			break;
		case R.id.ll_yesterday:
			yesterday.removeAllViews();
            moreday.removeAllViews();
            today.removeAllViews();
			if (type == 2) {
				if(openFlag){
					openFlag = false;
				}else{
					openFlag = true;
					startHandler();
				}
			}else{
				openFlag = true;
				type = 2;
				startHandler();
			}
			break;
		case R.id.record_backbtn:
			finish();
			break;
		default:
			break;
		}
		
	}
	
}
