/*
 * Shows one chapter of a comic page by page. onCreate fetches the chapter's picture list as a JSON
 * array, then HttpThread downloads the picture at picpage and posts message 1, whose handler
 * displays a scaled copy and starts ImageThread to fetch the following picture. The isfree flag
 * links these steps: initialPic clears it, and ImageThread or a JSON failure sets it again, so the
 * repeating auto-page runnable only starts a new load after the previous one ends. Other handler
 * messages and onClick show or hide the overlay menus, bars and the auto-page, bookmark and
 * continue buttons. On destroy, the current chapter and page are sent in a request and the cached
 * images are deleted.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Read extends Activity implements View.OnClickListener {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read);
		// Message 1 dismisses this dialog once a picture is shown.
		progressDialog = ProgressDialog.show(Read.this, "\ufffd\ufffd\u02be",
				"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0535\ufffd......",
				false);
		qigeminger = (LinearLayout) findViewById(R.id.qigeminger);
		mulutop = (ImageView) findViewById(R.id.mulutop);
		texttop = (TextView) findViewById(R.id.texttop);
		imageView = (ImageView) findViewById(R.id.read_imgview);
		seekimgbuttom = (ImageView) findViewById(R.id.seekimgbuttom);
		textbuttom = (TextView) findViewById(R.id.textbuttom);
		stopbofang = (ImageView) findViewById(R.id.stopbofang);
		read_img = (ImageView) findViewById(R.id.read_img);
		seekimg = (ImageView) findViewById(R.id.seekimg);

		imgzidong = (ImageView) findViewById(R.id.read_imgzidong);
		imgzidong1 = (ImageButton) findViewById(R.id.read_imgzidong1);
		imgzidong2 = (ImageButton) findViewById(R.id.read_imgzidong2);
		imgzidong3 = (ImageButton) findViewById(R.id.read_imgzidong3);

		imgzidong1.setOnClickListener(this);
		imgzidong2.setOnClickListener(this);
		imgzidong3.setOnClickListener(this);

		imgshuqian = (ImageView) findViewById(R.id.read_imgshuqian);
		butshuqian = (ImageButton) findViewById(R.id.read_butshuqian);
		butshuqian.setOnClickListener(this);

		imgand = (ImageView) findViewById(R.id.read_imgand);

		butjixu = (ImageButton) findViewById(R.id.read_butjixu);
		butquxiao = (ImageButton) findViewById(R.id.read_butquxiao);

		butjixu.setOnClickListener(this);
		butquxiao.setOnClickListener(this);

		sb = (SeekBar) findViewById(R.id.sb);
		// Starts the slider at the system brightness, or 0 if that setting is missing (see
		// getBrightness).
		brightness = getBrightness();
		sb.setProgress(brightness);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Hides the slider one second after the finger lifts, through message 3.
				handler.sendEmptyMessageDelayed(3, 1000);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Values 0 and 1 are still stored so onPause saves them, but only values above 1
				// reach the window; e.g. progress 128 gives a window brightness of about 0.5.
				brightness = progress;
				if (progress > 1) {
					setBrightness(Read.this, progress);
				}
			}
		});
		// The chapter id passed in selects which page list initialJSON loads; on failure
		// initialJSON leaves jsonArray empty rather than null, so the later reads of it have an
		// array to work on.
		chapterId = getIntent().getStringExtra("id");
		initialJSON(chapterId);
		mulutop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Read.this, Directory.class);
				// Takes the comic id from the first page entry; with an empty array getJSONObject
				// throws and Directory starts with no id.
				try {
					intent.putExtra("id", jsonArray.getJSONObject(0).getString(
							"comicid"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});
		try {
			// Chapter title, comic title and the next chapter's id all come from the first page
			// entry; nextID is what the continue button opens.
			ctitle = jsonArray.getJSONObject(0).getString("ctitle");
			String Title = jsonArray.getJSONObject(0).getString("Title");
			texttop.setText(ctitle + "--" + Title);
			nextID = jsonArray.getJSONObject(0).getString("next");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Page index to start at, 0 unless the caller passed one; e.g. picpage 0 of a 12-entry
		// array shows "1/12".
		picpage = getIntent().getIntExtra("picpage", 0);

		sbr = new StringBuffer();
		sbr.append(picpage + 1).append("/").append(jsonArray.length());
		textbuttom.setText(sbr);

		initialPic();
		// Auto-paging: loads the next picture every Util.time seconds unless Util.time is 2
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (picpage >= jsonArray.length()) {
					handler.removeCallbacks(this);
				} else {
					if (isfree) {
						if ((Util.time != 2)) {
							initialPic();

						}

					}
					// Util.time is read again on every pass, so an interval chosen in onClick
					// applies from the next post.
					handler.postDelayed(this, Util.time * 1000);
				}
			}
		});
	}

	/**
	 * Fetches the chapter's picture list synchronously and parses it; entries are later read for
	 * "pic", "comicid", "ctitle", "Title" and "next".
	 */
	private void initialJSON(String id) {
		String strJSON;
		try {
			strJSON = JSONProvider
					.getJSONData("http://api.comics.example/comic/comic_controller/get_comic_chapter_piclist/?cid="
							+ id);
			jsonArray = new JSONArray(strJSON);
		} catch (Exception e) {
			// The reader stays, with no pages.
			jsonArray = new JSONArray();
			Toast.makeText(this, "章节加载失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public void initialPic() {
		// Busy until ImageThread is done with the page, so auto-paging starts no second load.
		isfree = false;
		HttpThread thread = new HttpThread();
		thread.dostart();
	}

	/**
	 * Id of the following chapter, static so it is shared by every Read instance; set in onCreate
	 * from the first entry.
	 */
	static String nextID;
	Bitmap zoomBitmap;
	Bitmap bitmap;
	/**
	 * Index into jsonArray of the picture HttpThread loads; written by the loader threads and read
	 * by the auto-page runnable and onDestroy.
	 */
	int picpage = 0;
	boolean isfree = true;
	boolean flag = true;
	JSONArray jsonArray;
	JSONObject jsonObject;
	int brightness = 0;
	/**
	 * Zoom step passed to zoomBitmap; message 1 resets it to 0 for each new page.
	 */
	static int zoom = 0;
	PopupWindow pop;
	String chapterId;
	String ctitle;
	String picurl;
	ZoomControls zoomControls;
	LayoutInflater inflater = null;
	View layout = null;
	boolean result = false;
	ImageView read_img = null;
	ImageView stopbofang = null;
	ImageButton butquxiao = null;

	ImageView mulutop;
	TextView texttop;
	ImageView seekimgbuttom;

	TextView textbuttom = null;// 底部显示进度text

	SeekBar sbbuttom = null;// 底部 seekbar
	boolean shake = false;
	StringBuffer sbr;
	boolean mess = false;

	int shoucang_abc = 2;
	LinearLayout qigeminger = null;
	boolean flaga = true;
	ImageView seekimg;

	SeekBar sb;
	ImageView imgshuqian;

	ImageButton butshuqian;
	ImageView imgand;
	ImageButton butjixu;
	ImageView img1;
	ImageView img2;
	ImageView img3;
	ImageView img4;
	ImageView img5;
	ImageView img6;
	ImageView img7;
	ImageView imageView = null;
	ImageButton imgzidong1;
	ImageButton imgzidong2;
	ImageButton imgzidong3;
	ImageView imgzidong;

	ProgressDialog progressDialog;

	/**
	 * Created on the main thread, so view changes requested from the loader threads go through
	 * these messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 comes from HttpThread once bitmap holds the downloaded picture; the
				// view gets a copy scaled to 480x762, then ImageThread fetches the following
				// picture.
				progressDialog.dismiss();
				imageView.setImageBitmap(zoomBitmap(bitmap, 0));
				zoom = 0;
				zoomBitmap = bitmap;
				 imageView.setOnTouchListener(new
				 MulitPointTouchListener(Read.this));

				ImageThread thread = new ImageThread();
				thread.dostart();
				break;
			case 2:
				read_img.setVisibility(android.view.View.GONE);
				flag = true;
				break;
			case 3:
				seekimg.setVisibility(android.view.View.GONE);
				sb.setVisibility(android.view.View.GONE);
				flag = true;
				break;
			case 4:
				flag = true;
				break;
			case 5:
				stopbofang.setVisibility(android.view.View.GONE);
				break;
			case 6:
				// Message 6 shows the top and bottom bars and queues message 7, which hides them
				// again three seconds later and flips both listener flags back.
				MulitPointTouchListener.Longbutton = false;
				MulitPointTouchListener.tanchu = true;
				mulutop.setVisibility(android.view.View.VISIBLE);
				texttop.setVisibility(android.view.View.VISIBLE);
				seekimgbuttom.setVisibility(android.view.View.VISIBLE);
				textbuttom.setVisibility(android.view.View.VISIBLE);
				handler.sendEmptyMessageDelayed(7, 3000);
				break;
			case 7:
				MulitPointTouchListener.Longbutton = true;
				MulitPointTouchListener.tanchu = false;
				mulutop.setVisibility(android.view.View.GONE);
				texttop.setVisibility(android.view.View.GONE);
				seekimgbuttom.setVisibility(android.view.View.GONE);
				textbuttom.setVisibility(android.view.View.GONE);
				break;
			case 8:
				// Closes the brightness, bookmark and auto-page menus at once.
				seekimg.setVisibility(android.view.View.GONE);

				sb.setVisibility(android.view.View.GONE);
				imgshuqian.setVisibility(android.view.View.GONE);
				butshuqian.setVisibility(android.view.View.GONE);
				imgzidong.setVisibility(android.view.View.GONE);
				imgzidong1.setVisibility(android.view.View.GONE);
				imgzidong2.setVisibility(android.view.View.GONE);
				imgzidong3.setVisibility(android.view.View.GONE);
				flag = true;
				break;
			case 9:
				// Message 9 leaves for OverActivity with the comic id from the first entry; finish
				// runs even if that id cannot be read.
				Intent intent = new Intent(Read.this, OverActivity.class);
				try {
					intent.putExtra("id",
							((JSONObject) jsonArray.get(0)).getString("comicid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();

				break;
			}
		}
	};

	/**
	 * Scales to a fixed 480 by 762 box grown 20% per zoom step, ignoring the source aspect ratio;
	 * e.g. a 960x1524 picture at zoom 0 gets scale 0.5 on both axes, and at zoom 1 the target is
	 * 576x914.4. Returns null for a null bitmap.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int zoom) {

		Bitmap mBitmap = null;
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			float scaleWidth = (float) (480 * (1 + zoom * 0.2)) / width;
			float scaleHeight = (float) (762 * (1 + zoom * 0.2)) / height;
			matrix.postScale(scaleWidth, scaleHeight);
			mBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		return mBitmap;
	}

	/**
	 * Loads the picture at picpage off the main thread and hands it to the handler as message 1.
	 */
	class HttpThread extends Thread {
		public void dostart() {
			start();
		}

		@Override
		public void run() {
			super.run();
			try {
				Log.i("zyj", picpage + "");
				jsonObject = (JSONObject) jsonArray.get(picpage);

				bitmap = Util.getIMG(jsonObject.getString("pic"), "");

				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				if (Util.time != 2) {
					picpage++;
				}

			} catch (JSONException e) {
				// A missing entry, such as picpage beyond the array, frees the loader again; no
				// message is sent, so the dialog stays up.
				isfree = true;
				e.printStackTrace();
			}
		};
	}

	@Override
	public void onClick(View v) {
		// The three auto-page buttons set Util.time to 3, 5 or 8 seconds and close the menu.
		if (v == imgzidong1) {
			Util.time = 3;
			System.out.println(3);
			imgzidong.setVisibility(android.view.View.GONE);
			imgzidong1.setVisibility(android.view.View.GONE);
			imgzidong2.setVisibility(android.view.View.GONE);
			imgzidong3.setVisibility(android.view.View.GONE);

		} else if (v == imgzidong2) {
			System.out.println(5);
			Util.time = 5;
			imgzidong.setVisibility(android.view.View.GONE);
			imgzidong1.setVisibility(android.view.View.GONE);
			imgzidong2.setVisibility(android.view.View.GONE);
			imgzidong3.setVisibility(android.view.View.GONE);

		} else if (v == imgzidong3) {
			System.out.println(8);
			Util.time = 8;
			imgzidong.setVisibility(android.view.View.GONE);
			imgzidong1.setVisibility(android.view.View.GONE);
			imgzidong2.setVisibility(android.view.View.GONE);
			imgzidong3.setVisibility(android.view.View.GONE);
		}
		// With Util.shuqian set, the bookmark button leaves for BookMark; otherwise it only closes
		// its menu.
		if (v == butshuqian) {
			if (Util.shuqian) {
				imgshuqian.setVisibility(android.view.View.GONE);
				butshuqian.setVisibility(android.view.View.GONE);
				Intent intent = new Intent(Read.this, BookMark.class);
				startActivity(intent);
				finish();
			}
			else if (!Util.shuqian) {
				imgshuqian.setVisibility(android.view.View.GONE);
				butshuqian.setVisibility(android.view.View.GONE);
			}
		}

		// Continue opens a new reader on nextID with no picpage extra, so it starts at page 0, and
		// closes this one.
		if (v == butjixu) {
			imgand.setVisibility(android.view.View.GONE);
			butjixu.setVisibility(android.view.View.GONE);
			butquxiao.setVisibility(android.view.View.GONE);
			Intent intent = new Intent(Read.this, Read.class);
			intent.putExtra("id", nextID);
			startActivity(intent);
			finish();
		}
		if (v == butquxiao) {
			imgand.setVisibility(android.view.View.GONE);
			butjixu.setVisibility(android.view.View.GONE);
			butquxiao.setVisibility(android.view.View.GONE);

			finish();

		}

		flag = true;
	}

	/**
	 * Prefetches the entry after picpage into bitmap through Util.getComicIMG, then marks the
	 * loader free so the auto-page runnable can start the next HttpThread. On the last entry it
	 * only sets isfree.
	 */
	class ImageThread extends Thread {
		public void dostart() {
			start();
		}

		@Override
		public void run() {
			super.run();
			if ((picpage + 1) < jsonArray.length()) {
				try {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
						bitmap = null;
					}
					bitmap = Util.getComicIMG(((JSONObject) jsonArray.get(picpage + 1))
							.getString("pic"), 1);
				} catch (JSONException e) {
					isfree = true;
					e.printStackTrace();
				}
			}
			isfree = true;
		};
	}

	protected void onPause() {
		super.onPause();
		// Writes the slider's value into the system brightness setting, so a change made here
		// remains after leaving the reader.
		saveBrightness(getContentResolver(), brightness);
	}

	/**
	 * Returns the system brightness setting, kept by the platform in the range 0 to 255, or 0 if
	 * the setting is not found.
	 */
	private int getBrightness() {
		int brightness = 0;
		try {
			brightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		return brightness;
	}

	/**
	 * Sets only this window's brightness, mapping 0..255 onto 0..1; e.g. 255 gives 1.0 and 51
	 * gives 0.2.
	 */
	public static void setBrightness(Activity activity, int brightness) {

		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// 0.003921569F == 1/255
		lp.screenBrightness = Float.valueOf(brightness)
				* 0.003921569F;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Stores the value system-wide and notifies observers of that setting's URI.
	 */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Uri uri = Settings.System
				.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
		resolver.notifyChange(uri, null);
	}

	@Override
	protected void onDestroy() {
		// The auto-paging loop and pending messages end with the reader.
		handler.removeCallbacksAndMessages(null);
		// The chapter and page are kept in Util and sent with Util.uid and Opus.id; a failed
		// request is only logged.
		Util.Num = chapterId;
		Util.picpage = picpage;
		String url = "http://api.comics.example/space/space/set_myRead_list/?uid=" + Util.uid
				+ "&comicid=" + Opus.id + "&chapterid=" + chapterId
				+ "&pagenum=" + picpage;
		try {
			JSONProvider.getJSONData(url);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Clears the cached picture files under ShangMan/MH in the cache path; any exception
			// there is swallowed.
			delAllFile(FileUtil.getCachePath(Read.this)+"/ShangMan/MH");
		} catch (Exception e) {
			System.out.println("chenggong");
		}
		super.onDestroy();
	}

	/**
	 * Stretches map to exactly w by h without keeping proportions; e.g. 200x100 to 100x100 scales
	 * width by 0.5 and height by 1.0.
	 */
	public static Drawable resizeImage(Bitmap map, int w, int h) {
		Bitmap BitmapOrg = map;

		int width = BitmapOrg.getWidth();
		int heigth = BitmapOrg.getHeight();

		int newWidth = w;
		int newHeight = h;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / heigth;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizeBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
				heigth, matrix, true);

		return new BitmapDrawable(resizeBitmap);
	}

	public void write(Object o, String file) {// 序列化保存类
		// Writes o with Java serialization, so o must be Serializable; any error is only logged.
		try {
			ObjectOutputStream w = new ObjectOutputStream(
					new FileOutputStream(file));
			w.writeObject(o);
			w.flush();
			w.close();
		} catch (Exception e) {
			Log.i("zyj", String.valueOf(e));
		}
	}

	public Object Reader(String file) {// 反序列化读取类
		Object o = null;
		// Returns the deserialized object, or null when the file is missing, unreadable or holds
		// an unknown class.
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					file));
			o = in.readObject();
			in.close();
		} catch (Exception e) {
			Log.e("zyj", String.valueOf(e));
		}
		return o;
	}

	/**
	 * Deletes each file under path, recursing into subfolders, but leaves the folders themselves;
	 * a missing path or a plain file is ignored.
	 */
	public void delAllFile(String path) {
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Adds a separator only when path lacks a trailing one, so "a/" plus "b" and "a" plus
			// "/" plus "b" both give "a/b".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}

			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);
			}
		}
	}

}
