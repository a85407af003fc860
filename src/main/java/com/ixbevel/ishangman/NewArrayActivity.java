/*
 * Shows two NewArraySub fragments in one container and switches between them with two image tabs:
 * shangjia loads with order 1 and gengxin with order 0. A spinner picks a theme from Util.THEME.
 * Any change of tab or theme resets prepage and calls loadDataAndView(order, type) on the matching
 * fragment. Views are sized from the screen fields inherited from rootActivity (screenWidth,
 * screenHeight, RatioV, Ratio). onCreate must run initTabView before initialView, because
 * initialView sizes and wires the shangjia and gengxin views that initTabView looks up.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class NewArrayActivity extends rootActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{
	
	private static final String TAG = "MainActivity";
	private static final String FindMainFragment_TAG = "FindMainFragment";
	private static final String MessageFragment_TAG = "MessageFragment";
	private static boolean firstLoad = false;
	private static ImageView imgLoad;
	public FragmentManager fragmentManager;	
    public NewArraySub shangjiaFragment;
    public NewArraySub genxinFragment;
    private RelativeLayout bottom_rellayout;
    private LinearLayout bottom_linlayout;
    private ImageView bottomimg;
    private LinearLayout bottomlin1;
    private LinearLayout bottomlin2;
    private LinearLayout bottomlin3;
    private LinearLayout bottomlin4;
    private LinearLayout bottomlin5;
    LinearLayout footerProgressBarLayout;
    View footerView;
    Intent intent;
    MyApplication myApp;
    ImageView shangjia;
    ImageView gengxin;
	/**
	 * Index into both fragments and tabMap of the tab now shown; it stays -1 until initTabView
	 * sets it.
	 */
	private int currentTabIndex = -1;
    private Fragment[] fragments;
    private int index;
    /**
     * Maps a tab position (0 for shangjia, 1 for gengxin) to its view, using the same positions as
     * fragments.
     */
    private Map<Integer, View> tabMap;
    /**
     * Starts at the first theme, which matches spinner position 0.
     */
    String type = Util.THEME[0];
    /**
     * Reset to 0 whenever the order or the theme changes.
     */
    int prepage = 0;
    /**
     * 0 selects genxinFragment and 1 selects shangjiaFragment; it starts at 0 to match the
     * fragment shown first.
     */
    int order = 0;
	
    /**
     * view's font and area size initialize
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragments are restored (after a rotation, say): the two below are added afresh and
        // would otherwise stand beside the restored ones.
        super.onCreate(null);
        setContentView(R.layout.activity_newarray);
		
		// The extra defaults to false, so only a launch that asks for it goes fullscreen and shows
		// the loading image.
		firstLoad = getIntent().getBooleanExtra("firstLoad", false);
		if (firstLoad) {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			imgLoad = (ImageView) findViewById(R.id.newArryloadImg);
			imgLoad.setVisibility(View.VISIBLE);

		}
		// Screens of the base height keep the layout's own sizes. Otherwise a RatioV of 1.5 makes
		// the bg area 1035 pixels high on a 960-high screen, or 1029 on any other.
		if (screenHeight != Util.baseHeight) {
			LinearLayout viewLayout = (LinearLayout) findViewById(R.id.bg);
			if (screenHeight == 960) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						(int) screenWidth, (int) (690 * RatioV));
				viewLayout.setLayoutParams(lp);
			} else {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						(int) screenWidth, (int) (686 * RatioV));
				viewLayout.setLayoutParams(lp);
			}
			LinearLayout topBackLayout = (LinearLayout) findViewById(R.id.top_newarray_background);
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) topBackLayout.getLayoutParams();
			// For example, a screen twice baseHeight makes the 88 bar 176 pixels high.
			lps.height = (int) (88 * screenHeight / Util.baseHeight);
			topBackLayout.setLayoutParams(lps);
		}

        myApp = (MyApplication)getApplication();
        myApp.setContext(this);
        
        // 初始化按钮状态
        initTabView();
        initialView();
    }
	
	 /**      
     * 初始化按钮状态      
     */      
	private void initTabView() {
		// Kept in a field so tabClick can start its transactions from it later.
		fragmentManager = getSupportFragmentManager();
        tabMap = new HashMap<Integer, View>();
        
		shangjia =  (ImageView) findViewById(R.id.shangjia);
		gengxin = (ImageView) findViewById(R.id.gengxin);
		
		// The "order" argument of each fragment matches the value the order field takes when that
		// tab is active.
		Bundle argsShangjia = new Bundle();  
		argsShangjia.putInt("order", 1);
        Bundle argsGengxin = new Bundle();  
		argsGengxin.putInt("order", 0);

		shangjiaFragment = new NewArraySub();
		shangjiaFragment.setArguments(argsShangjia);
		genxinFragment = new NewArraySub();
		genxinFragment.setArguments(argsGengxin);
		fragments = new Fragment[] { shangjiaFragment,genxinFragment };
		// Using tabMap.size() as the key gives 0 and then 1, the same positions the two fragments
		// have in the fragments array.
		tabMap.put(tabMap.size(), shangjia);
		tabMap.put(tabMap.size(), gengxin);
		tabMap.get(1).setSelected(true);
		// genxin (index 1) is the fragment shown first, so the first switch hides it.
		currentTabIndex = 1;
        
		// Both fragments are added once and then only hidden or shown, so each keeps its own view
		// and data across tab switches. commitAllowingStateLoss lets the commit go through even
		// after the state is saved, at the cost of the change not being restored.
		getSupportFragmentManager().beginTransaction()
	    .add(R.id.fragment_container, shangjiaFragment, FindMainFragment_TAG)
        .add(R.id.fragment_container, genxinFragment,MessageFragment_TAG).hide(shangjiaFragment)
	    .show(genxinFragment).commitAllowingStateLoss();
        
	}
	
	
	/**      
     * 标签按钮响应函数      
     */      
	public void onTabClicked(View view) {
        tabClick(view);
	}
	
	public void tabClick(View view) {
	
		// A null view gives id -1, which selects tab 0 as long as tabMap holds any entry. An id
		// that matches no tab leaves index at its last value.
		int id = view == null ?-1 :view.getId();
		
		for(int i = 0; i < tabMap.size(); i ++){
			if(id == -1){
				index = 0;
				break;
			}
			if(id == tabMap.get(i).getId()){
				index = i;
				break;
			}
        }
		// A click on the tab already shown does nothing.
		if (currentTabIndex != index) {
			// 设置当前按钮
			FragmentTransaction trx = fragmentManager.beginTransaction();
			// 隐藏前一个tab
			if (currentTabIndex >= 0 && currentTabIndex < fragments.length)
				trx.hide(fragments[currentTabIndex]);
			// 显示key对应的tab
			trx.show(fragments[index]).commitAllowingStateLoss();

			// 去掉之前的选中状态
			if (currentTabIndex >= 0 && currentTabIndex < tabMap.size())
				tabMap.get(currentTabIndex).setSelected(false);
			// 设置相应的按钮状态
			if (index >= 0 && index < tabMap.size())
				tabMap.get(index).setSelected(true);
			// 标识出来当前的Fragment
			currentTabIndex = index;
		}
		
	}
    
	//view real size initialize
	private void initialView(){
		
		
		// boutique images 1, 3, 4 and 5 share one click listener, built with this activity.
		View.OnClickListener imageViewOnClickListener = new menuClickListener(this);
		ImageView boutique_imv_1 = (ImageView)findViewById(R.id.boutique_imv_1);
		boutique_imv_1.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_2 = (ImageView)findViewById(R.id.boutique_imv_2);
		ImageView boutique_imv_4 = (ImageView)findViewById(R.id.boutique_imv_4);
		boutique_imv_4.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_3 = (ImageView)findViewById(R.id.boutique_imv_3);
		boutique_imv_3.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_5 = (ImageView)findViewById(R.id.boutique_imv_5);
		boutique_imv_5.setOnClickListener(imageViewOnClickListener);
		
		
		// The cast truncates, so a RatioV of 1.5 gives 127.5 and then 127-pixel images. Each
		// branch below builds the same square size and differs only in which backgrounds it sets.
		float imgHeight = 85* RatioV;
		LinearLayout.LayoutParams imgll;
		// On base-width screens the bottom bar is left at its layout sizes, and bottom_rellayout,
		// bottom_linlayout, bottomimg and the bottomlin fields stay null.
		if(screenWidth == Util.baseWidth){
			imgll = new LinearLayout.LayoutParams((int)imgHeight, (int)imgHeight);
		}else{
			// Screens 960 high or 540 wide get the 540 drawables. Screens 480 high or 320 wide get
			// the 320 set. Other sizes keep the layout's own backgrounds.
			if(screenHeight == 960 || screenWidth == 540){
				boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_540);
				boutique_imv_2.setBackgroundResource(R.drawable.acomic_zuixin_540);
				boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_540);
				boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_540);
				boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_540);
				imgll = new LinearLayout.LayoutParams((int)imgHeight, (int)imgHeight);
			}else if(screenHeight == 480 || screenWidth == 320){
				boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_320);
				boutique_imv_2.setBackgroundResource(R.drawable.acomic_zuixin_320);
				boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_320);
				boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_320);
				boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_320);
				imgll = new LinearLayout.LayoutParams((int)imgHeight, (int)imgHeight);
			}else{
				imgll = new LinearLayout.LayoutParams((int)imgHeight, (int)imgHeight);
			}
			
			bottom_rellayout = (RelativeLayout)findViewById(R.id.bookrack_bottombar);
			bottom_linlayout = (LinearLayout)findViewById(R.id.bookrack_bottom_linlayout);
			bottomimg = (ImageView)findViewById(R.id.bookrack_bottom_bgimg);
			bottomlin1 = (LinearLayout)findViewById(R.id.boutique_lin_1);
			bottomlin2 = (LinearLayout)findViewById(R.id.boutique_lin_2);
			bottomlin3 = (LinearLayout)findViewById(R.id.boutique_lin_3);
			bottomlin4 = (LinearLayout)findViewById(R.id.boutique_lin_4);
			bottomlin5 = (LinearLayout)findViewById(R.id.boutique_lin_5);

			RelativeLayout.LayoutParams bottomimgll = (RelativeLayout.LayoutParams) bottomimg
					.getLayoutParams();
			bottomimgll.height = (int) (80 * RatioV);

			RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams) bottom_linlayout
					.getLayoutParams();
			bottom_linlayoutll.height = (int) (85 * RatioV);

			RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams) bottom_rellayout
					.getLayoutParams();
			bottom_rellayoutll.height = (int) (90 * RatioV);
			
			// Each of the five bottom slots gets a fifth of the screen width, so 720 pixels gives
			// 144 each. One params object is shared by all five
			// slots, so changing it changes every slot.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)(screenWidth/5), LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_HORIZONTAL;
			bottomlin1.setLayoutParams(layout);
			bottomlin2.setLayoutParams(layout);
			bottomlin3.setLayoutParams(layout);
			bottomlin4.setLayoutParams(layout);
			bottomlin5.setLayoutParams(layout);
		}
		// One params object serves all five images, so the gravity set here applies to each of
		// them.
		imgll.gravity = Gravity.CENTER_HORIZONTAL;
		boutique_imv_1.setLayoutParams(imgll);
		boutique_imv_2.setLayoutParams(imgll);
		boutique_imv_3.setLayoutParams(imgll);
		boutique_imv_4.setLayoutParams(imgll);
		boutique_imv_5.setLayoutParams(imgll);
		
		
		//listView footer
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the footer is not attached to any view here. It starts with
		// its button hidden and its progress layout showing.
		footerView = inflater.inflate(R.layout.other_listview_footer_more, null, false);
		
		final Button footerButton = (Button) footerView.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		footerProgressBarLayout = (LinearLayout) footerView.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.VISIBLE);
		// A click on the footer button restores that same state: button hidden, progress showing.
		footerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				footerButton.setVisibility(View.GONE);
				footerProgressBarLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Sizes scale by RatioV, so 1.5 makes each tab 226 by 63 pixels. gengxin gets its own
		// params object because only it carries the right margin, which is scaled by Ratio.
		LinearLayout.LayoutParams buttonll = new LinearLayout.LayoutParams((int)(151* RatioV),(int)(42* RatioV));
		shangjia.setLayoutParams(buttonll);
		LinearLayout.LayoutParams buttonlll = new LinearLayout.LayoutParams((int)(151* RatioV),(int)(42* RatioV));
		buttonlll.rightMargin  = (int) (15* Ratio);
		gengxin.setLayoutParams(buttonlll);
		gengxin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when shangjia is active. It switches tabs, swaps both images to show
				// gengxin as selected, resets paging and reloads genxinFragment with order 0.
				if(order != 0){
					tabClick(v);
					shangjia.setImageResource(R.drawable.aweibo_zuixinshangjia);
					gengxin.setImageResource(R.drawable.aweibo_zuijingengxin_a);
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					order = 0;
					prepage = 0;
					if (genxinFragment!=null) {
						genxinFragment.loadDataAndView(order,type );
					}
				}
			}
		});
		shangjia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mirror of the gengxin handler: it acts only when gengxin is active and
				// reloads shangjiaFragment with order 1.
				if(order != 1){
					tabClick(v);
					shangjia.setImageResource(R.drawable.aweibo_zuixinshangjia_a);
					gengxin.setImageResource(R.drawable.aweibo_zuijingengxin);
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					order = 1;
					prepage = 0;
					if (shangjiaFragment!=null) {
						shangjiaFragment.loadDataAndView(order,type );
					}
				}
			}
		});	
		
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		// The adapter shows Util.THEME, so spinner positions index that same array. The spinner
		// also reports its first selection once laid out, which loads the current fragment.
		SpinnerAdapter adapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item,Util.THEME); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	/**
	 * position indexes Util.THEME, the same array that backs the spinner adapter, so it is always in
	 * range. A new theme restarts paging at 0 and reloads only the fragment for the current order.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(position == 0){
			type = Util.THEME[position];
		}else{
			type = Util.THEME[position];
		}
		prepage = 0;
		// Order 0 means the gengxin tab is active, so only the fragment on screen reloads with the
		// new theme.
		if(order == 0){
			genxinFragment.loadDataAndView(order,type );
		}else{
			shangjiaFragment.loadDataAndView(order,type );
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	
	/**
	 * Draws the closed spinner's text in black from the array it was given. Drop-down rows come
	 * from the standard getDropDownView, using the resource set on the adapter.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		Context context;
		String[] items = new String[] {};

		public SpinnerAdapter(final Context context,
				final int textViewResourceId, final String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			View view = convertView;
			// Reuses convertView when the spinner supplies one and inflates the standard item
			// layout only when it does not.
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(android.R.layout.simple_spinner_item,
						parent, false);
			}

			final TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.BLACK);
			return view;
		}
	}
	 
}
