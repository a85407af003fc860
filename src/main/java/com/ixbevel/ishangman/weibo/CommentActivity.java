/*
 * Screen for writing a comment, forward or reply for a weibo post and sending it to a web API. The
 * static WeiboInfoActivity.type picks the mode: 1 comment, 2 forward (the editor is prefilled from
 * forwardStr), 3 reply; any other value gets a plain title with the counter and the bottom bar
 * hidden. The send button shows a progress dialog and starts HttpThread, which URL-encodes the
 * text, makes one or two requests through JSONProvider, then posts 0 for failure or 1 for success
 * to handler. The checkbox toggles isCheckedFlag, which adds a second request in types 1, 2 and 3.
 */
package com.ixbevel.ishangman.weibo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.JSONProvider;
import com.ixbevel.ishangman.R;
import com.ixbevel.ishangman.Util;
import com.ixbevel.ishangman.rootActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;

/**
 * 评论微博
 */
public class CommentActivity extends rootActivity implements TextWatcher, View.OnClickListener {

	private long id = 0;

	private LinearLayout checkboxLayout;
	private ImageView checkboxImg;
	/**
	 * When true, HttpThread sends one extra request after the main one.
	 */
	private boolean isCheckedFlag = false;

	private Button back;

	public Button fabiao_topic;

	public Button fabiao_emotion;

	public Button fabiao_at;

	ProgressDialog progressDialog;

	private TextView tvCmtLabel;
	private EditText editText;
	private LinearLayout.LayoutParams ll;
	private LinearLayout relative_bottom;

	/**
	 * Read only in onCreate when type is 2, to prefill the editor. Because it is static, it keeps
	 * its last value across launches of this screen.
	 */
	public static String forwardStr;

	private Button send;
	
	private TextView titleTv;
	Handler handler;
	/**
	 * Emoticon grid, shown and hidden by the fabiao_emotion button.
	 */
	GridView gridview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard open and resizes the window, so the bottom bar stays above the
		// keyboard.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		try {
			// getIntExtra returns an int that is widened to long. It is 0 when the extra is
			// missing.
			id = getIntent().getIntExtra("id", 0);
		} catch (Exception e) {
			Log.e("CommentActivity", "onCreate");
		}
		setContentView(R.layout.weibo_comment);
		
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new Util.AppsAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// Here id is the tapped item's row id, not the field. It is converted to int,
					// and the image from Util.txtToImg is inserted at the cursor.
					editText.getText().insert(editText.getSelectionStart(), Util.txtToImg(Integer.parseInt(id+""),CommentActivity.this));
			}
			
		});
		
		fabiao_emotion = (Button) findViewById(R.id.fabiao_emotion);
		fabiao_emotion.setOnClickListener(this);
		fabiao_at = (Button) findViewById(R.id.fabiao_at);
		fabiao_at.setOnClickListener(this);
		fabiao_topic = (Button) findViewById(R.id.fabiao_topic);
		fabiao_topic.setOnClickListener(this);
		
		titleTv  = (TextView) findViewById(R.id.textView);

		editText = (EditText) findViewById(R.id.etCmtReason);
		
		editText.addTextChangedListener(this);

		back = (Button) findViewById(R.id.title_bt_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		send = (Button) findViewById(R.id.title_bt_right);
		send.setOnClickListener(this);
		tvCmtLabel = (TextView) findViewById(R.id.tvCmtLabel);
		// 140 is the character budget shown to the user. onTextChanged recomputes it on each edit.
		tvCmtLabel.setText("剩余字数" + 140);

		relative_bottom = (LinearLayout) findViewById(R.id.relative_bottom);

		checkboxLayout = (LinearLayout) findViewById(R.id.comment_checkbox_layout);
		checkboxLayout.setOnClickListener(this);
		checkboxImg = (ImageView) findViewById(R.id.comment_checkbox_img);

			if (WeiboInfoActivity.type == 1) {
				titleTv.setText(R.string.itemmenu_comment);
			} else if (WeiboInfoActivity.type==2){
				titleTv.setText(R.string.itemmenu_forward);
				editText.setText(forwardStr);
			}
			else if (WeiboInfoActivity.type == 3) {
				titleTv.setText(R.string.itemmenu_reply_comment);

			}
			else {
				titleTv.setText("发表评论");
				tvCmtLabel.setVisibility(View.GONE);
				relative_bottom.setVisibility(View.GONE);
			}

		// Created on the main thread, so handleMessage runs on the UI thread even when HttpThread
		// sends the message.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				// 0: not sent; the text stays for another try.
				if (msg.what == 0) {
					Toast.makeText(CommentActivity.this, "发表失败，请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				}
				finish();
			}
		};
		
		// When the screen differs from the base size, the top bar height is scaled. For example, a
		// RatioV of 1.5 gives 120 px.
		if(screenHeight!=Util.baseHeight || screenWidth!=Util.baseWidth){
			RelativeLayout toplayout = (RelativeLayout) findViewById(R.id.FrameLayout01);
			RelativeLayout.LayoutParams toplayoutll = (RelativeLayout.LayoutParams) toplayout.getLayoutParams();
			
			toplayoutll.height = (int) (80 * RatioV);
		}
	}

	class HttpThread extends Thread {
		@Override
		public void run() {
			super.run();
			String msg = editText.getText().toString();
			try {
				// Encoding keeps spaces and non-ASCII text intact in the query string. If it
				// throws, the raw text is sent.
				msg = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {

				// Types 1 and 3 send the same reply request. totid comes from the "id" extra, read
				// again here with a default of 253.
				if (WeiboInfoActivity.type == 1 || WeiboInfoActivity.type == 3) {
						JSONProvider
								.getJSONData(
										"http://api.comics-app.example/weibo/weibo_controller/send_jsg_topic/?topictype=reply&source=1&ucuid="
												+ Util.uid + "&content=" + msg
												+ "&totid=" + getIntent().getIntExtra("id", 253),"");
						// With the box ticked, the same content is also posted as a new topic,
						// with no totid.
						if (isCheckedFlag) {
							JSONProvider
							.getJSONData(
								"http://api.comics-app.example/weibo/weibo_controller/send_jsg_topic/?ucuid="
								+ Util.uid + "&content=" + msg,"");

						}
				} else if (WeiboInfoActivity.type==2) {
					JSONProvider
					.getJSONData(
							"http://api.comics-app.example/weibo/weibo_controller/send_jsg_topic/?topictype=forward&ucuid="
									+ Util.uid + "&content=" + msg + "&totid="
									+ getIntent().getIntExtra("id", 253),"");
					if (isCheckedFlag) {
						JSONProvider
						.getJSONData(
								"http://api.comics-app.example/weibo/weibo_controller/send_jsg_topic/?topictype=replay&ucuid="
								+ Util.uid + "&content=" + msg + "&totid="
								+ getIntent().getIntExtra("id", 253),"");
					}
				}
				else if (WeiboInfoActivity.type == 4) {
					// In type 4, the encoded text is appended directly to the URL passed in the
					// "opusurl" extra.
					JSONProvider.getJSONData(getIntent().getStringExtra("opusurl") + msg,"");
				}
				
			} catch (ClientProtocolException e) {
				progressDialog.dismiss();
				e.printStackTrace();
				handler.sendEmptyMessage(0);
				return;
			} catch (IOException e) {
				progressDialog.dismiss();
				e.printStackTrace();
				handler.sendEmptyMessage(0);
				return;
			}
			// Reached only when no request threw. Responses are not examined, so any completed
			// request counts as success.
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For example, 30 characters typed leave 110.
		int remaining = 140 - s.length();
		tvCmtLabel.setText("剩余字数" + remaining);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.fabiao_emotion:
			if (gridview.getVisibility() == View.GONE) {
				gridview.setVisibility(View.VISIBLE);
			} else {
				gridview.setVisibility(View.GONE);
			}
			break;
		case R.id.fabiao_at:
			editText.append("@请输入名字");
			// Selects the five-character placeholder after "@", so typing replaces it with a name.
			Selection.setSelection(editText.getText(), editText.getText().length() - 5, editText.getText().length());
			break;
		case R.id.fabiao_topic:
			editText.append("#请输入话题#");
			// Selects the placeholder between the two "#" marks, from length minus 6 to length
			// minus 1, so the closing "#" stays.
			Selection.setSelection(editText.getText(), editText.getText().length() - 6, editText.getText().length() - 1);
			break;
		case R.id.comment_checkbox_layout:
			isCheckedFlag = !isCheckedFlag;
			checkboxImg.setImageResource(isCheckedFlag ? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
			break;
		case R.id.title_bt_right:
			// The dialog is only shown while the activity is not finishing, but the thread starts
			// either way.
			if (!isFinishing()) {
				progressDialog = ProgressDialog.show(CommentActivity.this, "提示",
						"正在发表请稍等......", true, true);
			}
			new HttpThread().start();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			super.onKeyDown(keyCode, event);
			break;
		}
		// Every key reports unhandled. Back is handled here only by calling finish.
		return false;
	}
}
