/*
 * Lists finished chapter downloads in an expandable list grouped by the "mid" of each row, and
 * lets the user delete them one at a time or in a batch dialog. onCreate loads the rows into lista
 * with initData, builds groupList and childList from them with initExpandableList, then attaches
 * EAdapter. Every deletion repeats that reload and then calls notifyDataSetChanged. A child map's
 * "count" value is used as an index into lista, so the three lists must be rebuilt together. A
 * swipe or long press sets "DelFlag" on one row and clears it on the previously marked row, while
 * a tap either hides that button or opens the reader for the touched chapter.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishTable extends Activity{
	private EAdapter eAdapter;//ExpandableListView的适配器
	/**
	 * Each entry is one distinct mid, with keys "mid" (stored as text), "bname" and "img".
	 */
	private List<Map<String,String>> groupList;//保存组元素
	/**
	 * Index i holds the children of groupList entry i; each child map is read for "Bname",
	 * "Cname", "count", "Id" and "DelFlag".
	 */
	private List<List<Map<String,Object>>> childList;//保存子元素
	private ExpandableListView eList;//这个就是用来显示ExpandableListView控件
	private TextView empty;
	private TextView orderByTime;//根据时间排序
	private TextView orderByName;//根据名字排序
	private TextView delAll;//删除所有下载内容
	private ImageView orderByTimeImg;//根据时间排序
	private ImageView orderByNameImg;//根据名字排序
	private ImageView delAllImg;//删除所有下载内容
	private shangManDownloadDaoImpl download;//数据库访问类
	/**
	 * Filled by initData; each item's flag (0 or 1) holds the batch dialog's checkbox state and
	 * its DelFlag mirrors the child map's "DelFlag".
	 */
	private List<shangManDownload> lista;//封装数据库数据
	private ProgressDialog pDialog;//自定义进度条
	/**
	 * Created on the main thread, so a message posted to it is handled only after the current
	 * click handler has returned.
	 */
	private Handler progressHandler;//自定义进度条消息处理
	public float screenWidth,screenHeight;//屏幕宽度和高度
	/**
	 * Ratio is screen width over Util.baseWidth and RatioV is screen height over Util.baseHeight;
	 * for a screen twice the base width, Ratio is 2 and a 10*Ratio margin becomes 20 px.
	 */
	public float Ratio,RatioV;//屏幕缩放比例

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downlaod_finish);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;
		download = new shangManDownloadDaoImpl(this);
		// Not cancelable, so only progressHandler dismisses it.
		pDialog = new ProgressDialog(this,android.R.style.Theme_Panel);
		pDialog.setMessage("加载中，请稍候...");
		pDialog.setCancelable(false);
		// The message content is ignored; any message dismisses the progress dialog.
		progressHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				pDialog.cancel();
			}
		};
		initView();
		// Must run before initExpandableList, which builds the groups from lista.
		initData("name");
		initExpandableList();
		// getGroupView and getChildView are overridden and inflate their own layouts, so the zero
		// layout ids and null mappings given to the superclass are not used by them.
		eAdapter = new EAdapter(this, groupList, 0, 0, null, null, childList, 0, 0, null, null);
		eList.setAdapter(eAdapter);
		
		//响应长按事件
		eList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Long press toggles the delete button the same way a horizontal fling does in
			// EAdapter.onFling.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					// A group header's tag is a GroupHolder, so this cast throws and the catch
					// below leaves every flag unchanged.
					EAdapter.ChildHolder ch = (EAdapter.ChildHolder)view.getTag();
					if(btnFlag){
						// Long-pressing the row that already shows its button hides it and leaves
						// delete mode.
						if(btnFlagPosition == ch.position){
							lista.get(ch.position).setDelFlag(false);
							childList.get(ch.groupPosition).get(ch.childPosition).put("DelFlag", false);
							btnFlag = false;
						}else{
							// A different row: mark it, then clear the flag on the previously
							// marked row so that the previous row stops showing its button.
							lista.get(ch.position).setDelFlag(true);
							childList.get(ch.groupPosition).get(ch.childPosition).put("DelFlag", true);
							// Only clears the old row when its index still falls inside lista.
							if(btnFlagPosition < lista.size()){
								// Turns the overall index into group and child; with group sizes 3
								// and 2 and btnFlagPosition 4, the first group gives sum 3 (below
								// 5) and passSum 3, the second gives sum 5, so group 1, child
								// 4-3=1.
								int sum = 0;
								int groupPosition = 0;
								int childPosition = 0;
								int passSum = 0;
								//由总序号算出所在的组和组内位置
								for(int i=0;i<childList.size();i++){
									sum += childList.get(i).size();
									if(sum >= btnFlagPosition+1){
										groupPosition = i;
										childPosition = btnFlagPosition-passSum;
										break;
									}
									passSum = sum;
									groupPosition = i;
								}
								// The flag is kept in two places, and getChildView reads only the
								// child map's copy, so both are updated.
								lista.get(btnFlagPosition).setDelFlag(false);
								childList.get(groupPosition).get(childPosition).put("DelFlag", false);
							}
							btnFlagPosition = ch.position;
						}
					}else{
						btnFlag = true;
						btnFlagPosition = ch.position;
						lista.get(ch.position).setDelFlag(true);
						childList.get(ch.groupPosition).get(ch.childPosition).put("DelFlag", true);
					}
					eAdapter.notifyDataSetChanged();
				}catch(Exception e){
					System.out.println("groupholder");
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}
	
	/**
	 * 初始化顶部布局高度和三个按钮及其响应
	 */
	private void initView(){
		empty = (TextView)findViewById(R.id.download_finish_empty);
		eList = (ExpandableListView)findViewById(R.id.download_finish_expandable);
		// The empty text shows in place of the list whenever the adapter has no groups.
		eList.setEmptyView(empty);
		orderByTime = (TextView)findViewById(R.id.download_finish_rel1_text);
		orderByName = (TextView)findViewById(R.id.download_finish_rel2_text);
		delAll = (TextView)findViewById(R.id.download_finish_rel3_text);
		orderByTimeImg = (ImageView)findViewById(R.id.download_finish_rel1_img);
		orderByNameImg = (ImageView)findViewById(R.id.download_finish_rel2_img);
		delAllImg = (ImageView)findViewById(R.id.download_finish_rel3_img);
		// Bar and button sizes are scaled only when the screen differs from the base size; the bar
		// height 70*RatioV becomes 105 px when RatioV is 1.5.
		if(screenWidth != Util.baseWidth || screenHeight != Util.baseHeight){
			RelativeLayout lin = (RelativeLayout)findViewById(R.id.download_finish_linear);
			lin.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,(int)(70 * RatioV)));
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(50*RatioV));
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(50*RatioV));
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(50*RatioV));
			rlp1.leftMargin = (int)(10 * Ratio);
			rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			rlp3.rightMargin = (int)(10 * Ratio);
			rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			RelativeLayout rel1 = (RelativeLayout)findViewById(R.id.download_finish_rel1_layout);
			RelativeLayout rel2 = (RelativeLayout)findViewById(R.id.download_finish_rel2_layout);
			RelativeLayout rel3 = (RelativeLayout)findViewById(R.id.download_finish_rel3_layout);
			rel1.setLayoutParams(rlp1);
			rel2.setLayoutParams(rlp2);
			rel3.setLayoutParams(rlp3);
		}
		//展开所有分组
		orderByTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(groupList!=null && groupList.size()>0){
					for(int i=0;i<groupList.size();i++){
						eList.expandGroup(i);
					}
				}
				// The tapped tab gets the underline drawable and the other two tabs' images are
				// cleared, marking which tab was used last.
				orderByTimeImg.setBackgroundResource(R.drawable.reddownload_bottom);
				orderByNameImg.setBackgroundDrawable(null);
				delAllImg.setBackgroundDrawable(null);
			}
		});
		//收起所有分组
		orderByName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(groupList!=null && groupList.size()>0){
					for(int i=0;i<groupList.size();i++){
						eList.collapseGroup(i);
					}
				}
				orderByTimeImg.setBackgroundDrawable(null);
				orderByNameImg.setBackgroundResource(R.drawable.reddownload_bottom);
				delAllImg.setBackgroundDrawable(null);
			}
		});
		//打开批量删除对话框
		delAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderByTimeImg.setBackgroundDrawable(null);
				orderByNameImg.setBackgroundDrawable(null);
				delAllImg.setBackgroundResource(R.drawable.reddownload_bottom);
				// The dialog opens only when there are finished rows; the tab is highlighted
				// either way.
				if(lista.size() > 0){
					// A new dialog is built on every tap, so its choose-all flag starts out false.
					Dialog md = new MyDownloadDialog(FinishTable.this, R.style.MyDialog);
					md.show();
				}
			}
		});
	}

	/**
	 * Whether a row shows its delete button, on this screen (btnFlagPosition says which).
	 */
	private boolean btnFlag = false;//标记是否处于删除状态
	int btnFlagPosition = 0;//标记是哪个删除按钮被选中
	int myPosition;//当前触摸的条目序号
	/**
	 * -1 means no row is recorded; onTouch sets it and onSingleTapUp and onFling reset it.
	 */
	int signFlag = -1;//记录上一次触摸的条目序号
	/**
	 * 初始化ListView数据
	 */
	private void initData(String type){
		// Clears and refills the existing list, so the code holding this list object sees the new
		// rows.
		if(lista != null){
			lista.clear();
		}else{
			lista = new ArrayList<shangManDownload>();
		}
		// Selects rows whose dl_state is "finish"; type is passed through to the query, and every
		// caller here passes "name".
		List<shangManDownload> listb = download.queryDownloadList("dl_state=?", new String[]{"finish"}, type);
		// A null or empty result leaves lista empty.
		if(listb!=null && listb.size()>0){
			for( shangManDownload item : listb ){
				lista.add(item);
			}
		}
	}
	/**
	 * 初始化ExpandableListView数据
	 */
	private void initExpandableList(){
		// The lists are cleared in place because EAdapter was handed these same list objects in
		// onCreate and shows their new contents on notifyDataSetChanged.
		if(groupList != null){
			groupList.clear();
			childList.clear();
		}else{
			groupList = new ArrayList<Map<String,String>>();
			childList = new ArrayList<List<Map<String,Object>>>();
		}
		if(lista != null && lista.size() > 0){
			for(int i=0;i<lista.size();i++){
				// Linear search for an existing group with this mid; the stored mid is text, so it
				// is parsed back to compare.
				boolean groupFlag = false;
				for(Map<String,String> map : groupList){
					if(Integer.valueOf(map.get("mid")).intValue() == lista.get(i).getMid()){
						groupFlag = true;
						break;
					}
				}
				// Groups are added in the order their mid first appears in lista.
				if(!groupFlag){
					Map<String,String> map = new HashMap<String,String>();
					map.put("mid", ""+lista.get(i).getMid());
					map.put("bname", lista.get(i).getBname());
					// The group's "img" value is built from the mid and used by getChildView as
					// the cover source for every child of the group.
					map.put("img", "http://api.comicreader.example/comic/comic_controller/get_comic_detail_info/?mid="+lista.get(i).getMid());
					groupList.add(map);
				}
			}
			for(int j=0;j<groupList.size();j++){
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
				// The first group's children start from 0; each later query gets the previous
				// group's last "count" plus one, so if the first group ends at count 2 the second
				// receives 3. Because "count" indexes lista, lista must list rows in this same
				// group-then-child order.
				if(j == 0){
					list = download.queryChlidList("dl_state=? and dl_mid=?", new String[]{"finish",groupList.get(j).get("mid")},0);
				}else{
					//序号接着上一组最后一项继续编号
					list = download.queryChlidList("dl_state=? and dl_mid=?", new String[]{"finish",groupList.get(j).get("mid")}, (Integer)childList.get(j-1).get(childList.get(j-1).size()-1).get("count") + 1);
				}
				childList.add(list);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 批量删除已下载章节的对话框
	 */
	class MyDownloadDialog extends Dialog{
		private ListView dialoglist;//显示列表
		private TextView title;//头部
		ImageButton choosebtn;//全选按钮
		/**
		 * Tracks only the choose-all button; ticking rows one by one does not change it.
		 */
		boolean flag = false;//标记是否全选
		MyDownloadDialogAdapter mda;//适配器
		public MyDownloadDialog(Context context ,int theme){
			super(context , theme);
		}
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.opus_dialog);
			dialoglist = (ListView)findViewById(R.id.opus_dialog_listview);
			title = (TextView)findViewById(R.id.opus_dialog_title);
			title.setText("内容批量删除");
			choosebtn = (ImageButton)findViewById(R.id.opus_dialog_chooseallbtn);
			ImageButton enterbtn = (ImageButton)findViewById(R.id.opus_dialog_enterbtn);
			ImageButton exbtn = (ImageButton)findViewById(R.id.opus_dialog_exitbtn);
			// Scaling is applied only when either ratio differs from 1.
			if(Ratio != 1 || RatioV != 1){
				RelativeLayout relative = (RelativeLayout)findViewById(R.id.opus_dialog_relative);
				relative.setLayoutParams(new RelativeLayout.LayoutParams((int)(468*Ratio), (int)(708*RatioV)));
				RelativeLayout dialogimg = (RelativeLayout)findViewById(R.id.opus_dialog_img);
				dialogimg.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(50*RatioV)));
				RelativeLayout.LayoutParams dialoglistviewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialoglistviewLP.addRule(RelativeLayout.BELOW, R.id.opus_dialog_img);
				dialoglistviewLP.addRule(RelativeLayout.ABOVE, R.id.opus_dialog_linear);
				dialoglist.setLayoutParams(dialoglistviewLP);
				RelativeLayout.LayoutParams linearLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linearLP.bottomMargin = (int)(20*RatioV);
				linearLP.topMargin = (int)(15*RatioV);
				linearLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				LinearLayout linear = (LinearLayout)findViewById(R.id.opus_dialog_linear);
				// A weight sum of 3 with three buttons of weight 1 splits the bottom row equally.
				linear.setWeightSum(3);
				linear.setLayoutParams(linearLP);
				LinearLayout.LayoutParams imgLP1 = new LinearLayout.LayoutParams((int)(40 * Ratio),ViewGroup.LayoutParams.WRAP_CONTENT);
				imgLP1.weight = 1;
				imgLP1.leftMargin = (int)(27*Ratio);
				imgLP1.rightMargin = (int)(13*Ratio);
				LinearLayout.LayoutParams imgLP2 = new LinearLayout.LayoutParams((int)(40 * Ratio),ViewGroup.LayoutParams.WRAP_CONTENT);
				imgLP2.weight = 1;
				imgLP2.leftMargin = (int)(14*Ratio);
				imgLP2.rightMargin = (int)(13*Ratio);
				LinearLayout.LayoutParams imgLP3 = new LinearLayout.LayoutParams((int)(40 * Ratio),ViewGroup.LayoutParams.WRAP_CONTENT);
				imgLP3.weight = 1;
				imgLP3.leftMargin = (int)(14*Ratio);
				imgLP3.rightMargin = (int)(27*Ratio);
				choosebtn.setLayoutParams(imgLP1);
				enterbtn.setLayoutParams(imgLP2);
				exbtn.setLayoutParams(imgLP3);
			}
			mda = new MyDownloadDialogAdapter();
			dialoglist.setAdapter(mda);
			dialoglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Tapping a row flips its item's flag between 0 and 1; the checkbox is redrawn
					// from it.
					if(lista.get(position).getFlag() == 0){
						lista.get(position).setFlag(1);
					}else{
						lista.get(position).setFlag(0);
					}
					mda.notifyDataSetChanged();
				}
			});
			
			choosebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Second press clears every flag and restores the plain icon; first press sets
					// every flag.
					if(flag){
						flag = false;
						for(int i=0;i<lista.size();i++){
							lista.get(i).setFlag(0);
						}
						choosebtn.setBackgroundResource(R.drawable.reddownload_choose);
					}else{
						flag = true;
						for(int i=0;i<lista.size();i++){
							lista.get(i).setFlag(1);
						}
						choosebtn.setBackgroundResource(R.drawable.reddownload_forcechoose);
					}
					mda.notifyDataSetChanged();
				}
			});
			exbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes without deleting; flags already set stay on the lista items and show
					// as ticked if the dialog is reopened before a reload.
					cancel();
				}
			});
			enterbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collects the items whose flag is 1 in the same order as lista.
					List<shangManDownload> list = new ArrayList<shangManDownload>();
					for(int i=0;i<lista.size();i++){
						if(lista.get(i).getFlag() == 1){
							list.add(lista.get(i));
						}
					}
					if(list.size() > 0){
						// Deletes, reloads lista and the groups, then refreshes both adapters so
						// neither shows removed rows.
						download.deleteData(list);
						pDialog.show();
						initData("name");
						initExpandableList();
						eAdapter.notifyDataSetChanged();
						// The rebuilt rows no longer match btnFlagPosition, so delete mode is
						// switched off.
						btnFlag = false;
						Toast.makeText(FinishTable.this, "删除成功!", Toast.LENGTH_SHORT).show();
						mda.notifyDataSetChanged();
						// Dismisses the progress dialog once this handler has returned.
						progressHandler.sendEmptyMessage(1);
						cancel();
					}else{
						// With nothing ticked the dialog stays open.
						Toast.makeText(FinishTable.this, "您没有选中任何章节", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	 
		/**
		 * 适配器用来显示列表内容
		 */
		class MyDownloadDialogAdapter extends BaseAdapter{
			LayoutInflater inf = LayoutInflater.from(FinishTable.this);
			@Override
			public int getCount() {
				// The dialog list always has one row per lista item.
				return lista.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns display text, not the download item.
				return lista.get(position).getBname()+"  "+lista.get(position).getCname();
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			/**
			 * Built only when scaling is needed; otherwise they stay null and getView never
			 * applies them.
			 */
			RelativeLayout.LayoutParams checkboxLP;
			RelativeLayout.LayoutParams textLP;
			public MyDownloadDialogAdapter(){
				if(Ratio!=1||RatioV!=1){
					checkboxLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					checkboxLP.addRule(RelativeLayout.CENTER_VERTICAL);
					checkboxLP.setMargins((int)(10*Ratio), (int)(10*Ratio), (int)(10*Ratio), (int)(10*Ratio));
					textLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					textLP.addRule(RelativeLayout.CENTER_VERTICAL);
					textLP.leftMargin = (int)(5*Ratio);
					textLP.addRule(RelativeLayout.RIGHT_OF,R.id.opus_dialog_listitem_checkbox);
				}
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// When a recycled view arrives, the new holder is replaced by the one stored in
				// its tag.
				MyDownloadDialogView mdv = new MyDownloadDialogView();
				if(convertView!=null){
					mdv = (MyDownloadDialogView)convertView.getTag();
				}else{
					convertView = inf.inflate(R.layout.opus_dialog_listitem, null);
					mdv.text = (TextView)convertView.findViewById(R.id.opus_dialog_listitem_text);
					mdv.box = (CheckBox)convertView.findViewById(R.id.opus_dialog_listitem_checkbox);
					convertView.setTag(mdv);
				}
				if(Ratio!=1||RatioV!=1){
					mdv.box.setLayoutParams(checkboxLP);
					mdv.text.setLayoutParams(textLP);
				}
				mdv.text.setText(lista.get(position).getBname()+"  "+lista.get(position).getCname());
				// The checkbox reflects the item's flag on every bind, so recycled rows never keep
				// a stale tick.
				if(lista.get(position).getFlag() == 0){
					mdv.box.setChecked(false);
				}else{
					mdv.box.setChecked(true);
				}
				return convertView;
			}
			class MyDownloadDialogView{
				TextView text;
				CheckBox box;
			}
		}
	}
	
	/**
	 * 已下载内容的分组列表适配器
	 */
	public class EAdapter extends SimpleExpandableListAdapter implements View.OnTouchListener , GestureDetector.OnGestureListener {

		/**
		 * Holder of the row last touched, cached by onTouch.
		 */
		ChildHolder ch =null;
		private LayoutInflater inflater;
		private FinishImageLoader imageloader;
		GestureDetector mGestureDetector;

		public EAdapter(Context context, List<? extends Map<String, ?>> groupData,
		        int expandedGroupLayout, int collapsedGroupLayout,
		        String[] groupFrom, int[] groupTo,
		        List<? extends List<? extends Map<String, ?>>> childData,
		        int childLayout, int lastChildLayout,
		        String[] childFrom, int[] childTo) {
		    super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom,
		            groupTo, childData, childLayout, lastChildLayout, childFrom, childTo);
		    inflater = LayoutInflater.from(context);
		    imageloader = new FinishImageLoader();
		    // Receives the events passed on by onTouch and calls back onSingleTapUp and onFling.
		    mGestureDetector = new GestureDetector(this);
		    // The shared layout params are created once here and reused for every child row, but
		    // only when scaling applies.
		    if(Ratio!=1||RatioV!=1){
		    	rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.leftMargin = (int)(15*Ratio);
				rlp.addRule(RelativeLayout.RIGHT_OF,R.id.download_finish_item_img);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL);
				imgrlp = new RelativeLayout.LayoutParams((int)(100*RatioV), (int)(120*RatioV));
				imgrlp.setMargins((int)(20*Ratio), 0, (int)(10*Ratio), 0);
				imgrlp.addRule(RelativeLayout.CENTER_VERTICAL);
				textlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textlp.topMargin = (int)(20*RatioV);
				delLP = new RelativeLayout.LayoutParams((int)(80*Ratio),(int)(40*RatioV));
				delLP.rightMargin = (int)(15*Ratio);
				delLP.bottomMargin = (int)(20*RatioV);
				delLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				delLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    }
		}
		
		class GroupHolder{
			TextView title;
			ImageView mark;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
		        View convertView, ViewGroup parent) {
		    GroupHolder gHolder = new GroupHolder();
		    if (convertView == null) {
		        convertView = inflater.inflate(R.layout.download_finish_item_group, null);
		        gHolder.title = (TextView) convertView.findViewById(R.id.finish_group_text);
		        gHolder.mark = (ImageView)convertView.findViewById(R.id.finish_group_exmark);
		        convertView.setTag(gHolder);
		    }else{
		    	gHolder = (GroupHolder) convertView.getTag();
		    }
		    // Adjusts the inflated views' existing layout params in place on every bind.
		    if(Ratio!=1||RatioV!=1){
		    	RelativeLayout groupRel = (RelativeLayout)convertView.findViewById(R.id.finish_group_rel);
		    	RelativeLayout.LayoutParams groupRLP = (RelativeLayout.LayoutParams)groupRel.getLayoutParams();
		    	groupRLP.height = (int)(126*RatioV);
		    	groupRLP.topMargin = (int)(3*RatioV);
		    	groupRLP.bottomMargin = (int)(3*RatioV);
		    	RelativeLayout.LayoutParams groupRLP1 = (RelativeLayout.LayoutParams)gHolder.title.getLayoutParams();
		    	groupRLP1.width = (int)(260*Ratio);
		    	groupRLP1.leftMargin = (int)(10*Ratio);
		    }
		    gHolder.title.setText( groupList.get(groupPosition).get("bname") );
		    // Down arrow for an expanded group, right arrow for a collapsed one.
		    if(isExpanded){
		    	gHolder.mark.setBackgroundResource(R.drawable.search_ex_icom_down);
		    }else{
		    	gHolder.mark.setBackgroundResource(R.drawable.search_ex_icom_right);
		    }
		    return convertView;
		}

		/**
		 * Positions are refreshed on each bind so the click and touch handlers see the row
		 * currently shown.
		 */
		class ChildHolder{
			ImageView image ;//封面图片
			TextView title ;//作品名称
			TextView chapter;//章节名称
		    int groupPosition;//groupPosition
		    int childPosition;//childPosition
		    int position;//在整个列表中的序号
		    ImageButton delbtn;//删除按钮
		}
		/**
		 * Built in the constructor only when a ratio differs from 1.
		 */
		private RelativeLayout.LayoutParams rlp;
		private RelativeLayout.LayoutParams imgrlp;
		private LinearLayout.LayoutParams textlp;
		private RelativeLayout.LayoutParams delLP;
		@Override
		public View getChildView(final int groupPosition, int childPosition,
		        boolean isLastChild, View convertView, ViewGroup parent) {
		    ChildHolder holder;
		    if (convertView == null) {
		        convertView = inflater.inflate(R.layout.download_finish_item,null);
		        holder = new ChildHolder();
		        holder.image = (ImageView) convertView.findViewById(R.id.download_finish_item_img);
		        holder.title = (TextView) convertView.findViewById(R.id.download_finish_item_title);
		        holder.chapter = (TextView) convertView.findViewById(R.id.download_finish_item_chapter);
		        holder.delbtn = (ImageButton)convertView.findViewById(R.id.download_finish_item_delbtn);
		        convertView.setTag(holder);
		    }else{
		        holder = (ChildHolder) convertView.getTag();
		    }
		    if(Ratio!=1||RatioV!=1){
		    	RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.download_finish_item_rel);
		    	rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(131*RatioV)));
		    	LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.download_finish_item_linear);
		    	ll.setLayoutParams(rlp);
		    	ImageView bottomline = (ImageView)convertView.findViewById(R.id.download_finish_item_bottomline);
		    	RelativeLayout.LayoutParams bottomlineLay = (RelativeLayout.LayoutParams)bottomline.getLayoutParams();
		    	bottomlineLay.width = (int)(430*Ratio);
		    	holder.image.setLayoutParams(imgrlp);
		    	holder.chapter.setLayoutParams(textlp);
		    	holder.delbtn.setLayoutParams(delLP);
		    }
		    holder.title.setText(String.valueOf(childList.get(groupPosition).get(childPosition).get("Bname")));
		    holder.groupPosition = groupPosition;
		    holder.childPosition = childPosition;
		    holder.chapter.setText(String.valueOf(childList.get(groupPosition).get(childPosition).get("Cname")));
		    // The overall index into lista, used by the touch handlers and the long press
		    // listener.
		    holder.position = (Integer)childList.get(groupPosition).get(childPosition).get("count");
		    // A tag unique per row, combining its count and Bname, lets the image callback find
		    // this ImageView later.
		    holder.image.setTag(""+holder.position+""+childList.get(groupPosition).get(childPosition).get("Bname"));
		    final ChildHolder fch;
		    // The same holder object as holder, taken from the tag so it can be captured as final.
		    fch = (ChildHolder) convertView.getTag();
		    // Every child row sends its touches to this adapter, which feeds the gesture detector.
		    convertView.setOnTouchListener(this);
		    convertView.setLongClickable(true);
		    // "DelFlag" must be a Boolean in every child map; unboxing fails if it is missing.
		    if((Boolean)childList.get(groupPosition).get(childPosition).get("DelFlag")){
		    	holder.delbtn.setVisibility(View.VISIBLE);
		        holder.delbtn.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			pDialog.show();
		    			// Reads fch's positions at click time, so it deletes the "Id" of the row
		    			// shown when the button is pressed.
		    			download.deleteSingleData((Integer)childList.get(fch.groupPosition).get(fch.childPosition).get("Id"));
		    			// Delete mode is switched off before the reload rebuilds every row without
		    			// a marked position.
		    			btnFlag = false;
		    			initData("name");
		    			initExpandableList();
		    			eAdapter.notifyDataSetChanged();
		    			progressHandler.sendEmptyMessage(1);
		    			Toast.makeText(FinishTable.this, "删除成功!", Toast.LENGTH_SHORT).show();
		    		}
		    	});
		    }else{
		    	holder.delbtn.setVisibility(View.GONE);   	
		    }
		    // May return a cached image at once, or later call imageLoaded with the position it
		    // was given.
		    Drawable cacheImg = imageloader.loadDrawable(holder.position, groupList.get(groupPosition).get("img"),new FinishImageLoader.ImageCallback(){
		    	@Override
				public void imageLoaded(Drawable imagedrawable,int position) {
					// Finds the ImageView whose tag still matches; if the row has since been
					// rebound to another chapter no view matches and nothing is set.
					ImageView imageViewByTag = (ImageView) parent.findViewWithTag(""+position+""+
							childList.get(fch.groupPosition).get(fch.childPosition).get("Bname"));
					if(imageViewByTag != null && imagedrawable != null){
					imageViewByTag.setImageDrawable(imagedrawable);
					}
				}
			});
	        // Without a cached image the placeholder cover is shown until the callback supplies
	        // one.
	        if (cacheImg == null) {
	            holder.image.setImageResource(R.drawable.zuopin_cover_bg);
	        }else{
	        	holder.image.setImageDrawable(cacheImg);
	        }
		    return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The cached holder is replaced whenever the touched row has a different tag.
			if(ch==null)
				ch = (ChildHolder) v.getTag();
			if( !ch.equals(v.getTag()) ){
				ch = (ChildHolder) v.getTag();
			}
			myPosition = ch.position;
	    	// Traces: first event on row 3 sets signFlag to 3 and myPosition to 3; an event from
	    	// row 5 while signFlag is 3 makes myPosition 3 and resets signFlag, so the gesture is
	    	// credited to the first row.
	    	if(signFlag == -1){
	    		signFlag = ch.position;
	    	}else if(signFlag != ch.position){
	    		myPosition = signFlag;
	    		signFlag = -1;
	    	}
			// onDown returns false, so the row's own touch handling still runs, which keeps the
			// long press listener reachable.
			return mGestureDetector.onTouchEvent(event);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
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
			
			// A tap while a delete button is showing only hides that button and does not open the
			// chapter.
			if(btnFlag){
				int sum = 0;
				int groupPosition = 0;
				int childPosition = 0;
				int passSum = 0;
				//由总序号算出所在的组和组内位置
				for(int i=0;i<childList.size();i++){
					sum += childList.get(i).size();
					if(sum >= btnFlagPosition+1){
						groupPosition = i;
						childPosition = btnFlagPosition-passSum;
						break;
					}
					passSum = sum;
					groupPosition = i;
				}
				childList.get(groupPosition).get(childPosition).put("DelFlag", false);
				lista.get(btnFlagPosition).setDelFlag(false);
				btnFlag = false;
				eAdapter.notifyDataSetChanged();
			}else{
				// Opens the reader for the touched row, passing its cid and mid as text.
				Intent intent = new Intent(FinishTable.this, ismRead.class);
				intent.putExtra("id", String.valueOf(lista.get(myPosition).getCid()));
				intent.putExtra("mmid", String.valueOf(lista.get(myPosition).getMid()));
				startActivity(intent);
			}
			// Clears the recorded row so the next gesture starts fresh.
			signFlag = -1;
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling counts only with more than 20 px of horizontal travel in either direction;
			// from x 100 to x 70 is 30 and qualifies.
			if( e1.getX()-e2.getX()>20 || e1.getX()-e2.getX()<-20 ) {
				int sum = 0;
				int groupPosition = 0;
				int childPosition = 0;
				int passSum = 0;
				//由总序号算出所在的组和组内位置
				for(int i=0;i<childList.size();i++){
					sum += childList.get(i).size();
					// Finds the group and child of the touched row, as in the long press listener.
					if(sum >= myPosition+1){
						groupPosition = i;
						childPosition = myPosition-passSum;
						break;
					}
					passSum = sum;
					groupPosition = i;
				}
				if(btnFlag){
					// Flinging the row that already shows its button hides it and leaves delete
					// mode.
					if(btnFlagPosition == myPosition){
						lista.get(myPosition).setDelFlag(false);
						childList.get(groupPosition).get(childPosition).put("DelFlag", false);
						btnFlag = false;
					}else{
						lista.get(myPosition).setDelFlag(true);
						childList.get(groupPosition).get(childPosition).put("DelFlag", true);
						// Only clears the old row when its index still falls inside lista.
						if(btnFlagPosition < lista.size()){
							int sum1 = 0;
							int groupPosition1 = 0;
							int childPosition1 = 0;
							int passSum1 = 0;
							for(int i=0;i<childList.size();i++){
								sum1 += childList.get(i).size();
								if(sum1 >= btnFlagPosition+1){
									groupPosition1 = i;
									childPosition1 = btnFlagPosition-passSum1;
									break;
								}
								passSum1 = sum1;
								groupPosition1 = i;
							}
							lista.get(btnFlagPosition).setDelFlag(false);
							childList.get(groupPosition1).get(childPosition1).put("DelFlag", false);
						}
						btnFlagPosition = myPosition;
					}
				}else{
					// Outside delete mode the fling shows the touched row's button and records its
					// position.
					btnFlag = true;
					btnFlagPosition = myPosition;
					lista.get(myPosition).setDelFlag(true);
					childList.get(groupPosition).get(childPosition).put("DelFlag", true);
				}
				eAdapter.notifyDataSetChanged();
			}
			// Reset here as in onSingleTapUp; returning false leaves the event unconsumed.
			signFlag = -1;
			return  false;
		}
	}
}
