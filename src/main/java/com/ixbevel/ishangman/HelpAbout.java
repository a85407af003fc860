/*
 * Shows either an About page or a Help page in one layout, chosen by the integer extra "key" (1 or
 * 2). onCreate reads the screen size and derives width and height scale factors. Only then does it
 * call initView, which looks up the views and rescales a few layout sizes from those factors. The
 * chosen mode fills the page title, the two headings and up to four text slots. Help text goes
 * through toDBC, which turns full-width characters into ASCII ones.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpAbout extends Activity {
	private RelativeLayout top;
	private LinearLayout middle;
	Button back;
	TextView title,title1,title2,content1,content2,content3,content4;
	int result = 0;
	Intent intent = null;
	
	private float screenWidth,screenHeight,Ratio,RatioV;
	private String introduce = "ｉ尚漫网站（h t t p : / / w w w . c o m i c s i t e . e x a m p l e）于2010年9月25日上线，2011年1月升级改版，由示例传媒集团创办。ｉ尚漫作为尚漫原创漫画全媒体出版平台（包括《尚漫》杂志、尚漫图书、ｉ尚漫网站、ｉ尚漫无线、尚漫客户端）中的重要一环，将致力于打造中国原创漫画新空间。任何个人和机构，只要你喜欢原创漫画，有激情有梦想，ｉ尚漫将是你最好的朋友和伙伴，请让我们携起手来一起开创中国原创漫画的美好明天！";
	private String declare = "ｉ尚漫（w w w . c o m i c s i t e . e x a m p l e）由示例传媒集团主办。示例传媒集团按照下列条款与条件在ｉ尚漫提供信息和产品。访问本网站即表示您同意这些条款与条件。ｉ尚漫保留无需通知即可随时根据具体情况自行更改这些条款和条件，以及本网站所提及的产品、服务、价格与程序的权利。若违反下列条款与条件，则ｉ尚漫保留诉诸法律寻求赔偿的权利。ｉ尚漫保留一切未在此明示授予的权利。";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.helpabout);		

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Ratio and RatioV scale the layout against Util.baseWidth and Util.baseHeight. If the
		// screen is twice the base height, RatioV is 2 and the top bar in initView becomes 80 * 2
		// = 160 px. initView reads these values, so they must be set before it runs.
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight; 
		
		
		initView();
		
		back.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// A missing extra gives -1, which matches neither branch and leaves the layout's own texts
		// in place.
		result = getIntent().getIntExtra("key", -1);
		if(result == 1){
			title.setText("关于");
			title1.setText("尚漫简介");
			title2.setText("版权说明");
			
			// About fills only two text slots, so the middle two are hidden; Help turns them back
			// on.
			content2.setVisibility(View.GONE);
			content3.setVisibility(View.GONE);
			
			content1.setText(introduce);
			content4.setText(declare);
		}else if(result == 2){
			title.setText("帮助");
			title1.setText("如何使用");
			title2.setText("可能出现的问题");
			
			content2.setVisibility(View.VISIBLE);
			content3.setVisibility(View.VISIBLE);
			
			content1.setText(toDBC("◎阅读内容时，单击屏幕左（右）部分进行翻页。"));
			content2.setText(toDBC("◎双击屏幕可以放大图片。亮点是，上下左右四个角能使屏幕快速跳转"));
			content3.setText(toDBC("◎点击ｍｅｎｕ键，可以通过“收藏”将漫画存放至“我的书架”"));
			content4.setText(toDBC("◎如出现闪退现象，尝试清空缓存文件"));
		}
	}

	private void initView(){
		top = (RelativeLayout)findViewById(R.id.helpabout_toplayout);
		middle = (LinearLayout)findViewById(R.id.helpabout_middlelayout);
		back = (Button)findViewById(R.id.helpabout_back);
		title = (TextView)findViewById(R.id.helpabout_title);
		title1 = (TextView)findViewById(R.id.helpabout_text_title1);
		title2 = (TextView)findViewById(R.id.helpabout_text_title2);
		content1 = (TextView)findViewById(R.id.helpabout_text_content1);
		content2 = (TextView)findViewById(R.id.helpabout_text_content2);
		content3 = (TextView)findViewById(R.id.helpabout_text_content3);
		content4 = (TextView)findViewById(R.id.helpabout_text_content4);
		// Resizing is skipped only when both dimensions equal the base exactly. Otherwise each
		// size is multiplied by its ratio, and the int casts drop any fraction.
		if(screenWidth != Util.baseWidth || screenHeight != Util.baseHeight){
			RelativeLayout.LayoutParams toprl = (RelativeLayout.LayoutParams)top.getLayoutParams();
			toprl.height = (int)( 80 * RatioV);
			RelativeLayout.LayoutParams middlerl = (RelativeLayout.LayoutParams)middle.getLayoutParams();
			middlerl.width = (int)(400 * Ratio);
			middlerl.topMargin = (int)(30*RatioV);
			LinearLayout.LayoutParams title2ll = (LinearLayout.LayoutParams)title2.getLayoutParams();
			title2ll.topMargin = (int)(20*RatioV);
		}
	}
	
	/**
	 * Converts full-width forms to ASCII. The ideographic space (12288) becomes a plain space, and
	 * each char from 65281 to 65374 moves down by 65248, so 'ｍ' (65357) becomes 'm' (109). Other
	 * chars, such as Chinese text and '◎', pass through unchanged.
	 */
	private String toDBC(String input) {   
        char[] c = input.toCharArray();   
        for (int i = 0; i< c.length; i++) {   
            if (c[i] == 12288) {   
                c[i] = (char) 32;     
                continue;   
            }     
            if (c[i]> 65280&& c[i]< 65375){
               c[i] = (char) (c[i] - 65248);
            }
        }   
        return new String(c);   
    }   
	
}
