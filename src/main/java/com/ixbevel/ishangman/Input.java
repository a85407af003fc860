/*
 * Lets the user write a comment on the current work and send it to the server, with an emoticon
 * grid that inserts images into the text. onCreate wires the views, toggles the soft keyboard
 * after 100 ms and calls Translate, which scales every block by the Ratio and RatioV factors
 * inherited from rootActivity. onClick dispatches three controls: send, open the comment list, and
 * show or hide the grid. The work and the sender come from the static fields Opus.id,
 * Opus.authorid, Opus.author and Util.uid, so those must hold values before this screen sends
 * anything.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Input  extends rootActivity implements View.OnClickListener{

	EditText edit = null;
	ImageButton fasong;
	ImageButton ib;
	ImageView face;
	//大布局
	RelativeLayout input_layout;
	RelativeLayout input_edit_layout;
	RelativeLayout input_bottom_layout;
	GridView gridview;
	boolean result = false;
	boolean flag = true;
	
	LayoutInflater inflater=null;
    View layout = null;
    PopupWindow pop = null;
    ImageView img9 = null;
    
    ImageView img1;
    ImageView img4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);	
		
		input_layout = (RelativeLayout)findViewById(R.id.input_layout);
		input_edit_layout = (RelativeLayout)findViewById(R.id.input_edit_layout);
		input_bottom_layout = (RelativeLayout)findViewById(R.id.input_bottom_layout);
		
		edit = (EditText)findViewById(R.id.edit);
		fasong = (ImageButton)findViewById(R.id.fasong);
		ib = (ImageButton) findViewById(R.id.ib);
		ib.setOnClickListener(this);
		face = (ImageView)findViewById(R.id.face);
		face.setOnClickListener(this);
		
		/**
		 * 软键盘弹出
		 */
		Timer timer = new Timer();
     	// The 100 ms delay gives the window time to come up before the keyboard is toggled.
     	// toggleSoftInput flips the keyboard's current state rather than only showing it.
     	timer.schedule(new TimerTask() {
 		   @Override  
		   public void run() {  
 			   InputMethodManager inputManager = (InputMethodManager)edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			      inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
		   }			   
 		}, 100);
		 
		fasong.setOnClickListener(this);
		
		/************************************gridview*******************************************************/
		gridview = (GridView)findViewById(R.id.gridview);
		gridview.setAdapter(new Util.AppsAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item id is turned into an int through its decimal text. Util.txtToImg's
				// result is inserted at the cursor position, not appended, and the grid closes
				// after each pick.
				edit.getText().insert(edit.getSelectionStart(),Util.txtToImg(Integer.parseInt(id+""), Input.this));
				gridview.setVisibility(View.GONE);
			}
			
		});
		
		/****************************************按屏幕比例缩放布局******************************************/
		Translate();
	}
	
	/**
	 * Each size is a base measure times a ratio: heights use RatioV and widths use Ratio. With
	 * Ratio 1.5, the edit box is 430 * 1.5 = 645 px wide and its left margin is 15 * 1.5 = 22.5,
	 * truncated to 22 px.
	 */
	private void Translate(){
		
		LinearLayout.LayoutParams input_layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int)(55*RatioV));
		input_layout.setLayoutParams(input_layout_params);
		
		RelativeLayout.LayoutParams ib_params = (RelativeLayout.LayoutParams)ib.getLayoutParams();
		ib_params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		ib_params.height = (int)(42*RatioV);
		ib_params.rightMargin = (int)(20*Ratio);
		ib.setLayoutParams(ib_params);
		
		LinearLayout.LayoutParams input_edit_layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int)(200*RatioV));
		input_edit_layout.setLayoutParams(input_edit_layout_params);
		
		RelativeLayout.LayoutParams edit_params = new RelativeLayout.LayoutParams(
				(int)(430*Ratio), RelativeLayout.LayoutParams.FILL_PARENT);
		edit_params.setMargins((int)(15*Ratio), 0, 0, 0);
		edit.setLayoutParams(edit_params);
		
		RelativeLayout.LayoutParams gridview_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int)(200*RatioV));
		gridview_params.setMargins(0, (int)(25*RatioV), 0, 0);
		gridview.setLayoutParams(gridview_params);
		gridview.setVerticalSpacing((int)(5*RatioV));
		gridview.setHorizontalSpacing((int)(5*Ratio));
		gridview.setColumnWidth((int)(48*Ratio));
		
		LinearLayout.LayoutParams input_bottom_layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int)(55*RatioV));
		input_bottom_layout.setLayoutParams(input_bottom_layout_params);
		
		RelativeLayout.LayoutParams face_params = (RelativeLayout.LayoutParams)face.getLayoutParams();
		face_params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		face_params.height = (int)(42*RatioV);
		face.setLayoutParams(face_params);
		
		RelativeLayout.LayoutParams fasong_params = (RelativeLayout.LayoutParams)fasong.getLayoutParams();
		fasong_params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		fasong_params.height = (int)(42*RatioV);
		fasong_params.rightMargin = (int)(20*Ratio);
		fasong.setLayoutParams(fasong_params);
		
	}
	
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fasong:
			// Trimming makes whitespace-only text count as empty, so nothing is sent for it.
			if(edit.getText().toString().trim().equals("")){
				Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
			}else{
		    	// The query carries the work's owner (uid), the work id, the typed message and the
		    	// sender (authorid and author). The call below returns the answer directly, so the
		    	// whole send happens inside this click handler.
		    	String url = "http://api.comicsite.example/member/comment_controller/publish_comment_apply?uid="+Opus.authorid+"&id="+Opus.id+"&idtype=cartoon&message="+Uri.encode(edit.getText().toString())+"&authorid="+Util.uid+"&author="+Opus.author+"&source=1";
		    	
				try {
					// No answer (null) is a failure too. Only a sent comment closes the screen; else
					// the text stays for another try.
					if (JSONProvider.getJSONData(url) == null) throw new IOException("no answer");
					Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				} catch (Exception e) {
					Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} 
			}
			break;
		case R.id.ib:
			Intent intent = new Intent();
			// The comment list is opened for the same work id that comments are sent to.
			intent.putExtra("id", Opus.id);
			intent.setClass(this, Comment.class);
			startActivity(intent);
			break;
		case R.id.face:
			// Each tap of the face icon flips the grid between shown and gone, so a second tap
			// closes it again.
			if(gridview.getVisibility()==View.GONE){
				gridview.setVisibility(View.VISIBLE);
			}else{
				gridview.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Back finishes the screen. The method returns false for every key, marking none as handled
	 * here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		//按下的如果是BACK，关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			finish();
		}
		return false; 
	}

}
