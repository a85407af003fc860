/*
 * Shows one comic's detail screen, keyed by the "id" intent extra, and lets the user collect it,
 * start or resume reading, post a comment and queue chapters for download. onCreate sizes the
 * views for the screen and starts the detail fetch. When that fetch finishes, it starts the
 * chapter-list task, fills the header from jsonObject, loads the cover and then loads the first
 * page of comments. Comment pages are fetched one at a time, tracked by prepage, and a second
 * request probes the next page to decide whether the "more" control shows. Several fields are
 * shared between steps and overwritten along the way: jsonArray, jsonObject and
 * jsonDirectoryArray, plus the static id, author and title.
 */
package com.ixbevel.ishangman;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;
import com.ixbevel.ishangman.weibo.CommentActivity;
import com.ixbevel.ishangman.weibo.WeiboInfoActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one comic; it handles clicks for every control it registers itself, while the
 * download button and the chapter cells use their own listeners.
 */
public class Opus extends rootActivity implements View.OnClickListener {
	
	ImageView opus_image,opus_reload,btn_shoucang,pinglun_fabiao,startread;
	ScrollView scrollView;
	TextView opus_title,opus_author,opus_introduce,num_pinglun,pinglun_show;
	LinearLayout pinglun_gengduo,opus_item,pinglunContent,zuopinTitlepic,chapter_lin,top_part;
	LinearLayout opus_cover_image;
	
	ImageView download;
	/**
	 * Static, so the value outlives this instance and can be read through the class; each onCreate
	 * overwrites it from the "id" extra.
	 */
	public static String id;
	public static String authorid;
	public static String author;
	public static String bitmapstr;
	LinearLayout update_directory;
	JSONArray jsonArray;
	JSONArray jsonDirectoryArray;
	JSONObject jsonObject,jsonObject_next;
	String url,firstChapter,lastChapter;
	String chapterID;
	String[] directoryArrayTitle,directoryArrayTitle_DX;
	TextView text,text1,text2,text3;
	Bitmap bitmap;
	
	AsyncImageLoader asyncImageLoader;
	
	 /**
	  * Number of the last comment page requested; 0 means none yet, and loadPingLun increments it
	  * before building the URL, so the first request asks for page 1.
	  */
	 int prepage = 0 ;

	/**
	 * Set once the first comment load has faded the teaser in, so later pages don't replay the
	 * animation; a reload clears it.
	 */
	private boolean loadFlag = false;
	/**
	 * Guards the reload button: set on tap, cleared at the end of the comment probe, so taps in
	 * between are ignored.
	 */
	private boolean reloadFlag = false;
	
	/**
	 * Saved reading position: chapter id and page, from the "chapter,page" record in onResume or
	 * set to the first chapter when the comic is collected; a null chapter means start from
	 * firstChapter.
	 */
	private String cur_chapter;
	private int cur_page;
	
	View viewFooter;
	LinearLayout footerProgressBarLayout;	
	Button footerButton;
	
	/**
	 * Avatars and rendered texts for the current comment page, built in the background and read by
	 * index in setPinglun, so both must stay aligned with jsonArray.
	 */
	List<Bitmap> pinglunIMGList;
	List<CharSequence> pinglunTextList;
	
	/**
	 * Horizontal and vertical scale factors copied from the base activity, used to multiply the
	 * layout sizes in this file.
	 */
	private static float Ratio,RatioV;
	
	private shangManUserDataDaoImpl userdata;
	/**
	 * True when the signed-in user's local collection record exists or was just added; it decides
	 * whether the "mid" extra goes to the reader.
	 */
	private boolean isshoucang;
	private shangManUserData mud;
	
	/**
	 * Comment total from the detail info; the comment teaser fades in only when it is non-zero.
	 */
	private int pinglunCount = 0;
	public static int pinglun_num;
	public static String title;
	
	ismAsyncTask task;
	
	Handler handler;
	
	/**
	 * Mode read by HttpThread; the comment "more" click sets it to 3.
	 */
	int type = 0;
	String message = null;
	
	/**
	 * Order matters: the DAO and the scale factors must exist before initialView uses Ratio and
	 * before onResume queries the collection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        setContentView(R.layout.opus);
        asyncImageLoader = new AsyncImageLoader();
        userdata = new shangManUserDataDaoImpl(this);
        Ratio = super.Ratio;
        RatioV = super.RatioV;
		id = getIntent().getStringExtra("id");
        initialView();
        loadViewByData();
	}
	
	private void loadViewByData() {
		
	    initLoad();
		
		download.setOnClickListener(new MyDownload());
		
		// The footer is a loading row that loadPingLun adds to the comment list; only its progress
		// part is shown.
		viewFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.other_listview_footer_more, null);
		
		footerButton = (Button)viewFooter.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		footerProgressBarLayout = (LinearLayout)viewFooter.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on every return to the screen, so the collect and read buttons reflect changes made
	 * elsewhere, such as signing in or reading on.
	 */
	@Override
	protected void onResume() {
		if(Util.uid!=0){
			mud = new shangManUserData();
			mud.setUid(Util.uid);
			mud.setMid(id);
			if(userdata.isExists(mud)){
				isshoucang = true;
				// Screen size picks the icon variant: 960 high or 540 wide uses the 540 set, 480
				// high or 320 wide the 320 set, anything else the 480 set.
				if(screenHeight==960.0f||screenWidth==540.0f){
					btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_540);
				}else if(screenHeight==480.0f||screenWidth==320.0f){
					btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_320);
				}else{
					btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_480);
				}
				// "0,0" means no saved position; otherwise it is split on the comma, so "123,4"
				// gives chapter "123" and page 4.
				String continueread = userdata.GetContinueRead(mud);
				if(!continueread.equals("0,0")){
					startread.setBackgroundResource(R.drawable.acmic_yuedujixu);
					StringTokenizer stk = new StringTokenizer(continueread,",");
					cur_chapter = stk.nextToken();
					cur_page = Integer.parseInt(stk.nextToken());
				}
			}
		}else{
			if(screenHeight==960.0f||screenWidth==540.0f){
				btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_540_a);
			}else if(screenHeight==480.0f||screenWidth==320.0f){
				btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_320_a);
			}else{
				btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_480_a);
			}
			startread.setBackgroundResource(R.drawable.acmic_yuedukaishi);
		}
		super.onResume();
	}
	
	/**
	 * The fetch runs in the task's initLoad and the views are filled in initEnd; cancelling the
	 * task closes the activity.
	 */
	private void initLoad() {
		task = new ismAsyncTask(this);
		task.execute(new Util.activityLoad() {
			
			@Override
			public void onCancel() {
				finish();
			}
			
			@Override
			public void initLoad() {
				try {
					String json = JSONProvider.getJSONData("http://api.mangahub.example/comic/comic_controller/get_comic_detail_info/?mid="+id);
					
					// The detail reply is an array whose first element holds the comic; any
					// failure is swallowed, so the fields keep their earlier values, which are
					// null on a first load.
					jsonArray = new JSONArray(json);
					jsonObject = (JSONObject)jsonArray.get(0);
					authorid = jsonObject.getString("uid");
					author = jsonObject.getString("author");
					bitmapstr = "http://img.mangahub.example/comic/"+jsonObject.getString("cover");
				} catch (Exception e) {
				}
			}
			
			@Override
			public void initEnd() {
				dismissDialog();
				getDirectoryArray();
				setInfo();

				// If the loader already holds the cover, it is set right away; otherwise the
				// callback sets it when the download ends.
				Drawable cachedImage = asyncImageLoader.loadDrawable(bitmapstr,
		                 new AsyncImageLoader.ImageCallback() {
		         public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		         	opus_image.setImageDrawable(imageDrawable);
		                
		         }
		        });
				if (cachedImage != null) {
					opus_image.setImageDrawable(cachedImage);
		        }
				// Must come after setInfo: the comment code reuses jsonObject for each comment,
				// and setInfo has already copied the detail values it needs.
				loadPingLun();
			}
		});
	}
	
	/**
	 * Requests the next comment page; prepage is pre-incremented, so after a reload reset the
	 * request is for page 1 again.
	 */
	private void loadPingLun() {
		// The footer shows while a page of comments loads; another tap then waits for it.
		if (viewFooter.getParent() != null) return;
		opus_item.addView(viewFooter);
		String url;
		url = "http://api.mangahub.example/member/comment_controller/latest_comment_list/?idtype=cartoon";
		url += "&id="+id;
		url += "&prepage="+String.valueOf(++prepage);
		pinglunAsyncTask pTask = new pinglunAsyncTask();
		pTask.execute(url); 
	}
	
	private void initialView() {
		scrollView = (ScrollView)findViewById(R.id.ScrollView01);
		top_part = (LinearLayout)this.findViewById(R.id.opus_toppart_lin);
		download = (ImageView) findViewById(R.id.opus_download_btn);
		opus_reload = (ImageView)this.findViewById(R.id.opus_reload);
		opus_reload.setOnClickListener(this);
		
		btn_shoucang = (ImageView)this.findViewById(R.id.btn_shoucang);
		btn_shoucang.setOnClickListener(this);
		startread = (ImageView)this.findViewById(R.id.startread);
		startread.setOnClickListener(this);
		pinglun_fabiao = (ImageView)this.findViewById(R.id.pinglun_fabiao);
		pinglun_fabiao.setOnClickListener(this);
    
		opus_title = (TextView) findViewById(R.id.opus_title);
		opus_author = (TextView) findViewById(R.id.opus_author);
		opus_introduce = (TextView) findViewById(R.id.opus_introduce);
		opus_image = (ImageView) findViewById(R.id.opus_image);
		opus_image.setOnClickListener(this);
		
		opus_item = (LinearLayout)findViewById(R.id.opus_item);
		
		update_directory = (LinearLayout)findViewById(R.id.update_directory);
		update_directory.setOnClickListener(this);
		pinglun_gengduo = (LinearLayout)findViewById(R.id.pinglun_gengduo);		
		zuopinTitlepic = (LinearLayout)this.findViewById(R.id.zuopinTitlepic);
		opus_cover_image = (LinearLayout)this.findViewById(R.id.opus_cover_image);
		pinglunContent = (LinearLayout)this.findViewById(R.id.pinglunContent);
		pinglunContent.setOnClickListener(this);
		chapter_lin = (LinearLayout)findViewById(R.id.opus_chapter_linearlayout);
		opus_author.setOnClickListener(this);
		
		num_pinglun = (TextView)findViewById(R.id.num_pinglun);
		pinglun_show = (TextView)findViewById(R.id.pinglun_show);
		
		//计算图片宽高
		float imgHeight = 85*RatioV;
		LinearLayout.LayoutParams imgll;
		// Layout sizes are scaled only when the screen differs from the base size in Util; on the
		// base size the XML values stay.
		if(screenWidth!=Util.baseWidth||screenHeight!=Util.baseHeight){
			LinearLayout.LayoutParams ll;
			RelativeLayout.LayoutParams rl;
			int leftm=(int) (25*Ratio);
			ll = (LinearLayout.LayoutParams) zuopinTitlepic.getLayoutParams();	
			ll.leftMargin = leftm;
			ll.topMargin = (int) (25*RatioV);
			
			ll = (LinearLayout.LayoutParams) opus_introduce.getLayoutParams();
			ll.leftMargin = leftm;
			ll.width = (int) (430*Ratio);
			
			rl = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
			// The scroll area gets 690 scaled units on 960-high screens and 685 elsewhere.
			if(screenHeight==960.0f){
				rl.height = (int) (690*super.RatioV);
			}else{
				rl.height = (int) (685*super.RatioV);
			}
			
			ll = (LinearLayout.LayoutParams) opus_item.getLayoutParams();
			ll.leftMargin = leftm;
			
			ImageView otherimg = (ImageView)findViewById(R.id.opus_otherimg);
			rl = (RelativeLayout.LayoutParams)otherimg.getLayoutParams();
			rl.height = (int) (80*super.RatioV);
			
			RelativeLayout bottomlayout = (RelativeLayout)findViewById(R.id.opus_bottomlayout);
			rl = (RelativeLayout.LayoutParams)bottomlayout.getLayoutParams();
			rl.height = (int) (90*super.RatioV);
			
			LinearLayout otherlin = (LinearLayout)findViewById(R.id.opus_otherlinlayout);
			rl = (RelativeLayout.LayoutParams)otherlin.getLayoutParams();
			rl.height = (int) (85*super.RatioV);
			
			LinearLayout lin1 = (LinearLayout)findViewById(R.id.opus_lin1);
			LinearLayout lin2 = (LinearLayout)findViewById(R.id.opus_lin2);
			LinearLayout lin3 = (LinearLayout)findViewById(R.id.opus_lin3);
			LinearLayout lin4 = (LinearLayout)findViewById(R.id.opus_lin4);
			ll = (LinearLayout.LayoutParams) lin1.getLayoutParams();	
			ll.width = (int)(120*super.Ratio);
			ll = (LinearLayout.LayoutParams) lin2.getLayoutParams();	
			ll.width = (int)(120*super.Ratio);
			ll = (LinearLayout.LayoutParams) lin3.getLayoutParams();	
			ll.width = (int)(120*super.Ratio);
			ll = (LinearLayout.LayoutParams) lin4.getLayoutParams();	
			ll.width = (int)(120*super.Ratio);
			
			pinglun_gengduo.setLayoutParams(new LinearLayout.LayoutParams((int)(455*Ratio),(int)(100*Ratio)));
			opus_cover_image.setLayoutParams(new LinearLayout.LayoutParams((int)(160*Ratio),(int)(213*Ratio)));
			opus_image.setLayoutParams(new LinearLayout.LayoutParams((int)(150*Ratio),(int)(203*Ratio)));
			
			if(screenHeight==960.0f||screenWidth==540.0f){
				opus_reload.setBackgroundResource(R.drawable.acomic_zuopin_refresh_540_a);
				pinglun_fabiao.setBackgroundResource(R.drawable.acomic_zuopin_pinglun_540_a);
				btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_540_a);
				download.setBackgroundResource(R.drawable.shangman_xiazai_540);
				// Button width follows a 120:96 aspect from the scaled height; with RatioV 1 the
				// height is 85 and the width is (int)(85*120/96) = 106.
				imgll = new LinearLayout.LayoutParams((int)(imgHeight*120/96), (int)imgHeight);
			}else if(screenHeight==480.0f||screenWidth==320.0f){
				opus_reload.setBackgroundResource(R.drawable.acomic_zuopin_refresh_320_a);
				pinglun_fabiao.setBackgroundResource(R.drawable.acomic_zuopin_pinglun_320_a);
				btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_320_a);
				download.setBackgroundResource(R.drawable.shangman_xiazai_320);
				// 320-class screens use an 80:65 aspect instead, so a height of 85 gives a width
				// of (int)104.6 = 104.
				imgll = new LinearLayout.LayoutParams((int)(imgHeight*80/65), (int)imgHeight);
			}else{
				imgll = new LinearLayout.LayoutParams((int)(imgHeight*120/96), (int)imgHeight);
			}
		}else{
			imgll = new LinearLayout.LayoutParams((int)(imgHeight*120/96), (int)imgHeight);
		}
		
		// One LayoutParams object is shared by all four bottom buttons, so they get the same size
		// and centring.
		imgll.gravity = Gravity.CENTER_HORIZONTAL;
		opus_reload.setLayoutParams(imgll);	
		pinglun_fabiao.setLayoutParams(imgll);	
		btn_shoucang.setLayoutParams(imgll);	
		download.setLayoutParams(imgll);	
	}

	/**
	 * Copies the header fields from jsonObject while it still holds the detail info; firstChapter
	 * and lastChapter are saved for the read actions.
	 */
	private void setInfo() {
		try {
			opus_title.setOnClickListener(this);
			firstChapter = jsonObject.getString("firstChapter");
			lastChapter = jsonObject.getString("lastChapter");
			Log.i("opus_info",""+jsonObject.getInt("comment_num"));
			
			pinglun_show.setOnClickListener(this);
			// The count is stored twice: the instance copy drives the teaser fade, and the static
			// copy is readable through the class.
			pinglunCount = jsonObject.getInt("comment_num");
			pinglun_num = jsonObject.getInt("comment_num");
			num_pinglun.setText(""+pinglun_num);
			title = jsonObject.getString("Title");
			opus_title.setText(title);
			opus_author.setText(jsonObject.getString("author"));
			String summary = jsonObject.getString("Summary");
			// The summary counts as present if any character is not a space; an empty or all-space
			// summary gets the fallback text.
			if(summary!=null){
				boolean flag = false;
				for(int i = 0;i<summary.length();i++){
					if(!summary.substring(i, i+1).equals(" ")){
						flag = true;
						break;
					}
				}
				if(flag){
					opus_introduce.setText("内容简介:"+summary);
				}else{
					opus_introduce.setText("内容简介:暂无");
				}
			}else{
				opus_introduce.setText("内容简介:暂无");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the reader at chapterID, which the chapter click sets; "mmid" is always sent and "mid"
	 * only for collected comics, and Util.opus keeps a reference to this screen.
	 */
	public void gotoRead(){
		Intent intent  = new Intent(this,ismRead.class);
		intent.putExtra("id", chapterID);
		if(isshoucang){
			intent.putExtra("mid", id);
		}
		intent.putExtra("mmid", id);
		Util.opus = this;
		startActivity(intent);
	}
	
	/**
	 * Starts the chapter fetch; its rows are appended to chapter_lin, so a reload must clear that
	 * layout first.
	 */
	public void getDirectoryArray(){
		getDirectoryArrayTask pTask = new getDirectoryArrayTask();
		pTask.execute();  
	}
	
	/**
	 * Loads the chapter list in the background and builds a grid of four chapter cells per row in
	 * onPostExecute.
	 */
	public class getDirectoryArrayTask extends AsyncTask<String, Integer, String> {   
	    @Override  
	    protected String doInBackground(String... params) {
			try {
				String json = JSONProvider.getJSONData("http://api.mangahub.example/comic/comic_controller/get_comic_chapter_list/?mid="+id);
				
				jsonDirectoryArray = new JSONArray(json);
			} catch (Exception e) {
			}
	        return null;  
	    }    
	   
	    @Override    
	    protected void onCancelled() {    
	        super.onCancelled();    
	    }    
	   
	    @Override   
	    protected void onPostExecute(String result) {
	    	try {
				// If the fetch failed, jsonDirectoryArray is still null or stale; a null array
				// throws here, and the empty catch leaves the grid unbuilt.
				directoryArrayTitle = new String[jsonDirectoryArray.length()];
				directoryArrayTitle_DX = new String[jsonDirectoryArray.length()];
				int i;
				for(i =0;i<jsonDirectoryArray.length();i++){
					directoryArrayTitle[i] = jsonDirectoryArray.getJSONObject(i).getString("Title");
					// The second array holds the titles in reverse order: with 3 chapters, entry 0
					// goes to index 2.
					directoryArrayTitle_DX[jsonDirectoryArray.length()-1-i] = jsonDirectoryArray.getJSONObject(i).getString("Title");
				}
				int rows;
				int col = 0;
				// Rows are the ceiling of count/4: 8 chapters give 2 rows, 10 give 3.
				if (directoryArrayTitle.length % 4 == 0) {
					rows = directoryArrayTitle.length / 4;
				} else {
					rows = directoryArrayTitle.length / 4 + 1;
				}

				LayoutInflater inf = LayoutInflater.from(Opus.this);
				
				// Each cell's tag is its index in jsonDirectoryArray, and its label is that index
				// plus one. With 10 chapters the last row has tags 8 and 9, labelled 9 and 10, and
				// cells three and four stay empty.
				for (i = 0; i < rows; i++) {
					LinearLayout rollin = new LinearLayout(Opus.this);

					rollin = (LinearLayout) inf.inflate(
							R.layout.opus_chapter_item, null);
					text1 = new TextView(Opus.this);
					text1 = (TextView) rollin
							.findViewById(R.id.opus_chapter_item_text1);
					// col counts the cells filled in this row, so i*4+col is the next unused
					// index; it is reset to 0 after each row.
					if (i * 4 + 0 < directoryArrayTitle.length) {
						text1.setTag(i * 4 + 0);
						col++;
						text1.setText("第" + (i * 4 + col) + "章");
						text1.setOnClickListener(chapterClick);
					}
					text2 = new TextView(Opus.this);
					text2 = (TextView) rollin
							.findViewById(R.id.opus_chapter_item_text2);
					if (i * 4 + col < directoryArrayTitle.length) {
						text2.setTag(i * 4 + col);
						col++;
						text2.setText("第" + (i * 4 + col) + "章");
						text2.setOnClickListener(chapterClick);
					}
					text3 = new TextView(Opus.this);
					text3 = (TextView) rollin
							.findViewById(R.id.opus_chapter_item_text3);
					if (i * 4 + col < directoryArrayTitle.length) {
						text3.setTag(i * 4 + col);
						col++;
						text3.setText("第" + (i * 4 + col) + "章");
						text3.setOnClickListener(chapterClick);
					}
					text = new TextView(Opus.this);
					text = (TextView) rollin
							.findViewById(R.id.opus_chapter_item_text4);
					if (i * 4 + col < directoryArrayTitle.length) {
						text.setTag(i * 4 + col);
						col++;
						text.setText("第" + (i * 4 + col) + "章");
						text.setOnClickListener(chapterClick);
					}
					col = 0;
					// Cells are resized to 120 scaled units only off the base screen size.
					if(screenHeight!=Util.baseHeight||screenWidth!=Util.baseWidth){
						LinearLayout.LayoutParams itemll;
						itemll = (LinearLayout.LayoutParams)text1.getLayoutParams();
						itemll.width = (int)(120*Ratio);
						itemll = (LinearLayout.LayoutParams)text2.getLayoutParams();
						itemll.width = (int)(120*Ratio);
						itemll = (LinearLayout.LayoutParams)text3.getLayoutParams();
						itemll.width = (int)(120*Ratio);
						itemll = (LinearLayout.LayoutParams)text.getLayoutParams();
						itemll.width = (int)(120*Ratio);
					}
					chapter_lin.addView(rollin);
				}
			} catch (Exception e) {
			}
	    }    
	   
	    @Override   
	    protected void onProgressUpdate(Integer... values) {   
	    	 
	    }
	}
	
	/**
	 * Shared by every chapter cell: the cell's tag indexes jsonDirectoryArray to find the chapter
	 * id before opening the reader.
	 */
	private View.OnClickListener chapterClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// If the lookup fails, chapterID keeps its previous value and gotoRead still runs.
				chapterID = jsonDirectoryArray.getJSONObject((Integer)v.getTag()).getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			gotoRead();
		}
	};
	
	/**
	 * Fetches one comment page in the background, including each avatar bitmap and the rendered
	 * text, then adds the rows and probes the next page.
	 */
	public class pinglunAsyncTask extends AsyncTask<String, Integer, String> {   
	    @Override  
	    protected String doInBackground(String... params) {  
	    	String accept_url = null;
	    	try {
	    		accept_url = JSONProvider.getJSONData(params[0]);
	    		JSONObject jsonObject2 = new JSONObject(accept_url);
	    		// A "false" result clears jsonArray, so onPostExecute adds no rows for this page.
	    		if(!jsonObject2.getString("result").equals("false")){
	    			jsonArray = new JSONArray(jsonObject2.getString("data"));
	    			pinglunIMGList = new ArrayList<Bitmap>();
	    			pinglunTextList = new ArrayList<CharSequence>();
	    			for(int i=0;i<jsonArray.length();i++){
	    				pinglunIMGList.add(Util.getHTTPIMG(jsonArray.getJSONObject(i).getString("face_url")));
	    				// fromHtml's imgGetter may fetch a picture, so the text is built here too.
	    				pinglunTextList.add(Html.fromHtml(jsonArray.getJSONObject(i).getString("message"),imgGetter,null));
	    			}
	    		}else{
	    			jsonArray = null;
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return null;  
	    }
	   
	    @Override    
	    protected void onCancelled() {    
	        super.onCancelled();    
	    }    
	   
	    /**
	     * Runs after doInBackground, so the avatar and text lists match the jsonArray entries by
	     * index.
	     */
	    @Override   
	    protected void onPostExecute(String result) {
	    	// Page 1 replaces everything in the list, footer included, which also clears comments
	    	// left from before a reload; later pages only drop the footer and append below it.
	    	if (prepage == 1) {
				opus_item.removeAllViews();
			} else {
	    		opus_item.removeView(viewFooter);
			}
	    	if(jsonArray!=null){
	    		for(int i=0;i<jsonArray.length();i++){
	    			try {
		    			// setPinglun reads jsonObject, so it must point at comment i before each
		    			// row is built.
		    			jsonObject = (JSONObject)jsonArray.get(i);
	    				opus_item.addView(setPinglun(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	}
			
			// A second request for page prepage+1 decides whether the "more" control is shown; it
			// does not touch prepage.
			ismAsyncTask nextTask = new ismAsyncTask(Opus.this);
			nextTask.execute(new Util.activityLoad() {
				
				@Override
				public void onCancel() {
					
				}
				
				@Override
				public void initLoad() {
					try {
						String url_next;
						url_next = "http://api.mangahub.example/member/comment_controller/latest_comment_list/?idtype=cartoon";
						url_next += "&id="+id;
						url_next += "&prepage="+String.valueOf(prepage+1);
						jsonObject_next = new JSONObject(JSONProvider.getJSONData(url_next)); 
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void initEnd() {
					dismissDialog();
					
					try {
						if(!jsonObject_next.getString("result").equals("false")){
							JSONArray j = new JSONArray(jsonObject_next.getString("data"));
							// A full next page of 10 or more shows the "more" control; a shorter
							// page, a "false" result or a failed request hides it.
							if(j.length()>=10){
								pinglun_show.setVisibility(View.VISIBLE);
							}else{
								pinglun_show.setVisibility(View.GONE);
							}
						}else{
		    				pinglun_show.setVisibility(View.GONE);
						}
						if(!loadFlag){
							pinglunContent.clearAnimation();
							loadFlag = true;
							// On the first load, the teaser fades in over 1000 ms, but only when
							// the detail info reported comments.
							if(pinglunCount!=0){
								AlphaAnimation aa = new AlphaAnimation(0,1); 
								aa.setDuration(1000); 
								pinglunContent.setAnimation(aa); 
								pinglunContent.setVisibility(View.VISIBLE);
							}
						}
						// Cleared even if the probe threw earlier in this block, which would skip
						// this line; the catch only logs.
						reloadFlag = false;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	    }    
	   
	    @Override   
	    protected void onProgressUpdate(Integer... values) {
	    }
	}
	
	/**
	 * Builds one comment row: avatar on the left, then a vertical stack of name and time header,
	 * body text and source line. It throws if jsonObject lacks a field, and the caller then skips
	 * that row.
	 */
	private LinearLayout setPinglun(int i) throws Exception{
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(460*Ratio),LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		
		ImageView imgv = new ImageView(this);
		LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams((int)(50*Ratio),(int)(50*Ratio));
		imgv.setImageBitmap(pinglunIMGList.get(i));
		imgv.setLayoutParams(lp_img);
		ll.addView(imgv);
		
		LinearLayout ll_item = new LinearLayout(this);
		LinearLayout.LayoutParams lp_item = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_item.setLayoutParams(lp_item);
		ll_item.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout ll2 = new LinearLayout(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(30*RatioV));
		ll2.setLayoutParams(lp2);
		ll2.setGravity(Gravity.CENTER_VERTICAL);
		ll2.setBackgroundResource(R.drawable.zuopin_pinglun_top);
		
		
		TextView time = new TextView(this);
		time.setText(Util.dateFormat(jsonObject.getInt("dateline")));
		time.setTextSize(12);
		
		TextView user = new TextView(this);
		user.setWidth((int)(230*Ratio));
		user.setText("      "+jsonObject.getString("name"));
		user.setTextColor(Color.BLACK);
		user.setTextSize(10);
		user.setTypeface(null, Typeface.BOLD);
		
		ll2.addView(user);
		ll2.addView(time);
		ll_item.addView(ll2);
		
		LinearLayout ll3 = new LinearLayout(this);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll3.setLayoutParams(lp3);
		ll3.setBackgroundResource(R.drawable.zuopin_pinglun_center);
		ll3.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView txv_pinlun = new TextView(this);
		txv_pinlun.setWidth((int) (315*Ratio));
		txv_pinlun.setText(pinglunTextList.get(i));
		txv_pinlun.setTextColor(Color.BLACK);
		ll3.addView(txv_pinlun);
		ll_item.addView(ll3);
		
		LinearLayout ll4 = new LinearLayout(this);
		ll4.setLayoutParams(lp3);
		ll4.setBackgroundResource(R.drawable.zuopin_pinglun_bottom);
		
		TextView txv_laiyuan = new TextView(this);
		txv_laiyuan.setWidth((int) (315*Ratio));
		// A source value of 1 selects the first label; any other value selects the second.
		txv_laiyuan.setText("       "+(jsonObject.getInt("source")==1?"来自:android客户端":"来自网页"));
		txv_laiyuan.setTextSize(10);
		ll4.addView(txv_laiyuan);
		ll_item.addView(ll4);
		
		ll.addView(ll_item);

		return ll;
	}
	
	/**
	 * Resolves images inside comment HTML. A name whose text after the last 'a', minus a
	 * four-character extension, parses as an integer indexes the local Util.images table; anything
	 * else is downloaded from its URL.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter() {  
	    public Drawable getDrawable(String source) {  
	        Drawable drawable = null;
	        int width = 0,height=0;
	        boolean isbiaoqing = false;
	        try{
	        	// For a source ending "a12.gif" this yields "12" and the drawable at
	        	// Util.images[12]; a non-number or an out-of-range index throws and falls through
	        	// to the download.
	        	String biaoqing = source.substring(source.lastIndexOf("a")+1,source.length()-4);
	        	drawable = getResources().getDrawable(Util.images[Integer.parseInt(biaoqing)]);
	        	isbiaoqing = true;
	        }catch(Exception e){
	        	// A failed download returns null, which the Html parser is left to handle; the
	        	// inline image is then lost.
	        	try{
	        		HttpURLConnection connetion = (HttpURLConnection)new URL(source).openConnection();
		        	connetion.connect();
		        	Bitmap bmp = BitmapFactory.decodeStream(connetion.getInputStream());
		        	drawable = new BitmapDrawable(bmp);
		        	width = bmp.getWidth();
		        	height = bmp.getHeight();
		        	isbiaoqing = false;
	        	}catch(Exception ee){
	        		ee.printStackTrace();
	        		return null;
	        	}
	        }
	        // Downloaded images wider than 315 are fitted to 315 scaled units, keeping their
	        // aspect: 630×420 gives a ratio of 1.5 and bounds of 315*Ratio by 210*Ratio.
	        if(!isbiaoqing&&width>315){
	        	double bilv = (double)width/height;
	        	drawable.setBounds(0, 0, (int)(315*Ratio), (int) ((315*Ratio)/bilv));
	        }else if(!isbiaoqing){
	        	// Narrower downloads keep their pixel size, scaled by Ratio across and RatioV
	        	// down.
	        	drawable.setBounds(0, 0, (int)(width*Ratio), (int)(height*RatioV));  
	        }else{
	        	// Local table images use their intrinsic size with no scaling.
	        	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        }
	        
	        return drawable;  
	    }  
	};

	/**
	 * One Intent is made up front and each case fills it in as needed; some cases launch a
	 * separate Intent instead.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.btn_shoucang:
			// Collecting needs a signed-in user and a comic not yet collected; a signed-out user
			// is sent to Login, and an already collected comic does nothing.
			if(Util.uid!=0&&!isshoucang){
				// The local collection is capped: with 30 or more records a toast is shown instead
				// of the request.
				if(userdata.userDataCount(mud)<30){
					url = "http://api.mangahub.example/member/member_controller/set_member_bookshelf/?uid="+Util.uid+"&mid="+id; 
					ismAsyncTask task = new ismAsyncTask(this);
					task.execute(new Util.activityLoad() {
						
						@Override
						public void onCancel() {
						}
						
						@Override
						public void initLoad() {
							// Cleared first so a failed request is seen as null in initEnd and
							// nothing is stored locally.
							message = null;
							try {
								String json = JSONProvider.getJSONData(url,"");
								JSONObject object = new JSONObject(json);
								message = object.getString("data");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void initEnd() {
							if (message == null) {
								Toast.makeText(Opus.this, "收藏失败", 2000).show();
								return;
							}
							Toast.makeText(Opus.this, message, 2000).show();
							mud.setBname(opus_title.getText().toString());
							userdata.AddUserData(mud);
							isshoucang = true;
							// A new collection starts its saved position at the first chapter,
							// page 0.
							cur_chapter = firstChapter;
							cur_page = 0;
							if(screenHeight==960.0f||screenWidth==540.0f){
								btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_540);
							}else if(screenHeight==480.0f||screenWidth==320.0f){
								btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_320);
							}else{
								btn_shoucang.setBackgroundResource(R.drawable.acomic_zuopin_collect_480);
							}
						}
					});
					
				}else{
					Toast.makeText(this, "已经收藏了30部漫画，不能再收藏了。", 2000).show();
				}
			}else if(Util.uid==0){
				intent.setClass(this, Login.class);
				startActivity(intent);
			}
			break;
		// With no saved chapter the reader opens at firstChapter; otherwise it opens at the saved
		// chapter and page, and "mid" is always sent.
		case R.id.startread:
			if(cur_chapter==null){
				intent.putExtra("id", firstChapter);
				if(isshoucang){
					intent.putExtra("mid", id);
				}
			}else{
				intent.putExtra("id", cur_chapter);
				intent.putExtra("picpage", cur_page);
				intent.putExtra("mid", id);
			}
			intent.putExtra("mmid", id);
			SharedPreferences sharedPreferences = this.getSharedPreferences("shangman",
					Context.MODE_PRIVATE);
			// The first read ever, tracked by the "isFirstRead" preference defaulting to true,
			// goes to TransparentActivity once; the flag is then saved as false.
			boolean isFirstRead = sharedPreferences.getBoolean("isFirstRead", true);
			shangManUserDaoImpl htud = new shangManUserDaoImpl(this);
			if(isFirstRead){
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isFirstRead", false);
				editor.commit();
				intent.setClass(this, TransparentActivity.class);
			}else{
				intent.setClass(this, ismRead.class);
				Util.opus = this;
			}
			startActivity(intent);
			break;
		case R.id.pinglun_fabiao:
			// Util.isSend gates posting; when it is false a toast is shown and nothing else
			// happens.
			if(!Util.isSend){
				Toast.makeText(this, "请勿频繁发布", 3000).show();
			}else{
				if(Util.uid!=0){
					 // The comic's author id goes in "uid" and the signed-in user in "authorid";
					 // the URL ends with an empty message parameter and is passed to
					 // CommentActivity as "opusurl".
					 url = "http://api.mangahub.example/member/comment_controller/publish_comment_apply?uid="+authorid+"&id="+id+"&idtype=cartoon&authorid="+Util.uid+"&author="+author+"&source=1&message=";
						 WeiboInfoActivity.type = 4;
						 Intent intent1 = new Intent(this, CommentActivity.class);
						 intent1.putExtra("opusurl", url);
						 this.startActivity(intent1);
				}else{
					intent.setClass(this, Login.class);
					startActivity(intent);
				}
			}
			
			break;
		// Tapping the cover or the title always opens the first chapter, ignoring any saved
		// position, and uses the same one-time first-read redirect.
		case R.id.opus_image:
		case R.id.opus_title:
			intent.putExtra("id", firstChapter);
			if(isshoucang){
				intent.putExtra("mid", id);
			}
			intent.putExtra("mmid", id);
			sharedPreferences = this.getSharedPreferences("shangman",
					Context.MODE_PRIVATE);
			isFirstRead = sharedPreferences.getBoolean("isFirstRead", true);
			htud = new shangManUserDaoImpl(this);
			if(isFirstRead){
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isFirstRead", false);
				editor.commit();
				intent.setClass(this, TransparentActivity.class);
			}else{
				intent.setClass(this, ismRead.class);
			}
			Util.opus = this;
			startActivity(intent);
			break;
		case R.id.opus_reload:
			// Ignored while a reload is in progress; reloadFlag is cleared when the comment probe
			// finishes.
			if(!reloadFlag){
				reloadFlag = true;
				// Resetting the page counter makes the next comment request fetch page 1, which
				// clears the old rows.
				prepage=0;
				// Chapter rows are appended on each load, so they are removed first to avoid
				// duplicates.
				chapter_lin.removeAllViews();
				pinglunContent.setVisibility(View.GONE);
				loadFlag = false;
				initLoad();
			}
			break;
		// Expands the comment list and fades the teaser out over 1000 ms.
		case R.id.pinglunContent:
			opus_item.setVisibility(View.VISIBLE);
			pinglun_gengduo.setVisibility(View.VISIBLE);
    		//设置渐变消失
			AlphaAnimation aa = new AlphaAnimation(1,0); 
			aa.setDuration(1000); 
			pinglunContent.clearAnimation();
			pinglunContent.setAnimation(aa); 
			pinglunContent.setVisibility(View.GONE);
			// Posted so the scroll runs after layout and top_part has its height; scrolling by the
			// target minus the current offset leaves the view at top_part's height minus
			// 20*RatioV.
			scrollView.post(new Runnable() {
				  
       			@Override
                public void run() {
       				scrollView.scrollBy(0,top_part.getHeight()-scrollView.getScrollY()-(int)(20*RatioV));
                }
       		});
			break;
		// Loads the next comment page.
		case R.id.pinglun_show:
			type = 3;
			loadPingLun();
			break;
		case R.id.update_directory:
			intent.setClass(this, Directory.class);
			intent.putExtra("id", id);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Back closes the screen; the method returns false for every key, including Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
	        finish();
	    }
	    return false;
	}
	
	/**
	 * 判断是否含有SD卡
	 */
	private boolean hasSDcard() {
		// True only when external storage is in the mounted state; the download dialog checks this
		// before queuing anything.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}
	
	/**
	 * Download picker: lists every chapter with a checkbox and queues the checked ones in the
	 * local download table.
	 */
	class MyDialog extends Dialog{
		ImageButton choosebtn;
		private ListView dialoglist;
		MyDialogAdapter mda;
		/**
		 * One map per chapter with title, bname, size, id and a flag of 0 or 1 for whether it is
		 * checked; the adapter and every button read this list.
		 */
		List<Map<String, Object>> bookList=new ArrayList<Map<String,Object>>();
		/**
		 * Select-all state for choosebtn; single-row taps don't change it.
		 */
		boolean flag=false;

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}
		
		/**
		 * Fetches the chapter list again when the dialog opens and wires the buttons only after
		 * the list is filled.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.opus_dialog);
			dialoglist=(ListView) findViewById(R.id.opus_dialog_listview);
			
			
			ismAsyncTask nextTask = new ismAsyncTask(Opus.this);
			nextTask.execute(new Util.activityLoad() {
				
				@Override
				public void onCancel() {
					
				}
				
				@Override
				public void initLoad() {
					try {
						String json = JSONProvider.getJSONData("http://api.mangahub.example/comic/comic_controller/get_comic_chapter_list/?mid="+id);
						// This overwrites the activity's shared jsonDirectoryArray, which the
						// chapter grid clicks also read.
						jsonDirectoryArray = new JSONArray(json);
						for (int i = 0; i < jsonDirectoryArray.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", jsonDirectoryArray.getJSONObject(i).getString("Title"));
							map.put("bname", jsonDirectoryArray.getJSONObject(i).getString("ctitle"));
							map.put("size", jsonDirectoryArray.getJSONObject(i).getInt("total_page"));
							// Every chapter starts unchecked.
							map.put("flag", 0);
							map.put("id", jsonDirectoryArray.getJSONObject(i).getInt("id"));
							bookList.add(map);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void initEnd() {
					final ImageButton enterbtn=(ImageButton) findViewById(R.id.opus_dialog_enterbtn);
					final ImageButton exbtn=(ImageButton) findViewById(R.id.opus_dialog_exitbtn);
					choosebtn=(ImageButton) findViewById(R.id.opus_dialog_chooseallbtn);
					// Scaling is applied only when either ratio differs from 1.
					if(Ratio!=1||RatioV!=1){
						//设置宽高
						RelativeLayout relative = (RelativeLayout)findViewById(R.id.opus_dialog_relative);
						relative.setLayoutParams(new RelativeLayout.LayoutParams((int)(468*Ratio),(int)(708*RatioV)));
						RelativeLayout dialogimg = (RelativeLayout)findViewById(R.id.opus_dialog_img);
						dialogimg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(50*RatioV)));
						//设置相关位置
						RelativeLayout.LayoutParams dialoglistviewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						dialoglistviewLP.addRule(RelativeLayout.BELOW, R.id.opus_dialog_img);
						dialoglistviewLP.addRule(RelativeLayout.ABOVE, R.id.opus_dialog_linear);
						dialoglist.setLayoutParams(dialoglistviewLP);
						RelativeLayout.LayoutParams linearLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						linearLP.bottomMargin = (int)(20*RatioV);
						linearLP.topMargin = (int)(15*RatioV);
						linearLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						LinearLayout linear = (LinearLayout)findViewById(R.id.opus_dialog_linear);
						linear.setWeightSum(3);
						linear.setLayoutParams(linearLP);
						//设置按钮尺寸
						LinearLayout.LayoutParams imgLP1 = new LinearLayout.LayoutParams((int)(40*Ratio),LinearLayout.LayoutParams.WRAP_CONTENT);
						imgLP1.weight = 1;
						imgLP1.leftMargin = (int)(27*Ratio);
						imgLP1.rightMargin = (int)(13*Ratio);
						LinearLayout.LayoutParams imgLP2 = new LinearLayout.LayoutParams((int)(40*Ratio),LinearLayout.LayoutParams.WRAP_CONTENT);
						imgLP2.weight = 1;
						imgLP2.leftMargin = (int)(14*Ratio);
						imgLP2.rightMargin = (int)(13*Ratio);
						LinearLayout.LayoutParams imgLP3 = new LinearLayout.LayoutParams((int)(40*Ratio),LinearLayout.LayoutParams.WRAP_CONTENT);
						imgLP3.weight = 1;
						imgLP3.leftMargin = (int)(14*Ratio);
						imgLP3.rightMargin = (int)(27*Ratio);
						choosebtn.setLayoutParams(imgLP1);
						enterbtn.setLayoutParams(imgLP2);
						exbtn.setLayoutParams(imgLP3);
					}
					mda=new MyDialogAdapter();
					dialoglist.setAdapter(mda);
					// A row tap flips that chapter's flag between 0 and 1 and redraws the list.
					dialoglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							if((Integer)bookList.get(position).get("flag")==0){
								bookList.get(position).put("flag", 1);
							}else{
								bookList.get(position).put("flag", 0);
							}
							mda.notifyDataSetChanged();
						}
					});

					// Toggles all rows together: the first tap checks everything and the next
					// clears everything, switching the button image each time.
					choosebtn.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if(flag){
								flag=false;
								for(int i=0;i<bookList.size();i++){
									bookList.get(i).put("flag", 0);
								}
								choosebtn.setBackgroundResource(R.drawable.reddownload_choose);
							}else{
								flag=true;
								for(int i=0;i<bookList.size();i++){
									bookList.get(i).put("flag", 1);
								}
								choosebtn.setBackgroundResource(R.drawable.reddownload_forcechoose);
							}
							mda.notifyDataSetChanged();
						}
					});
					exbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyDialog.this.cancel();
						}
					});

					enterbtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Nothing is queued without mounted external storage.
							if(hasSDcard()){
								boolean flag=false;
								shangManDownloadDaoImpl smdd = new shangManDownloadDaoImpl(Opus.this);
								boolean sameFlag=false;
								// First pass: checked chapters already in the download table are
								// unchecked and noted, so they are not added twice.
								for(int i=0;i<bookList.size();i++){
									if((Integer)bookList.get(i).get("flag")==1&&smdd.searchEntity((Integer)bookList.get(i).get("id"))){
										sameFlag=true;
										bookList.get(i).put("flag", 0);
									}
								}
								// Second pass: each chapter still checked becomes a "wait" record
								// with zero progress, stored in the table.
								for(int i=0;i<bookList.size();i++){
									if((Integer)bookList.get(i).get("flag")==1){
										flag=true;
										shangManDownload smd = new shangManDownload();
										smd.setBname(String.valueOf(bookList.get(i).get("bname")));
										smd.setCid((Integer)bookList.get(i).get("id"));
										smd.setCname(String.valueOf(bookList.get(i).get("title")));
										smd.setMid(Integer.parseInt(id));
										smd.setSize((Integer)bookList.get(i).get("size"));
										smd.setComepletesize(0);
										smd.setComepletetime(0L);
										smd.setState("wait");
										smd.setUrl("");
										smdd.addDownload(smd);
										// The record is also appended to DownloadService.list, but
										// only when that list exists and already holds entries.
										if(DownloadService.list!=null&&DownloadService.list.size()>0){
											DownloadService.list.add(smd);
										}

									}
								}
								if(flag){
									if(sameFlag){
										Toast.makeText(Opus.this, "部分章节已存在于下载列表中或已下载完成", Toast.LENGTH_SHORT).show();
									}
									// After anything is queued, the dialog closes and Search opens
									// with the "opus" extra; the static Search fields are set
									// right after startActivity.
									Intent intent=new Intent(Opus.this,Search.class);
									intent.putExtra("opus", "fromopus");
									MyDialog.this.cancel();

									startActivity(intent);
									Search.theapp=Opus.this;
									Search.searchFlag=true;
								}else{
									// With nothing new queued, the toast says whether every
									// checked chapter was already present or none was checked, and
									// the list is redrawn to show the cleared checks.
									if(sameFlag){
										Toast.makeText(Opus.this, "所选章节已存在于下载列表中或已下载完成", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(Opus.this, "您没有选中任何章节", Toast.LENGTH_SHORT).show();
									}
									mda.notifyDataSetChanged();
								}
							}else{
								Toast.makeText(Opus.this, "请插入sd卡并重试。", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});

		}

		/**
		 * Adapter over bookList that reuses row views through a tag holder.
		 */
		class MyDialogAdapter extends BaseAdapter{
			LayoutInflater inf=LayoutInflater.from(Opus.this); 
			RelativeLayout.LayoutParams checkboxLP;
			RelativeLayout.LayoutParams textLP;

			/**
			 * The two LayoutParams are built once and, off the 1:1 ratio, shared by every row's
			 * checkbox and text.
			 */
			public MyDialogAdapter(){
				if(Ratio!=1||RatioV!=1){
					//设置宽高
					checkboxLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					checkboxLP.addRule(RelativeLayout.CENTER_VERTICAL);
					checkboxLP.setMargins((int)(10*Ratio), (int)(10*Ratio), (int)(10*Ratio), (int)(10*Ratio));
					//设置相关位置
					textLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					textLP.addRule(RelativeLayout.CENTER_VERTICAL);
					textLP.leftMargin = (int)(5*Ratio);
					textLP.addRule(RelativeLayout.RIGHT_OF, R.id.opus_dialog_listitem_checkbox);
				}
			}

			@Override
			public int getCount() {
				return bookList.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the chapter title, not the map.
				return String.valueOf(bookList.get(position).get("title"));
			}
		

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * A recycled row gets its holder back from the tag; a new row is inflated and its
			 * holder stored there.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				MyDialogView mdv = new MyDialogView();
				if(convertView !=null){
					mdv=(MyDialogView) convertView.getTag();
				}else{
					convertView = inf.inflate(R.layout.opus_dialog_listitem, null);
					mdv.text=(TextView) convertView.findViewById(R.id.opus_dialog_listitem_text);
					mdv.box=(CheckBox) convertView.findViewById(R.id.opus_dialog_listitem_checkbox);
					convertView.setTag(mdv);
				}
				if(Ratio!=1||RatioV!=1){
					mdv.box.setLayoutParams(checkboxLP);
					mdv.text.setLayoutParams(textLP);

				}
				mdv.text.setText(String.valueOf(bookList.get(position).get("title")));
				// The checkbox state comes only from the flag, so recycled rows never keep a stale
				// check.
				if((Integer)bookList.get(position).get("flag")==0){
					mdv.box.setChecked(false);
				}else{
					mdv.box.setChecked(true);
				}
				return convertView;
			}
			
			class MyDialogView{
				TextView text;
				CheckBox box;

			}

		}
	}
	
	/**
	 * Opens a new download picker on each tap of the download button.
	 */
	class MyDownload implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Dialog md=new MyDialog(Opus.this, R.style.MyDialog);
			md.show();	

		}

	}
	

	/**
	 * Worker thread driven by the type field and reporting through handler with what codes 1 and
	 * 2; start it with doStart.
	 */
	class HttpThread extends Thread {

		public HttpThread(Handler handler) {
		}

		public void doStart() {
			start();
		}

		@Override
		public void run() {
			super.run();
			// Type 1 only sends what=2 and resets type to 0, even when sending fails.
			if (type == 1) {
				try {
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
			} else if (type != 3) {
				try {
					String json = JSONProvider.getJSONData("http://api.mangahub.example/comic/comic_controller/get_comic_detail_info/?mid="+id);
					jsonArray = new JSONArray(json);
					jsonObject = (JSONObject)jsonArray.get(0);
					authorid = jsonObject.getString("uid");
					author = jsonObject.getString("author");
					bitmap = Util.getIMG(jsonObject.getString("cover"));
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
