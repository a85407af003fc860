/*
 * Shows the signed-in user's bookshelf as two collections: a list of remote shelf entries fetched
 * as JSON on a background task and drawn by the inner list adapter, and a grid of locally stored
 * bookmarks reloaded from the user-data DAO on every resume. With no user id (Util.uid is 0) it
 * starts Login for a result, then either loads the shelf or returns to the screen named by the
 * "classname" extra. Each list row can show one delete button at a time. Long press, fling, single
 * tap and the back key coordinate that button through the shared btnFlag and btnFlagPosition.
 * initView must run before the grid listeners are set in onCreate and before onResume, because it
 * assigns gridview.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookrack extends rootActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	ListView listView;
	private Panel panel ;
	private RelativeLayout content;
	private TextView empty;
	public Handler handler;
	/**
	 * Stays null until initLoad runs, so code that can run before any load, such as the back key
	 * handling, checks it for null first.
	 */
	ArrayList<AppElement> apps = null;
	private GridView gridview;
	private shangManUserDataDaoImpl userdata;
	int isDelete = 0;
	/**
	 * Index of the list row last touched. The adapter's onTouch writes it before the gesture
	 * detector fires, so onFling and onSingleTapUp act on that row.
	 */
	private int myPosition;

	// 当前用户的书签列表
	private List<shangManUserData> list;

	// 列表界面信息
	private BookMarkAdapter adapter;
	private LinearLayout bottom_linlayout;
	private RelativeLayout bottom_rellayout;
	private ImageView bottomimg;
	private LinearLayout bottomlin1;
	private LinearLayout bottomlin2;
	private LinearLayout bottomlin3;
	private LinearLayout bottomlin4;
	private LinearLayout bottomlin5;
	
	/**
	 * Static so that both the row delete handler and the load callback can switch the empty-shelf
	 * hint.
	 */
	public static TextView emptytext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookrack);
		userdata = new shangManUserDataDaoImpl(Bookrack.this);
		listView = (ListView)findViewById(R.id.bookrack_listview);
		RelativeLayout r = (RelativeLayout)findViewById(R.id.bookrack_relativelayout);
		// The header strip is 40 units of RatioV tall, e.g. RatioV 1.5 gives 60 px.
		r.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(40 * RatioV)));
		emptytext = (TextView)findViewById(R.id.bookrack_emptytext);
		emptytext.setTextSize(19f);
		initView();
		
		// A nonzero Util.uid means a user is signed in, so the shelf loads directly and the caller
		// gets a success result. Otherwise Login is launched with request code 1 and
		// onActivityResult continues from there.
		if(Util.uid != 0){
			try{
				Intent intent = new Intent();
				intent.putExtra("loginResult", "success");
	            // The failure path reports 2 instead.
	            setResult(RESULT_OK,intent);
				initLoad();
			}catch (Exception e) {
				Toast.makeText(this, "缓存异常，请清空缓存后再试", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("loginResult", "failed");
	            setResult(2,intent);
				finish();
				e.printStackTrace();
			}			
		}else{
			Intent intent = new Intent(Bookrack.this, Login.class);
			// The caller's class name is forwarded to Login under "comIntent".
			intent.putExtra("comIntent", getIntent().getStringExtra("classname"));
			startActivityForResult(intent, 1);				
		}
		// 1.设定事件监听
		gridview.setOnItemClickListener(Bookrack.this);
		// Both registrations rely on initView having assigned gridview, and they run on the login
		// path as well.
		gridview.setOnItemLongClickListener(Bookrack.this);

	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		// Each resume re-reads the bookmarks and binds a new BookMarkAdapter over the same list
		// instance, so database changes made while this screen was hidden show on return.
		gridview.setEmptyView(empty);
		initData();
		adapter = new BookMarkAdapter(this, 0, list);
		gridview.setAdapter(adapter);
		super.onResume();
	}	
		
	/**
	 * Reuses the existing list object when there is one, clearing and refilling it from
	 * getBookMark(Util.uid). Any adapter already holding that list then sees the new contents
	 * after notifyDataSetChanged.
	 */
	private void initData() {
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<shangManUserData>();
		}
		list.addAll(userdata.getBookMark(Util.uid));		
	}
	
    public void initView(){
    	//初始化底部导航条的各个组件
    	View.OnClickListener imageViewOnClickListener = new menuClickListener(this);
    	
    	ImageView boutique_imv_1 = (ImageView) findViewById(R.id.boutique_imv_1);
    	boutique_imv_1.setOnClickListener(imageViewOnClickListener);
    	ImageView boutique_imv_2 = (ImageView) findViewById(R.id.boutique_imv_2);
    	boutique_imv_2.setOnClickListener(imageViewOnClickListener);
    	ImageView boutique_imv_3 = (ImageView) findViewById(R.id.boutique_imv_3);
    	boutique_imv_3.setOnClickListener(imageViewOnClickListener);
    	ImageView boutique_imv_4 = (ImageView) findViewById(R.id.boutique_imv_4);
    	ImageView boutique_imv_5 = (ImageView) findViewById(R.id.boutique_imv_5);
    	boutique_imv_5.setOnClickListener(imageViewOnClickListener);

		// All five icons share one square size of 85 units of RatioV. The 960/540 and 480/320
		// branches only swap in drawable sets for those screens, and other screens keep the
		// backgrounds from the layout.
		float imgHeight = 85 * RatioV;
		LinearLayout.LayoutParams imgll;
		if(screenHeight == 960 || screenWidth == 540){
			boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_540);
			boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_540);
			boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_540);
			boutique_imv_4.setBackgroundResource(R.drawable.acomic_shujia_540);
			boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_540);
			imgll = new LinearLayout.LayoutParams((int)imgHeight,(int) imgHeight );
		}else if(screenHeight == 480 || screenWidth == 320){
			boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_320);
			boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_320);
			boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_320);
			boutique_imv_4.setBackgroundResource(R.drawable.acomic_shujia_320);
			boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_320);
			imgll = new LinearLayout.LayoutParams((int)imgHeight,(int) imgHeight );
		}else{
			imgll = new LinearLayout.LayoutParams((int)imgHeight,(int) imgHeight );
		}
		imgll.gravity = Gravity.CENTER_HORIZONTAL;
		boutique_imv_1.setLayoutParams(imgll);
		boutique_imv_2.setLayoutParams(imgll);
		boutique_imv_3.setLayoutParams(imgll);
		boutique_imv_4.setLayoutParams(imgll);
		boutique_imv_5.setLayoutParams(imgll);
    	
        panel = (Panel)findViewById(R.id.topPanel);
        
        gridview = (GridView) findViewById(R.id.bookmark_grid);
        content = (RelativeLayout)findViewById(R.id.panelContent);
        empty = (TextView) findViewById(R.id.empty_text);

        // Bottom bar heights and the five cell widths are rewritten only when the screen differs
        // from Util.baseWidth or Util.baseHeight. Each cell takes a fifth of the width, e.g. 540
        // px wide gives 108 px per cell.
        if(screenWidth != Util.baseWidth || screenHeight != Util.baseHeight){
        	bottom_rellayout = (RelativeLayout)findViewById(R.id.bookrack_bottombar);
        	bottom_linlayout = (LinearLayout)findViewById(R.id.bookrack_bottom_linlayout);
        	bottomimg = (ImageView)findViewById(R.id.bookrack_bottom_bgimg);
        	bottomlin1 = (LinearLayout)findViewById(R.id.boutique_lin_1);
        	bottomlin2 = (LinearLayout)findViewById(R.id.boutique_lin_2);
        	bottomlin3 = (LinearLayout)findViewById(R.id.boutique_lin_3);
        	bottomlin4 = (LinearLayout)findViewById(R.id.boutique_lin_4);
        	bottomlin5 = (LinearLayout)findViewById(R.id.boutique_lin_5);
        	RelativeLayout.LayoutParams bottomimgll = (RelativeLayout.LayoutParams) bottomimg.getLayoutParams();
        	bottomimgll.height = (int) (80 * RatioV);
        	RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams)bottom_linlayout.getLayoutParams();
        	bottom_linlayoutll.height = (int) (85 * RatioV);
        	RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams)bottom_rellayout.getLayoutParams();
    		bottom_rellayoutll.height = (int) (90 * RatioV);
        	LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)(screenWidth/5f),LinearLayout.LayoutParams.FILL_PARENT);
            layout.gravity = Gravity.CENTER_HORIZONTAL;
            bottomlin1.setLayoutParams(layout);
            bottomlin2.setLayoutParams(layout);
            bottomlin3.setLayoutParams(layout);
            bottomlin4.setLayoutParams(layout);
            bottomlin5.setLayoutParams(layout);           

            RelativeLayout.LayoutParams listviewll = (RelativeLayout.LayoutParams)listView.getLayoutParams();
            // A 960 px tall screen gets 650 units of list height instead of 640.
            if(screenHeight == 960){
            	listviewll.height =(int) (650 * RatioV);	
            }else{
            	listviewll.height = (int) (640 * RatioV);
            }
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(300 * RatioV)));
        }
		// Grid padding and row spacing scale with RatioV like the rest of the layout.
		gridview.setNumColumns(4);
		gridview.setPadding(0, (int) (15*RatioV), 0, (int) (15*RatioV));
		gridview.setVerticalSpacing((int) (15*RatioV));
    }
    /**
     * btnFlag is true while some row shows its delete button, and btnFlagPosition is that row's
     * index. The list long-click listener, the adapter's gesture callbacks and the delete handler
     * all share both.
     */
    boolean btnFlag = false;
    int btnFlagPosition = 0;
    public static BookrackListAdapter bla;
    /**
     * Creates a fresh apps list and adapter before the task runs, so a reload after login starts
     * empty. Rows appear only when initEnd calls notifyDataSetChanged.
     */
    public void initLoad(){		
		// Height left for rows after the fixed bars, e.g. screenHeight 1280 and RatioV 2 give 1280
		// - 301 = 979.
		float height = (float) (screenHeight - 150.5*RatioV);
		apps = new ArrayList<AppElement>();
		bla = new BookrackListAdapter(this,apps,height);
		
		listView.setAdapter(bla);
		
		ismAsyncTask task = new ismAsyncTask(this);
		task.execute(new Util.activityLoad() {
			@Override
			public void onCancel() {
				// Cancelling the load sends the user back to the screen named in "classname". A
				// missing name becomes "###", which matches no branch and falls through to
				// Boutique like any unknown name.
				String className = getIntent().getStringExtra("classname");
				if(className == null){
					className = "###";
				}
				Intent intent;
				if(className.equals("Boutique")){
					intent = new Intent(Bookrack.this, Boutique.class);
				}else if(className.equals("NewArrayActivity")){
					intent = new Intent(Bookrack.this, NewArrayActivity.class);
				}else if(className.equals("TopListActivity")){
					intent = new Intent(Bookrack.this, TopListActivity.class);
				}else if(className.equals("Search")){
					intent = new Intent(Bookrack.this, Search.class);
				}else{
					intent = new Intent(Bookrack.this, Boutique.class);
				}
				startActivity(intent);
				finish();
			}
			
			@Override
			public void initLoad() {
				try {
					// Requests the first page of up to 30 shelf entries for the current user.
					// Entries are added only when the "result" field is the string "true".
					String json = JSONProvider.getJSONData("http://api.bookshelf.example/member/member_controller/get_member_bookshelf/?uid="+Util.uid+"&prepage=1&pagesize=30", "");
					JSONObject jsonObject = new JSONObject(json);
					if(jsonObject.getString("result").equals("true")){
						JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));						
						for(int i=0;i<jsonArray.length();i++){
							AppElement e = new AppElement();
							e.appName = jsonArray.getJSONObject(i).getString("Title");
							e.cid = jsonArray.getJSONObject(i).getString("mid");
							e.coverImageUrl = jsonArray.getJSONObject(i).getString("cover");
							// Server times are multiplied by 1000, turning seconds into the
							// milliseconds that SimpleDateFormat and the badge comparison in
							// getView work with, e.g. 1500000000 becomes 1500000000000.
							e.ModifiedDate = jsonArray.getJSONObject(i).getLong("ModifiedDate")*1000;
							e.readtime = jsonArray.getJSONObject(i).getLong("readtime")*1000;
							e.chapter_num = jsonArray.getJSONObject(i).getString("chapter_num");
							// New rows start with their delete button hidden.
							e.delFlag = false;
							apps.add(e);
						}
					}
				} catch (Exception e) {

				}
			}
			
			// Attaches the Search shortcut to the empty-shelf text. The hint shows only when no
			// entries were loaded, whether the shelf is empty or the request threw and left apps
			// empty.
			public void emptyTextClick(){
				emptytext.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					    Intent intent;
						intent = new Intent(Bookrack.this, Search.class);
						startActivity(intent);
						finish();		
					}
				});
				if (apps == null || apps.size() == 0) {//列表为空的情况
					emptytext.setText("买本漫画");
				}else{
					emptytext.setText("");
				}
			}
			
			@Override
			public void initEnd() {
				// Runs after initLoad has filled apps, so this single refresh draws every fetched
				// row.
				bla.notifyDataSetChanged(); 	
				emptyTextClick();
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
						// Long press toggles the single delete button. Pressing the same row again
						// hides it, pressing another row moves it there, and with none shown it
						// appears on the pressed row.
						if(btnFlag){//如果该条目按钮已存在，则再次长按该条目则按钮消失
							if(btnFlagPosition == position){
								apps.get(position).delFlag = false;
								btnFlag = false;
							}else{//如果有一个按钮存在，而又长按了另一个条目，则另一个条目按钮显示，之前的隐藏
								apps.get(position).delFlag = true;
								apps.get(btnFlagPosition).delFlag = false;
								btnFlagPosition = position;
							}
						}else{
							btnFlag = true;
							btnFlagPosition = position;
							apps.get(position).delFlag = true;	
						}
						bla.notifyDataSetChanged();
						return false;
					}			
				});			
			}
		});
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           // Only the result code is checked. RESULT_OK from Login loads the shelf,
           // RESULT_CANCELED routes back exactly as the load task's onCancel does, and any other
           // code leaves the screen as it is.
           switch(resultCode){
           case RESULT_OK:
        	   initLoad();
	            break;
	       case RESULT_CANCELED:
	    	    String className = getIntent().getStringExtra("classname");
				if(className == null){
					className = "###";
				}
				Intent intent;
				if(className.equals("Boutique")){
					intent = new Intent(Bookrack.this, Boutique.class);
				}else if(className.equals("NewArrayActivity")){
					intent = new Intent(Bookrack.this, NewArrayActivity.class);
				}else if(className.equals("TopListActivity")){
					intent = new Intent(Bookrack.this, TopListActivity.class);
				}else if(className.equals("Search")){
					intent = new Intent(Bookrack.this, Search.class);
				}else{
					intent = new Intent(Bookrack.this, Boutique.class);
				}
				startActivity(intent);
	        	finish();
	            break; 
           }
    	
    }
    /**
     * Left empty so the default finish on back does not happen; back handling lives in onKeyDown.
     */
    @Override
	public void onBackPressed(){
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Any key first dismisses an open popup. result and flag follow whether it is still shown
		// (a tap on one of its items dismisses it too).
		result = pop != null && pop.isShowing();
		flag = !result;
		if(pop != null){
			pop.dismiss();
		}
		// The menu key opens a popup only when none was showing before the key. The login variant
		// is used while no user is signed in.
		if(keyCode==KeyEvent.KEYCODE_MENU && !result && flag){
			flag = false;
			result = true;
			if(Util.uid == 0){
				pop = new bottomPopupWindow_Login(Bookrack.this,"not search");
			}else{
				pop = new bottomPopupWindow(Bookrack.this,"not search");
			}
	    }else if(keyCode==KeyEvent.KEYCODE_MENU && result){
	    	result = false;
	    	flag = true;
	    	pop.dismiss();
	    }
		// Back closes an open panel first. Otherwise it dismisses a popup, else hides any visible
		// delete buttons, else shows dialog 1, so each press undoes one layer.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(panel.isOpen()){
				panel.closeMyPanel();				
			}else{
				// flag is reused here to mean that some row currently shows its delete button.
				flag = false;
				if(apps != null){
					for(int i = 0;i<apps.size();i++){//判断书架列表中是否有按钮存在
						if(apps.get(i).delFlag){
							flag = true;
							break;
						}
					}
				}
				if(result){
					result = false;
			    	flag = true;
			    	pop.dismiss();
				}else if(flag){//如果有按钮存在，则按返回键让改按钮消失
					for(int i = 0;i<apps.size();i++){
						apps.get(i).delFlag = false;	
					}
					bla.notifyDataSetChanged();
				}else{//如果按钮都没有，则弹出对话框
					showDialog(1);
				}
			}
		}
		return false;
	}	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		// Long press on a bookmark cell flips its id, 0 becoming 1 and any nonzero id becoming 0,
		// then redraws the grid. Returning true consumes the press, so no click follows it.
		shangManUserData userdata = list.get(position);
		if (userdata.getId() == 0) {
			userdata.setId(1);
		} else {
			userdata.setId(0);
		}
		adapter.notifyDataSetChanged();
		return true;
	}
	//2.监听事件的处理
	@Override 
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Opens ismRead at the bookmarked chapter and page, sending the mid value under both "mid"
		// and "mmid".
		shangManUserData userdata = list.get(position);
		Intent intent = new Intent(Bookrack.this, ismRead.class);
	    intent.putExtra("id",userdata.getBmchapter());
		intent.putExtra("picpage", userdata.getBmpage());
		intent.putExtra("mid",userdata.getMid());
		intent.putExtra("mmid",userdata.getMid());
		startActivity(intent); 
	}
    
    /**
     * Adapter for the remote shelf rows and also every row's touch listener. It feeds touches to a
     * GestureDetector so that swipes and taps on a row drive the delete button or open Opus with
     * the row's cid.
     */
    public class BookrackListAdapter extends BaseAdapter implements View.OnTouchListener, GestureDetector.OnGestureListener{
    	
    	private List<AppElement> list;
    	private LayoutInflater inf;
    	private BookrackImages bookrackImages;
    	private SimpleDateFormat sdf;
    	private shangManUserDataDaoImpl userdata;
    	GestureDetector mGestureDetector;
    	
    	public BookrackListAdapter(Context context,List<AppElement> list,float height){
    		this.list = list;
    		this.inf = LayoutInflater.from(context);
    		this.bookrackImages = new BookrackImages();
    		this.sdf = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
    		// Row height is a fifth of the given height minus 10, the cover is 4:5, and the update
    		// badge is 2:1 at 3/20 of the row. E.g. height 800 gives rows of 150, a 120x150 cover
    		// and a 44x22 badge (3*150/20 rounds down to 22).
    		int myHeight = (int) (height/5 - 10);
    		int myWidth = 4*myHeight/5;
    		int updateImgHeight = 3*myHeight/20;
    		imgLP = new RelativeLayout.LayoutParams(myWidth,myHeight);
    		imgLP.addRule(RelativeLayout.CENTER_VERTICAL);  
    		userdata = new shangManUserDataDaoImpl(context);
    		imgUP = new RelativeLayout.LayoutParams(2*updateImgHeight,updateImgHeight);
    		// The badge is aligned to the right edge of the cover view.
    		imgUP.addRule(RelativeLayout.ALIGN_RIGHT, R.id.list_item_img_cover); 
			mGestureDetector = new GestureDetector(BookrackListAdapter.this);
    	}
    	
    	@Override
    	public int getCount() {
    		return list.size();
    	}
    
    	@Override
    	public Object getItem(int position) {
    		return list.get(position);
    	}
    
    	@Override
    	public long getItemId(int position) {
    		// The row position serves as the id.
    		return position;
    	}
    	private RelativeLayout.LayoutParams imgLP;
    	private RelativeLayout.LayoutParams imgUP;
    	ViewHolder vh = null;
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// The holder is either filled from a new view or taken from the recycled view's tag.
    		// Its position is rewritten on every call so touches on a recycled row map to the
    		// entry it now shows.
    		ViewHolder viewHolder = new ViewHolder();   
    		if (convertView == null) {
    			convertView = inf.inflate(R.layout.bookrack_list_item, null);
    			viewHolder.chapter = (TextView)convertView.findViewById(R.id.list_item_chapter);
    			viewHolder.title = (TextView)convertView.findViewById(R.id.list_item_title);
    			viewHolder.update = (TextView)convertView.findViewById(R.id.list_item_update);
    			viewHolder.coverImg = (ImageView)convertView.findViewById(R.id.list_item_img_cover);
    			viewHolder.updateImg = (ImageView)convertView.findViewById(R.id.list_item_img_update);
    			viewHolder.del = (ImageButton)convertView.findViewById(R.id.list_item_imgbtn_del);
    			convertView.setTag(viewHolder);
    		}
    		else{
    			viewHolder = (ViewHolder)convertView.getTag();
    		}    
    		
    		viewHolder.position = position;
    		viewHolder.chapter.setText("更新至第" + list.get(position).chapter_num + "章");
    		viewHolder.title.setText(list.get(position).appName);
    		viewHolder.update.setText("更新时间" + sdf.format(list.get(position).ModifiedDate));
    		
    		viewHolder.coverImg.setLayoutParams(imgLP);
    		
    		// The badge appears when the entry was modified after the user last read it; equal
    		// times count as read.
    		if(list.get(position).ModifiedDate > list.get(position).readtime){
    			viewHolder.updateImg.setBackgroundResource(R.drawable.bookrack_update);
    		}else{
    			viewHolder.updateImg.setBackgroundColor(Color.TRANSPARENT);
    		}
    		viewHolder.updateImg.setLayoutParams(imgUP);
    		
			// Every row routes touches through this adapter, where onTouch records the row
			// position before gesture detection.
			convertView.setOnTouchListener(BookrackListAdapter.this);
			convertView.setLongClickable(true);
    		if(list.get(position).delFlag){
    			viewHolder.del.setVisibility(View.VISIBLE);
    			// Removes the row's comic from the local data and the remote shelf. The cid is
    			// read before list.remove(position) because removal shifts later rows down.
    			viewHolder.del.setOnClickListener(new View.OnClickListener(){
    				
					@Override
					public void onClick(View arg0) {
						File Dir = new File(FileUtil.getCachePath(Bookrack.this) + "/ShangMan");
						if(!Dir.exists()){
							Dir.mkdirs();
						}
						File cacheFile = new File(FileUtil.getCachePath(Bookrack.this) 
								+ "/ShangMan/" + JSONProvider.replaceStr("http://api.bookshelf.example/member/member_controller/del_member_bookshelf/?uid="+Util.uid+"&mid="+ list.get(position).cid)+".json");
					
						// The delete is refused while a cache file named after this comic's delete
						// request exists and Util.timeFormat accepts its modification time.
						if(cacheFile.exists() && Util.timeFormat(cacheFile.lastModified())){  
							Toast.makeText(Bookrack.this,"短时间内不能重复删除同一部漫画。", Toast.LENGTH_SHORT).show();
						}else{	  
							shangManUserData mud = new shangManUserData();
							mud.setUid(Util.uid);
							mud.setMid(list.get(position).cid);
							// Deletes the local record for this uid and mid, then reloads the
							// outer grid data through initData so the grid matches the database.
							userdata.DeletUserData(mud);
							initData();
							adapter.notifyDataSetChanged();
							delAsyncTask task = new delAsyncTask();
							task.execute(list.get(position).cid);
							list.remove(position);
							// With the row gone no delete button remains, so btnFlag is cleared.
							btnFlag = false;
							bla.notifyDataSetChanged();
							//如果书架空了，那么添加书架为空的提示信息
							if (list == null || list.size() == 0) {
								emptytext.setText("买本漫画");
							}else{
								emptytext.setText("");
							}
						}     
					}				
				});				
    		}else{
    			viewHolder.del.setVisibility(View.GONE);   		
    		}
    		// A non-null return is shown at once. The callback later sets its bitmap on whichever
    		// view in the parent carries the image URL as its tag, if any does.
    		Bitmap bitmap = bookrackImages.loadBitmap(list.get(position).coverImageUrl, new BookrackImages.CallBackFun() {
				@Override
				public void ImageLoaded(Bitmap bitmap, String imageurl) {
					ImageView iv = (ImageView)parent.findViewWithTag(imageurl);
					if(iv != null && bitmap != null){
						iv.setImageBitmap(bitmap);
					}					
				}
			});

    		if(bitmap != null){
				viewHolder.coverImg.setImageBitmap(bitmap);				
			}else{
				// With no bitmap yet, GlideImageUtil loads the cover, given the default cover
				// drawable for both of its drawable arguments.
				GlideImageUtil.setPhotoFast(Bookrack.this, null, list.get(position).coverImageUrl, viewHolder.coverImg, R.drawable.zuopin_cover_bg, R.drawable.zuopin_cover_bg);
			}
    		
    		return convertView;
    	}
    
    	
    	@Override
    	public boolean onDown(MotionEvent e) {
    		return false;
    	}
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {		
    		// Only horizontal moves of more than 10 px in either direction count. The toggle then
    		// follows the same rules as the list's long press, using the row that onTouch
    		// recorded.
    		if(e1.getX()-e2.getX() > 10 || e1.getX()-e2.getX() < -10){
    			if(btnFlag){//如果该条目按钮已存在，则再次滑动该条目则按钮消失
    				if(btnFlagPosition == myPosition){
						apps.get(myPosition).delFlag = false;
						btnFlag = false;
					}else{//如果有一个按钮存在，而又滑动了另一个条目，则另一个条目按钮显示，之前的隐藏
						apps.get(myPosition).delFlag = true;
						apps.get(btnFlagPosition).delFlag = false;
						btnFlagPosition = myPosition;
					}
				}else{
					btnFlag = true;
					btnFlagPosition = myPosition;
					apps.get(myPosition).delFlag = true;   
				}   			
    			bla.notifyDataSetChanged();    			
    		}
    		return false;
    	}
    	@Override
    	public void onLongPress(MotionEvent e) {

    	}
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
    		return false;
    	}
    	@Override
    	public void onShowPress(MotionEvent e) {

    	}
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		// A tap while a delete button shows only hides that button; otherwise it opens Opus
    		// with the tapped row's cid.
    		if(btnFlag){//如果有按钮存在，则单击屏幕时让改按钮消失
    			apps.get(btnFlagPosition).delFlag = false;
    			btnFlag = false;
    			bla.notifyDataSetChanged();
    		}else{
    			Intent intent = new Intent();
    			intent.putExtra("id", apps.get(myPosition).cid);
    			intent.setClass(Bookrack.this,Opus.class);
    			startActivity(intent);
    		}
    		return false;
    	}
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		// vh caches the last touched row's holder and is replaced whenever the touched view
    		// carries a different tag.
    		if(vh == null){
    			vh = (ViewHolder) v.getTag();
    		}
    		if(!vh.equals(v.getTag())){
    			vh = (ViewHolder) v.getTag();
    		}
    		myPosition = vh.position;
    		return mGestureDetector.onTouchEvent(event);
    	}

    	class ViewHolder {
    		TextView chapter;
    		TextView title;
    		TextView update;
    		ImageView coverImg;
    		ImageView updateImg;
    		ImageButton del;
    		int position;
    	}
    	/**
    	 * Sends the remote delete off the main thread for the comic id passed as the first
    	 * parameter. Failures are only printed, and the local row is removed either way.
    	 */
    	public class delAsyncTask extends AsyncTask<String,Integer, String>{

			@Override
			protected String doInBackground(String... params) {

				try {
					JSONProvider.getJSONData("http://api.bookshelf.example/member/member_controller/del_member_bookshelf/?uid="+Util.uid+"&mid="+ params[0]);			
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
    	}
    }
}
