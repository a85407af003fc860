/*
 * Shows the download queue held in DownloadService.list and lets the user start, pause, delete and
 * bulk-delete its items. The activity, its row adapter and the bulk-delete dialog all change the
 * same item objects. They also share the static btnFlag and btnFlagPosition, which track the row
 * whose delete button is shown. State changes are saved through smdd and passed to the service by
 * startMyService. A deletion instead sets DownloadService.state to STATE_DELETE, fills
 * shangManDownloadList and sends an intent without extras, and the static handler redraws the
 * screen afterwards using the textView, da and pdialog that onCreate set.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能：下载管理的显示
 *
 */
public class DownloadTable extends Activity{
	public float screenWidth ;
	public float screenHeight;
	/**
	 * Horizontal scale against Util.baseWidth; a screen twice that width gives 2, so a 10-unit
	 * margin becomes 20 pixels.
	 */
	public  float Ratio;
	/**
	 * Vertical scale against Util.baseHeight, used for heights and vertical margins.
	 */
	public  float RatioV;
	/**
	 * Items handed over for deletion. The intent sent with position -1 carries no extras, so this
	 * list and DownloadService.state = STATE_DELETE are all it passes on.
	 */
	public static List<shangManDownload> shangManDownloadList;//记录即将要删除的下载项
	public static DownloadAdapter da;
	private  ListView listView;
	/**
	 * Static so the static handler can set the empty-list text.
	 */
	private static TextView textView;
	private static boolean btnFlag = false;//利用该标记控制删除按钮是否显示
	private static int btnFlagPosition = -1;//记录删除按钮的显示或隐藏的位置
	/**
	 * Scratch "some item is downloading" result, written by initLoad and onSingleTapUp; on an
	 * empty list their loops leave the old value.
	 */
	private  boolean flag = false;
	/**
	 * Index initLoad hands to the service; it is not reset between calls, so a call that finds
	 * nothing downloading or waiting starts this old index again if it is still in range.
	 */
	private int startnumber = -1;
	/**
	 * Row the gesture callbacks act on; onTouch sets it before the GestureDetector calls them.
	 */
	private int myPosition;
	/**
	 * Row of a touch not yet closed by onFling or onSingleTapUp, or -1 when none is open.
	 */
	private int signFlag = -1;
	/**
	 * Shown when a deletion is sent; not cancelable by the user, so it stays until handler message
	 * 0 cancels it.
	 */
	public static ProgressDialog pdialog;
	static shangManDownloadDaoImpl smdd;
	private ImageView startAllImg,stopAllImg,delAllImg;
	private TextView  startAll ,stopAll, delAll;  
	/**
	 * Static so code without a reference to this activity can post to it; what 0 and 1 both lead
	 * to a full redraw.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// There is no break here, so cancelling the dialog also runs the refresh of case 1.
			case 0://清除progressdialog
				pdialog.cancel();
			case 1://删除一个列表数据后,更新界面
				if (DownloadService.list != null && DownloadService.list.size() > 0) {
					// Recomputes the delete-button state from the items: delFlags [false, true]
					// first set false/-1 at i=0, then true/1 at i=1 and stop. With no flagged item
					// it ends false/-1.
					for (int i = 0; i < DownloadService.list.size(); i++) {
						if (DownloadService.list.get(i).isDelFlag()) {
							btnFlagPosition = i;
							btnFlag = true;
							break;
						}else {
							btnFlag = false;
							btnFlagPosition = -1;
						}
					} 
					textView.setText("");
				}else {
					textView.setText("无下载任务");
				}
				da.notifyDataSetChanged();
				
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private LinearLayout.LayoutParams startLP,titleLP,bottomLP;//item子布局的layoutparams
	private RelativeLayout.LayoutParams proLP,speedLP,delLP;//item子布局的layoutparams	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_download);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight(); 
		// Both ratios must be set before initView and the adapter constructor, which size views
		// from them.
		Ratio = screenWidth/Util.baseWidth;
		RatioV = screenHeight/Util.baseHeight;
		// These fields are static and outlive an earlier instance of this activity, so they are
		// cleared on each create.
		btnFlag = false;
		btnFlagPosition = -1;
		initView();
		smdd = new shangManDownloadDaoImpl(this);
		// If the service already holds items they are reused with every delete button hidden;
		// otherwise the list is loaded from the database.
		if (DownloadService.list != null && DownloadService.list.size() >= 1) {
			for (int i = 0; i < DownloadService.list.size(); i++) {
				DownloadService.list.get(i).setDelFlag(false);
			}
		}else {
			DownloadService.list = smdd.queryDownloadList(); 
		}
		pdialog = new ProgressDialog(this, android.R.style.Theme_Panel);
		pdialog.setCancelable(false);
		pdialog.setMessage("数据处理中请稍候...");
		// initLoad reads the list, so it only runs once one exists; it makes sure one item is
		// being downloaded.
		if (DownloadService.list != null) {
			initLoad();//初始化并开始下载
		}
		// The adapter constructor calls initAdapterView, so the ratios above must already be set.
		da = new DownloadAdapter();
		listView.setAdapter(da);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One delete button at a time: long-pressing its own row hides it, another row
				// moves it there, and with none shown it appears on this row.
				if (btnFlag) {
					if (btnFlagPosition == position) {
						DownloadService.list.get(position).setDelFlag(false);
						btnFlag = false;
					}else {
						DownloadService.list.get(position).setDelFlag(true);
						// Only clears the old row while its index is still inside the list, which
						// can have shrunk since it was recorded.
						if (btnFlagPosition < DownloadService.list.size()) {
							DownloadService.list.get(btnFlagPosition).setDelFlag(false);
						}
						btnFlagPosition = position;
					}
				}else {
					btnFlag = true;
					btnFlagPosition = position;
					DownloadService.list.get(position).setDelFlag(true);
				}
				da.notifyDataSetChanged();
				return false;
			}
		});
	}
	
	public  void initView(){
		textView = (TextView) findViewById(R.id.search_download_empty);
		listView =(ListView) findViewById(R.id.search_download_listview);
		startAllImg = (ImageView) findViewById(R.id.search_download_rel1_img);
		stopAllImg = (ImageView) findViewById(R.id.search_download_rel2_img);
		delAllImg = (ImageView) findViewById(R.id.search_download_rel3_img);
		startAll = (TextView) findViewById(R.id.search_download_rel1_text);
		stopAll = (TextView) findViewById(R.id.search_download_rel2_text);
		delAll = (TextView) findViewById(R.id.search_download_rel3_text);
		// Resizing is skipped on a screen of exactly the base size, where the XML sizes already
		// fit.
		if (screenWidth != Util.baseWidth || screenHeight != Util.baseHeight) {
			RelativeLayout lin = (RelativeLayout) findViewById(R.id.search_download_linear);
			lin.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(70*RatioV)));
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(50*RatioV));
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(50*RatioV));
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(50*RatioV));
			rlp1.leftMargin = (int)(10*Ratio);
			rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			rlp3.rightMargin = (int)(10*Ratio);
			rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.search_download_rel1_layout);
			RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.search_download_rel2_layout);
			RelativeLayout rel3 = (RelativeLayout) findViewById(R.id.search_download_rel3_layout);
			rel1.setLayoutParams(rlp1);
			rel2.setLayoutParams(rlp2);
			rel3.setLayoutParams(rlp3);
		}
		startAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Paused items move to wait in memory and in the database, then initLoad
					// promotes the first waiting item if nothing is downloading.
					if (DownloadService.list != null && DownloadService.list.size() > 0) {
						for (int i = 0; i < DownloadService.list.size(); i++) {
							if (DownloadService.list.get(i).getState().equals("pause")) {
								DownloadService.list.get(i).setState("wait");
							}
						}
						smdd.updateSpecificState(new String[]{"pause"}, "wait");
						initLoad();
					}
					// The red background marks which of the three bottom buttons was pressed last;
					// the other two are cleared.
					startAllImg.setBackgroundResource(R.drawable.reddownload_bottom);//按钮显示选中状态
					stopAllImg.setBackgroundDrawable(null);
					delAllImg.setBackgroundDrawable(null);
					da.notifyDataSetChanged();
			}
		});
		stopAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// In memory every item becomes pause, while the database call is given only
					// downloading and wait as the states to change.
					if (DownloadService.list != null && DownloadService.list.size() > 0) {
						for (int i = 0; i < DownloadService.list.size(); i++) {
							DownloadService.list.get(i).setState("pause");
						}
						smdd.updateSpecificState(new String[]{"downloading","wait"}, "pause");
					}
					startAllImg.setBackgroundDrawable(null);
					stopAllImg.setBackgroundResource(R.drawable.reddownload_bottom);
					delAllImg.setBackgroundDrawable(null);
					da.notifyDataSetChanged();
			}
		});
		delAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					startAllImg.setBackgroundDrawable(null);
					stopAllImg.setBackgroundDrawable(null);
					delAllImg.setBackgroundResource(R.drawable.reddownload_bottom);
					// The dialog opens only when there is something to delete.
					if (DownloadService.list.size()>0) {
							Dialog md = new MyDownloadDialog(DownloadTable.this,R.style.MyDialog);
							md.show();
					}
			}
		});
		
	}
	
	/**
	 * Starts the first downloading item, or else promotes the first waiting one. For states
	 * [pause, wait, wait] nothing is downloading and number becomes 1, so item 1 is set to
	 * downloading, saved and sent to the service. For [wait, downloading] the loop stops at index
	 * 1 and restarts it without promoting anything.
	 */
	public void initLoad(){
		int number = -1;
		for (int i = 0; i < DownloadService.list.size(); i++) {
			if (DownloadService.list.get(i).getState().equals("downloading")) {
				startnumber = i;
				flag = true;
				break;
			}else if (number == -1&&DownloadService.list.get(i).getState().equals("wait")) {
				number = i;
			}
			// Reached only by iterations that did not break, so flag ends true only when a
			// downloading item was found.
			flag = false;
		}		
		if (!flag  && number != -1) {
			DownloadService.list.get(number).setState("downloading");
			startnumber = number;
			smdd.updateState(DownloadService.list.get(number).getId(),"downloading");
		}
		// Guards against a startnumber left over from a longer list.
		if (startnumber != -1 && startnumber < DownloadService.list.size()) {
			startMyService(startnumber,1);
		}
		if (DownloadService.list != null && DownloadService.list.size() > 0 ) {
			textView.setText("");
		}else {
			textView.setText("无下载任务");
		}
	}
	
	/**
	 * Builds the row layout params once; getView hands the same instances to every row. With Ratio
	 * 1.5 the title is 325 × 1.5 = 487 pixels wide.
	 */
	public void initAdapterView(){//初始控件参数
		startLP = new LinearLayout.LayoutParams((int)(40*RatioV),(int)(40*RatioV));
		startLP.leftMargin = (int)(5*Ratio);
		titleLP = new LinearLayout.LayoutParams((int)(325*Ratio),LayoutParams.WRAP_CONTENT);
		titleLP.leftMargin = (int)(15*Ratio);
		bottomLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(45*RatioV));
		bottomLP.topMargin = (int)(10*RatioV);
		proLP = new RelativeLayout.LayoutParams((int)(280*Ratio),(int)(20*RatioV));
		proLP.leftMargin = (int)(5*Ratio);
		proLP.addRule(RelativeLayout.CENTER_VERTICAL);
		speedLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		speedLP.leftMargin = (int)(5*Ratio);
		speedLP.addRule(RelativeLayout.CENTER_VERTICAL);
		speedLP.addRule(RelativeLayout.RIGHT_OF, R.id.search_download_item_progress);
		delLP = new RelativeLayout.LayoutParams((int)(80*Ratio),(int)(40*RatioV));
		delLP.rightMargin = (int)(15*Ratio);
		delLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		delLP.addRule(RelativeLayout.CENTER_VERTICAL);	
	}
	
	/**
	 * A position of -1 sends the action without extras; the deletion paths use it this way.
	 */
	public void startMyService(int position,int state){//传递一系列服务参数
		// For a real position the extras describe that item; state 1 is what every start path
		// passes.
		Intent intent = new Intent("com.ixbevel.ishangman.service");
		if (position != -1) {
			intent.putExtra("id", DownloadService.list.get(position).getId());
			intent.putExtra("cid", DownloadService.list.get(position).getCid());
			intent.putExtra("position",position);
			intent.putExtra("state", state);
			intent.putExtra("completesize", DownloadService.list.get(position).getComepletesize());
		}
		// Limits resolution of the action to this app's package.
		intent.setPackage("com.ixbevel.ishangman");
		startService(intent);
	}
	
	/**
	 * Only redraws the list; the flags are reset by the caller.
	 */
	public  void deleteBtn(){//提醒界面修改
		da.notifyDataSetChanged();
	}
	
	
	
	/**
	 * Row adapter over DownloadService.list; as the touch listener of every row, it turns taps and
	 * flings into state changes or delete-button toggles.
	 */
	class DownloadAdapter extends BaseAdapter implements OnTouchListener, OnGestureListener{
		LayoutInflater inf = LayoutInflater.from(DownloadTable.this);
		ViewHolder vh = null;
		double percent;
		/**
		 * The adapter itself receives the detector's callbacks.
		 */
		GestureDetector mGestureDetector = new GestureDetector(this);
		public DownloadAdapter() {
			initAdapterView();
		}
		@Override
		public int getCount() {
			return DownloadService.list.size();
		}

		@Override
		public Object getItem(int position) {
			return DownloadService.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The new holder is replaced by the tagged one when a row view is recycled.
			ViewHolder viewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = inf.inflate(R.layout.search_download_item, null);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.search_download_item_titletext);
				viewHolder.speedText = (TextView) convertView.findViewById(R.id.search_download_item_speedtext);
				viewHolder.startBtn = (ImageView) convertView.findViewById(R.id.search_download_item_img);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.search_download_item_progress);
				viewHolder.delBtn = (ImageView) convertView.findViewById(R.id.search_download_item_delbtn);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Applies the shared params from initAdapterView; skipped on a base-size screen.
			if (screenWidth != Util.baseWidth || screenHeight != Util.baseHeight) {
				RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.search_download_item_relativelayout);
				rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(131*RatioV)));
				viewHolder.startBtn.setLayoutParams(startLP);
				viewHolder.titleText.setLayoutParams(titleLP);
				RelativeLayout bottom = (RelativeLayout) convertView.findViewById(R.id.search_download_item_bottomrel);
				bottom.setLayoutParams(bottomLP);
				viewHolder.progressBar.setLayoutParams(proLP);
				viewHolder.speedText.setLayoutParams(speedLP);
				viewHolder.delBtn.setLayoutParams(delLP);
			}
			viewHolder.titleText.setText(DownloadService.list.get(position).getBname()+"  "+DownloadService.list.get(position).getCname());
			// Icons: downloading shows stop, wait shows play, an unfinished pause shows left, and
			// anything else (such as a finished pause) shows stop.
			if (DownloadService.list.get(position).getState().equals("downloading")) {
				viewHolder.startBtn.setBackgroundResource(R.drawable.reddownload_stop);	
			}else if (DownloadService.list.get(position).getState().equals("wait")) {
				viewHolder.startBtn.setBackgroundResource(R.drawable.reddownload_play);
			}else if (DownloadService.list.get(position).getState().equals("pause")
					&& DownloadService.list.get(position).getSize()!=DownloadService.list.get(position).getComepletesize()) {
				viewHolder.startBtn.setBackgroundResource(R.drawable.reddownload_left);
			}else {
				viewHolder.startBtn.setBackgroundResource(R.drawable.reddownload_stop);
			}
			// Stored on the holder so onTouch can tell which row a recycled view now shows.
			viewHolder.position = position;
			// Integer division keeps two decimals: 1234 of 5000 gives 12340000 / 5000 = 2468, then
			// 24.68; values over 100 are capped.
			percent = DownloadService.list.get(position).getComepletesize()
					  *10000/DownloadService.list.get(position).getSize()/100.0;
			if (percent >= 100.00) {
				percent = 100.00;
			}
			viewHolder.speedText.setText(String.valueOf(percent)+"%");
			// The bar counts in the item's own size units, and progress is clamped so it never
			// exceeds max.
			viewHolder.progressBar.setMax(DownloadService.list.get(position).getSize());
			if (DownloadService.list.get(position).getComepletesize() >= DownloadService.list.get(position).getSize()) {
				viewHolder.progressBar.setProgress(DownloadService.list.get(position).getSize());
			}else {
				viewHolder.progressBar.setProgress(DownloadService.list.get(position).getComepletesize());
			}	
			// onDown returns false, so the listener does not claim the first touch event; being
			// long-clickable, the view claims it itself, which keeps the rest of the gesture
			// reaching this listener.
			convertView.setOnTouchListener(this);
			convertView.setLongClickable(true);
			if (DownloadService.list.get(position).isDelFlag()) {
				viewHolder.delBtn.setVisibility(View.VISIBLE);
				// position is captured final, so the button deletes the row it was bound for;
				// btnFlagPosition is left as is, and the handler's refresh recomputes it.
				viewHolder.delBtn.setOnClickListener(new OnClickListener() {
					@Override	
					public void onClick(View v) {
						DownloadService.state = DownloadService.STATE_DELETE;
						shangManDownloadList = new ArrayList<shangManDownload>();
						shangManDownloadList.add(DownloadService.list.get(position));
						startMyService(-1,-1);
						pdialog.show();
						btnFlag = false;
						deleteBtn();
						Toast.makeText(DownloadTable.this, "删除成功!", Toast.LENGTH_SHORT).show();
					}
				});
			}else {
				viewHolder.delBtn.setVisibility(View.GONE);	
			}
			return convertView;
		}
		
				
		/**
		 * Holds a row's views plus the list index it currently shows.
		 */
		class ViewHolder{
			TextView titleText;
			TextView speedText;
			ImageView startBtn;
			ProgressBar progressBar;
			ImageView delBtn;
			int position;
		}
		
		
		
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only horizontal travel counts: down at x=100 and up at x=70 is 30 pixels, over the
			// 20 threshold, so the delete button toggles as on long press.
			if (e1.getX()-e2.getX()>20 || e1.getX()-e2.getX() < -20) {
				if (btnFlag) {
					if (btnFlagPosition == myPosition) {
						DownloadService.list.get(myPosition).setDelFlag(false);
						btnFlag = false;
					}else {
						DownloadService.list.get(myPosition).setDelFlag(true);
						if (btnFlagPosition < DownloadService.list.size()) {
							DownloadService.list.get(btnFlagPosition).setDelFlag(false);
						}
						btnFlagPosition = myPosition;
					}
				}else {
					btnFlag = true;
					btnFlagPosition = myPosition;
					DownloadService.list.get(myPosition).setDelFlag(true);
				}
				da.notifyDataSetChanged();
			}
			// Closes the open touch so the next one records its own row.
			signFlag = -1;
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// With a delete button shown, a tap only hides it; otherwise it changes the tapped
			// row's state.
			if (!btnFlag) {//是true说明DeleteButton显示出来了 
				// Finds whether any item is downloading; the tapped row then waits rather than
				// start a second download.
				for (int i = 0; i < DownloadService.list.size(); i++) {
					if (DownloadService.list.get(i).getState().equals("downloading")) {
						flag = true;
						break;
					}else {
						flag = false;
					}
				}
				String state = DownloadService.list.get(myPosition).getState();
				// wait becomes pause; pause becomes wait when another item downloads, or else
				// downloading with the service started; downloading becomes pause and hands over
				// to the next waiting item.
				if (state.equals("wait")) {
					DownloadService.list.get(myPosition).setState("pause");
				}else if (state.equals("pause")) {
					if (flag) {
						DownloadService.list.get(myPosition).setState("wait");
					}else {
						DownloadService.list.get(myPosition).setState("downloading");
						// A state of STATE_FINISH is kept; any other becomes STATE_DOWNLOADING.
						if (DownloadService.state != DownloadService.STATE_FINISH) {
							DownloadService.state = DownloadService.STATE_DOWNLOADING;
						}
						startMyService(myPosition,1);
						System.out.println("开始下载");
					}
				}else if (state.equals("downloading")) {
					DownloadService.list.get(myPosition).setState("pause");
					// Promotes only the first waiting item other than this row, so one download
					// takes over.
					for (int i = 0; i < DownloadService.list.size(); i++) {
						if (i != myPosition && DownloadService.list.get(i).getState().equals("wait")) {
							DownloadService.list.get(i).setState("downloading");
							startMyService(i,1);
							smdd.updateState(DownloadService.list.get(i).getId(),"downloading");//更新数据库
							break;
						}
					}
				}
				// Saves the tapped row's new state in every branch, including one the loop leaves
				// unchanged.
				smdd.updateState(DownloadService.list.get(myPosition).getId(),DownloadService.list.get(myPosition).getState());//更新数据库
				da.notifyDataSetChanged();
			}else {
				// Clears the flag on the row recorded as showing the button, whichever row was
				// tapped.
				DownloadService.list.get(btnFlagPosition).setDelFlag(false);
				btnFlag = false;
				da.notifyDataSetChanged();
			}
			signFlag = -1;
			return false;
		}
	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Together these two checks always leave vh as this view's holder.
			if (vh == null) {
				vh = (ViewHolder) v.getTag();
			}
			if (!vh.equals(v.getTag())) {
				vh = (ViewHolder) v.getTag();
			}
			myPosition = vh.position;
			// The first touch records its row; if a touch from another row arrives while that
			// record is open, it is applied to the recorded row once and the record is cleared.
			if (signFlag == -1) {
				signFlag = vh.position;
			}else if (signFlag != vh.position) {
				myPosition = signFlag;
				signFlag = -1;
			}
			return mGestureDetector.onTouchEvent(event);
		}
	}

	
	/**
	 * Bulk-delete dialog: rows are checked through each item's flag (1 checked, 0 not) and the
	 * confirm button deletes all checked items.
	 */
	class MyDownloadDialog extends Dialog{
		List<shangManDownload> downloadList = new ArrayList<shangManDownload>();
		MyDownloadDialogAdapter mda;
		boolean flag = false;
		private ListView dialoglist;
		private TextView title;
		ImageButton choosebtn;
		
		public MyDownloadDialog(Context context, int theme) {
			super(context, theme);
			// Keeps the service's list itself, so flags set here stay on the shared items and
			// cancelled checks show again when the dialog reopens.
			downloadList = DownloadService.list;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.opus_dialog);
			dialoglist = (ListView) findViewById(R.id.opus_dialog_listview);
			title = (TextView) findViewById(R.id.opus_dialog_title);
			title.setText("内容批量删除");
			choosebtn = (ImageButton) findViewById(R.id.opus_dialog_chooseallbtn);
			ImageButton enterbtn = (ImageButton) findViewById(R.id.opus_dialog_enterbtn);
			ImageButton exbtn = (ImageButton) findViewById(R.id.opus_dialog_exitbtn);
			// Resizing is skipped when both ratios are 1.
			if (Ratio != 1 || RatioV != 1) {
				RelativeLayout relative = (RelativeLayout) findViewById(R.id.opus_dialog_relative);
				relative.setLayoutParams(new RelativeLayout.LayoutParams((int)(468*Ratio),(int)(708*RatioV)));
				RelativeLayout dialogimg = (RelativeLayout) findViewById(R.id.opus_dialog_img);
				dialogimg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(50*RatioV)));
				RelativeLayout.LayoutParams dialoglistviewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				dialoglistviewLP.addRule(RelativeLayout.BELOW, R.id.opus_dialog_img);
				dialoglistviewLP.addRule(RelativeLayout.ABOVE, R.id.opus_dialog_linear);
				dialoglist.setLayoutParams(dialoglistviewLP);
				RelativeLayout.LayoutParams linearLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				linearLP.bottomMargin = (int)(20*RatioV);
				linearLP.topMargin = (int)(15*RatioV);
				linearLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				LinearLayout linear = (LinearLayout) findViewById(R.id.opus_dialog_linear);
				// Three buttons of weight 1 share the bar equally.
				linear.setWeightSum(3);
				linear.setLayoutParams(linearLP);
				LinearLayout.LayoutParams imgLP1 = new LinearLayout.LayoutParams((int)(40*Ratio), RelativeLayout.LayoutParams.WRAP_CONTENT);
				imgLP1.weight = 1;
				imgLP1.leftMargin = (int)(27*Ratio);
				imgLP1.rightMargin = (int)(13*Ratio);
				LinearLayout.LayoutParams imgLP2 = new LinearLayout.LayoutParams((int)(40*Ratio), RelativeLayout.LayoutParams.WRAP_CONTENT);
				imgLP2.weight = 1;
				imgLP2.leftMargin = (int)(14*Ratio);
				imgLP2.rightMargin = (int)(13*Ratio);
				LinearLayout.LayoutParams imgLP3 = new LinearLayout.LayoutParams((int)(40*Ratio), RelativeLayout.LayoutParams.WRAP_CONTENT);
				imgLP3.weight = 1;
				imgLP3.leftMargin = (int)(14*Ratio);
				imgLP3.rightMargin = (int)(27*Ratio);

				choosebtn.setLayoutParams(imgLP1);
				enterbtn.setLayoutParams(imgLP2);
				exbtn.setLayoutParams(imgLP3);
			}

			mda = new MyDownloadDialogAdapter();
			dialoglist.setAdapter(mda);
			dialoglist.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// Tapping a row toggles its flag, and the redraw shows it as the checkbox.
					if (downloadList.get(position).getFlag() == 0) {
						downloadList.get(position).setFlag(1);
					}else {
						downloadList.get(position).setFlag(0);
					}
					mda.notifyDataSetChanged();
				}
			});
			choosebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// flag starts false for each new dialog, so the first press checks every row
					// and the next unchecks them.
					if (flag) {
						flag = false;
						for (int i = 0; i < downloadList.size(); i++) {
							downloadList.get(i).setFlag(0);
						}
						choosebtn.setBackgroundResource(R.drawable.reddownload_choose);
					}else {
						flag = true;
						for (int i = 0; i < downloadList.size(); i++) {
							downloadList.get(i).setFlag(1);
						}
						choosebtn.setBackgroundResource(R.drawable.reddownload_forcechoose);
					}
					mda.notifyDataSetChanged();
				}
			});
			exbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});

			enterbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collects the checked items for the service, which receives only the bare
					// action.
					DownloadService.state = DownloadService.STATE_DELETE;
					shangManDownloadList = new ArrayList<shangManDownload>();
					for (int i = 0; i < downloadList.size(); i++) {
						if (downloadList.get(i).getFlag() == 1) {
							shangManDownloadList.add(downloadList.get(i));
						}
					}
					startMyService(-1,-1);
					pdialog.show();
					// Redraws before the dialog closes; btnFlag is cleared since rows may vanish.
					deleteBtn();
					btnFlag = false;
					MyDownloadDialog.this.cancel();
					Toast.makeText(DownloadTable.this, "删除成功!", Toast.LENGTH_SHORT).show();
				}
			});

		}

		/**
		 * Lists the same items with a checkbox bound to each flag.
		 */
		class MyDownloadDialogAdapter extends BaseAdapter{
			LayoutInflater inf = LayoutInflater.from(DownloadTable.this);
			RelativeLayout.LayoutParams checkboxLP;
			RelativeLayout.LayoutParams textLP;
			public MyDownloadDialogAdapter() {
				// The params are built only when scaling applies, the same condition getView uses
				// them under, so they are never applied while null.
				if (Ratio != 1 || RatioV != 1) {
					checkboxLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					checkboxLP.addRule(RelativeLayout.CENTER_VERTICAL);
					checkboxLP.setMargins((int)(10*Ratio),(int)(10*Ratio),(int)(10*Ratio),(int)(10*Ratio));
					textLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					textLP.addRule(RelativeLayout.CENTER_VERTICAL);
					textLP.leftMargin = (int)(5*Ratio);
					textLP.addRule(RelativeLayout.RIGHT_OF,R.id.opus_dialog_listitem_checkbox);

				}
			}
			
			@Override
			public int getCount() {
				return downloadList.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the row's label text rather than the item object.
				return downloadList.get(position).getBname()+"  "+downloadList.get(position).getCname();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MyDownloadDialogView mdv = new MyDownloadDialogView();
				if (convertView != null) {
					mdv = (MyDownloadDialogView) convertView.getTag();
				}else {
					convertView = inf.inflate(R.layout.opus_dialog_listitem, null);
					mdv.text = (TextView) convertView.findViewById(R.id.opus_dialog_listitem_text);
					mdv.box = (CheckBox) convertView.findViewById(R.id.opus_dialog_listitem_checkbox);
					convertView.setTag(mdv);
				}
				if (Ratio != 1 || RatioV != 1) {
					mdv.box.setLayoutParams(checkboxLP);
					mdv.text.setLayoutParams(textLP);
				}
				mdv.text.setText(downloadList.get(position).getBname()+"  "+downloadList.get(position).getCname());
				// Any flag other than 0 shows as checked.
				if (downloadList.get(position).getFlag() == 0){
					mdv.box.setChecked(false);
				}else {
					mdv.box.setChecked(true);
				}
				return convertView;
			}
			
			
			class MyDownloadDialogView {
				TextView text;
				CheckBox box;
			}
		}
	}
}
