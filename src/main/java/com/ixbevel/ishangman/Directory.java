package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the chapters of the comic whose id arrives in the intent. HttpThread downloads the chapter
 * JSON array into the jsonArray field and sends message 1, and the handler on the UI thread calls
 * setText, which adds one TextView per chapter whose view id is its array index. Tapping a chapter
 * opens ismRead with that chapter's id and closes this screen; Back returns to Opus with the comic
 * id.
 */
public class Directory extends Activity implements View.OnClickListener
{
	LinearLayout mulu_list;
	TextView mulu_title;
	
	Handler handler;
	String id;
	JSONArray jsonArray;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory);
		
		initialView();
		id = getIntent().getStringExtra("id");
		startHandler();
	}
	
	private void initialView() {
		mulu_list = (LinearLayout)findViewById(R.id.mulu_list);
		mulu_title = (TextView)findViewById(R.id.mulu_title);
	}
	
	private void setText() {
		
		// The heading joins Opus.title with the chapter count.
		mulu_title.setText(Opus.title+"共"+jsonArray.length()+"涨");
		for(int i=0;i<jsonArray.length();i++) {
			try 
			{
				JSONObject jsonObject = (JSONObject)jsonArray.get(i);
				TextView muluItem = new TextView(this);
				muluItem.setText("第"+(i+1)+"章    "+jsonObject.getString("Title")+"  ["+jsonObject.getString("total_page")+"P]");
				// The view id is the chapter's array index, which onClick uses to look the chapter
				// up again.
				muluItem.setId(i);
				muluItem.setTextSize(20);
				muluItem.setOnClickListener(this);
				mulu_list.addView(muluItem);
				// An empty TextView serves as a spacer between chapters.
				TextView t = new TextView(this);
				t.setText("");
				mulu_list.addView(t);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public void startHandler()
	{
		handler=new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what) 
				{
					case 1:
						setText();
						break;
				}
			}
		};
		HttpThread thread=new HttpThread();
		thread.dostart();
	}
	
	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent(this,ismRead.class);
			// Works only after setText has run, since views exist only for indices of the loaded
			// array.
			JSONObject jsonObject = (JSONObject)jsonArray.get(v.getId());
			intent.putExtra("id", jsonObject.getString("id"));
			startActivity(intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	class HttpThread extends Thread
	{
		public void dostart()
		{
			start();	
		}
		
		public void run()
		{
			super.run();
			try {
				String jsonData;
				jsonData = JSONProvider.getJSONData("http://api.comicsite.example/comic/comic_controller/get_comic_chapter_list/?mid="+id);
				// The field is written on this background thread before message 1 is sent, so
				// setText reads the complete array.
				jsonArray = new JSONArray(jsonData);
				Message msg1 = new Message();
				msg1.what = 1;
				handler.sendMessage(msg1);
			} catch (Exception e) {
				// String.valueOf: an exception may carry no message, which Log refuses.
				Log.e("AppLog", String.valueOf(e));
			}
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens Opus again with the same comic id and closes this screen, then returns
			// false.
			Intent intent = new Intent();
			intent.putExtra("id",getIntent().getStringExtra("id"));
			intent.setClass(Directory.this, Opus.class);
			startActivity(intent);
			finish();
		}
		return false;
	}
	
}
