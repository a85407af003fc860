package com.ixbevel.ishangman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one page of up to 30 comments for the comic whose id arrives in the intent. The spinner
 * lists 30-comment ranges built from Opus.pinglun_num; picking one clears the list, records the
 * page in prepage and starts an HttpThread. That thread downloads the page JSON and every avatar,
 * and turns each message's HTML into text through imgGetter, which maps numbered emoticons to
 * Util.images resources and downloads other pictures. It sends message 1 carrying the page number
 * and results; the handler drops answers for pages no longer picked and builds one row per comment
 * with setPinglun, whose sizes scale by Ratio and RatioV from rootActivity.
 */
public class Comment extends rootActivity implements AdapterView.OnItemSelectedListener{

	LinearLayout comment_layout;
	RelativeLayout comment_title_layout;
	LinearLayout comment_pinglun_layout;
	ScrollView scrollview;
	Spinner spinner;
	Button backbtn;
	Handler handler;
	JSONArray jsonArray;
	JSONObject jsonObject;
	String url;
	TextView num_pinglun;
	LinearLayout opus_item;
	/**
	 * One-based page number currently chosen in the spinner; the request thread copies it when
	 * built.
	 */
	int prepage = 1;
	
	ImageView img1;
	ImageView img2;
	ImageView img3;
	
	/*
	 * 解析html文本中的自定义表情字符串为表情显示，其他图片从网络加载
	 * */
	Html.ImageGetter imgGetter = new Html.ImageGetter()
	{
	 @Override
	  public Drawable getDrawable(String source)
	 {
	  Drawable drawable = null;
	   int width = 0;
	   int heigth = 0;
	   boolean isbiaoqing = false;
	   try
	   {
	    // The emoticon number is the text between the last "a" and the last four characters, e.g.
	    // ".../a12.gif" gives "12"; if parsing or the array lookup throws, the source is
	    // downloaded instead.
	    String biaoqing = source.substring(source.lastIndexOf("a")+1,source.length()-4);
	    drawable = getResources().getDrawable(Util.images[Integer.parseInt(biaoqing)]);
	    isbiaoqing = true;
	   }
	   catch(Exception e)
	   {
	    try
	        {
	     HttpURLConnection connetion = (HttpURLConnection) new URL(source)
	       .openConnection();
	     connetion.connect();

	     InputStream is = connetion.getInputStream();
	     Bitmap bmp = BitmapFactory.decodeStream(is);

	     drawable = new BitmapDrawable(bmp);

	     // Raw pixel size of the downloaded picture, used for scaling below; emoticons leave these
	     // at 0.
	     width = bmp.getWidth();
	     heigth = bmp.getHeight();
	    }
	    catch(Exception e1)
	    {
	     e1.printStackTrace();
	     // On a failed download no drawable is given for this source and nothing else is tried.
	     return null;
	    }
	   }
	   
	   // Wide pictures are capped at 315 design pixels, keeping aspect ratio: width 630, height
	   // 420 and Ratio 1.0 give rate 1.5 and bounds 315 by 210.
	   if(!isbiaoqing && width > 315)
	   {
	    double rate = (double)width/heigth;
	    drawable.setBounds(0, 0, (int) (315*Ratio), (int) ((315*Ratio)/rate));
	   }
	   else if(!isbiaoqing)
	   {
	    // Narrower pictures scale width by Ratio and height by RatioV separately; emoticons keep
	    // their intrinsic size.
	    drawable.setBounds(0, 0, (int)(width*Ratio), (int)(heigth*RatioV));
	   }
	   else
	   {
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	   }
	   return drawable;
	  }
	 }; 
	
	/**
	 * Picks the thread's branch: 1 fetches url and then restarts this screen through message 2;
	 * any other value loads the chosen page.
	 */
	int type = 0;
	boolean result = false;
	boolean flag = true;

	/**分页评论数据**/
	List<Bitmap> itemIMGList;
	List<Bitmap> pinglunIMGList;
	List<CharSequence> pinglunTextList;
	
	LayoutInflater inflater=null;
	View layout=null;
	PopupWindow pop=null;
	
	ImageView img4=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		comment_layout = (LinearLayout)findViewById(R.id.comment_layout);
		comment_title_layout = (RelativeLayout)findViewById(R.id.comment_title_layout);
		comment_pinglun_layout = (LinearLayout)findViewById(R.id.comment_pinglun_layout);
		
		scrollview = (ScrollView)findViewById(R.id.ScrollView01);
		spinner = (Spinner)findViewById(R.id.spinner);
		num_pinglun = (TextView)findViewById(R.id.num_pinglun);
		// Opus.pinglun_num is the total comment count left by the Opus screen.
		num_pinglun.setText(""+Opus.pinglun_num);
		opus_item = (LinearLayout)findViewById(R.id.opus_item);
		backbtn = (Button)findViewById(R.id.comment_backbtn);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// One entry per full 30 comments, plus one for any remainder: with 65 comments the entries
		// are "1-30", "31-60" and "61-90".
		for(int i=0;i<Opus.pinglun_num/30;i++){
			adapter.add((i*30+1) + "-" + (i*30+30));
		}
		if(Opus.pinglun_num%30>0)
			adapter.add((Opus.pinglun_num/30*30+1) + "-" + (Opus.pinglun_num/30*30+30));
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		
		// Layout sizing needs the views found above, so it runs after them.
		Translate();
	}
	
	private void Translate() {
		// Sizes are written for a 480-wide design and scaled by Ratio horizontally and RatioV
		// vertically.
		android.widget.FrameLayout.LayoutParams comment_layout_params = new android.widget.FrameLayout.LayoutParams((int)(480 * Ratio),(int)(762*RatioV));
		comment_layout.setLayoutParams(comment_layout_params);
		
		android.widget.LinearLayout.LayoutParams comment_title_layout_params = new android.widget.LinearLayout.LayoutParams((int)(480 * Ratio),(int)(88*RatioV));
		comment_title_layout.setLayoutParams(comment_title_layout_params);
		
		android.widget.LinearLayout.LayoutParams spinner_params = new android.widget.LinearLayout.LayoutParams((int)(113*Ratio),(int)(42*RatioV));
		spinner_params.setMargins((int)(100*Ratio), 0, 0, 0);
		spinner.setLayoutParams(spinner_params);
		spinner.setPadding((int)(30*Ratio), 0, 0, 0);
		
		android.widget.LinearLayout.LayoutParams scrollview_params = new android.widget.LinearLayout.LayoutParams((int)(480 * Ratio),LayoutParams.WRAP_CONTENT);
		scrollview_params.setMargins(0, (int)(5*RatioV), 0, 0);
		scrollview.setLayoutParams(scrollview_params);
		
		android.widget.FrameLayout.LayoutParams comment_pinglun_layout_params = new android.widget.FrameLayout.LayoutParams((int)(480 * Ratio),LayoutParams.WRAP_CONTENT);
		comment_pinglun_layout.setLayoutParams(comment_pinglun_layout_params);
		
		android.widget.LinearLayout.LayoutParams opus_item_params = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		opus_item_params.setMargins((int)(25*Ratio), 0, 0, 0);
		opus_item.setLayoutParams(opus_item_params);
		backbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Comment.this.finish();
			}
		});
	}

	/**
	 * A Spinner also reports its initial selection, so page 1 loads through here when the screen
	 * opens.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows of the previous page are cleared at once, before the new page arrives.
		opus_item.removeAllViews();
		prepage = position+1;
		startHandler();
	}
	
	
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	
	
	/**生成评论样式 **/
	private LinearLayout setPinglun(int i) throws Exception {
		// Builds row i from the jsonObject field and index i of pinglunIMGList and
		// pinglunTextList, so the caller must set jsonObject to element i first; a missing
		// "dateline", "name" or "source" key throws, and the caller skips that row.
		LinearLayout ll=new LinearLayout(this);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(460*Ratio),LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ImageView imgv=new ImageView(this);
		// The avatar is square, both sides scaled by Ratio.
		LinearLayout.LayoutParams lp_img=new LinearLayout.LayoutParams((int)(50*Ratio),(int)(50*Ratio));
		imgv.setImageBitmap(pinglunIMGList.get(i));
		imgv.setLayoutParams(lp_img);
		ll.addView(imgv);
		
		LinearLayout ll_item=new LinearLayout(this);
		android.widget.LinearLayout.LayoutParams lp_item=new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll_item.setLayoutParams(lp_item);
		ll_item.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll2=new LinearLayout(this);
		android.widget.LinearLayout.LayoutParams lp2=new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(30*RatioV));
		ll2.setLayoutParams(lp2);
		ll2.setGravity(Gravity.CENTER_VERTICAL);
		// Each row is three stacked strips, top, center and bottom, each with its own background
		// piece.
		ll2.setBackgroundResource(R.drawable.zuopin_pinglun_top);
		
		TextView time=new TextView(this);
		time.setText(Util.dateFormat(jsonObject.getInt("dateline")));
		time.setTextSize(12);
		
		TextView user=new TextView(this);
		user.setWidth((int)(230*Ratio));
		user.setText("      "+jsonObject.getString("name"));
		user.setTextColor(Color.BLACK);
		user.setTextSize(10);
		user.setTypeface(null, Typeface.BOLD);
		
		
		ll2.addView(user);
		ll2.addView(time);
		ll_item.addView(ll2);
		
		LinearLayout ll3=new LinearLayout(this);
		LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll3.setLayoutParams(lp3);
		ll3.setBackgroundResource(R.drawable.zuopin_pinglun_center);
		ll3.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView txv_pinlun=new TextView(this);
		txv_pinlun.setWidth((int)(315*Ratio));
		// Built by the request thread (fromHtml, whose imgGetter may fetch a picture).
		txv_pinlun.setText(pinglunTextList.get(i));
		txv_pinlun.setTextColor(Color.BLACK);
		
		ll3.addView(txv_pinlun);
		ll_item.addView(ll3);
		
		LinearLayout ll4=new LinearLayout(this);
		
		ll4.setLayoutParams(lp3);
		ll4.setBackgroundResource(R.drawable.zuopin_pinglun_bottom);
		
		TextView txv_laiyuan=new TextView(this);
		txv_laiyuan.setWidth((int)(315*Ratio));
		// A source of 1 marks a comment from the Android client; any other value is labelled as
		// from the web page.
		txv_laiyuan.setText("       "+(jsonObject.getInt("source")==1?"来自:android客户端":"来自网页"));
		txv_laiyuan.setTextSize(10);
		ll4.addView(txv_laiyuan);
		ll_item.addView(ll4);
		ll.addView(ll_item);
		
		return ll;
	}
	
	private void startHandler() {
		// A new Handler replaces the field on each page change; threads send through the field
		// when they finish, so every answer reaches the newest handler, and the page check below
		// filters it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
					// pinglunIMGList index i matches jsonArray index i. A row that fails to build
					// is skipped, and the rest still show. The answer for a page no longer picked
					// is dropped.
					case 1:
						if (msg.arg1 != prepage) break;
						Object[] page = (Object[]) msg.obj;
						jsonArray = (JSONArray) page[0];
						pinglunIMGList = (List<Bitmap>) page[1];
						pinglunTextList = (List<CharSequence>) page[2];
						for(int i=0;i<jsonArray.length();i++)
						{
							try{
								jsonObject = (JSONObject) jsonArray.get(i);
								opus_item.addView(setPinglun(i));
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					break;
					case 2:
						// Reopens this screen for the same comic id and closes the current one,
						// which reloads from the first spinner entry.
						Intent intent = new Intent();
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.setClass(Comment.this, Comment.class);
						startActivity(intent);
						finish();
					break;
				}
			}
		};
		// Each page change starts its own thread, so several may run at once; only the answer
		// matching prepage is shown.
		HttpThread thread = new HttpThread(handler);
		thread.doStart();
	}
	
	
	class HttpThread extends Thread {
        public HttpThread(Handler hander) {
        }

        // The page picked when this thread was made; its rows and pictures go with its message.
        int prepage = Comment.this.prepage;

        public void doStart() {
            start();
        }

        public void run() {
            super.run();
            // In this branch message 2 is sent whether the fetch succeeds or throws, and type goes
            // back to 0 either way.
            if(type == 1)
            {
            	try {
					JSONProvider.getJSONData(url);
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
					type = 0;
				} catch (Exception e) {
					type = 0;
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
            }
            else
            {
	            try {
	            	Message msg = new Message();
	                // Requests page prepage with 30 comments per page for the comic id from the
	                // intent.
	                String jsonData=JSONProvider.getJSONData("http://api.comicsite.example/member/comment_controller/latest_comment_list/?prepage="+prepage+"&pagesize=30&idtype=cartoon&id="+getIntent().getStringExtra("id"));
	                Log.i("AppLog", "http://api.comicsite.example/member/comment_controller/latest_comment_list/?prepage="+prepage+"&pagesize=30&idtype=cartoon&id="+getIntent().getStringExtra("id"));
	                JSONObject jsonObject = new JSONObject(jsonData);
	                // When the result is "false", no message is sent and the list stays empty
	                // after the earlier clear.
	                if (!jsonObject.getString("result").equals("false")) {
	                	JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
	                	List<Bitmap> pinglunIMGList=new ArrayList<Bitmap>();
	                	List<CharSequence> pinglunTextList = new ArrayList<CharSequence>();
	                	// Every avatar and every picture in a message is downloaded before message 1
	                	// is sent, so the UI thread only builds views.
	                	for(int i=0;i<jsonArray.length();i++)
						{
	                		pinglunIMGList.add(Util.getHTTPIMG(jsonArray.getJSONObject(i).getString("face_url")));
	                		// fromHtml calls imgGetter synchronously for each img tag, so every
	                		// picture download runs on this thread rather than the UI thread.
	                		pinglunTextList.add(Html.fromHtml(jsonArray.getJSONObject(i).getString("message"), imgGetter, null));
						}
	                	msg.what = 1;
	                	msg.arg1 = prepage;
	                	// The three results travel together in one message, so the handler never
	                	// mixes lists from different pages.
	                	msg.obj = new Object[] { jsonArray, pinglunIMGList, pinglunTextList };
						handler.sendMessage(msg);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back closes the screen; the method still returns false.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return false;
	}
}
