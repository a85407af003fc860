/*
 * Activity that shows saved entries, each with a chapter id and a page, as a three-column grid of
 * nine cells per page, read from a serialized list in external storage. onCreate loads the list
 * into the static field, stores the page count in Util.shuqianpage, labels the current page from
 * Util.shuqiannum and wires the grid's drag listener to the adapter. Handler messages drive edit
 * mode, page changes, deleting or dismissing a selection, and opening the reader at an entry. A
 * deletion is written back to the same file and the activity is relaunched. The menu key toggles a
 * popup of four shortcuts.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BookMark extends Activity implements View.OnClickListener {
	GridViewInterceptorbook grid = null;
	ImageView bgiv, boutique_imv_1, boutique_imv_2, boutique_imv_3,
			boutique_imv_5, bgivtop;
	ImageButton fenxiangib, shanchuib;
	ImageView backtop, wanchengtop = null;
	/**
	 * Static so it outlives this instance; the handler indexes it by page and grid cell to find an
	 * entry.
	 */
	public static List<BookMarkEntity> list = null;
	AppElementAdapterbook adapter;
	Resources res;
	ImageButton backshujia;
	Handler handler = null;
	TextView textnumber = null;
	StringBuffer sbr;
	/**
	 * result is true while the menu popup is showing; flag always holds the opposite value and
	 * gates opening it.
	 */
	boolean result = false;
	boolean flag = true;
	static boolean flagaa=false;
	LayoutInflater inflater = null;
	View layout = null;
	PopupWindow pop = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
		boutique_imv_1 = (ImageView) findViewById(R.id.boutique_imv_1);
		boutique_imv_1.setOnClickListener(this);
		boutique_imv_2 = (ImageView) findViewById(R.id.boutique_imv_2);
		boutique_imv_2.setOnClickListener(this);
		boutique_imv_3 = (ImageView) findViewById(R.id.boutique_imv_3);
		boutique_imv_3.setOnClickListener(this);
		boutique_imv_5 = (ImageView) findViewById(R.id.boutique_imv_5);
		boutique_imv_5.setOnClickListener(this);
		// Reader returns null when the file is missing or unreadable, which leaves the page count
		// at 1.
		list = ((ArrayList<BookMarkEntity>) Reader(Environment
				.getExternalStorageDirectory()
				+ "/data.code"));
		if (list != null) {
			// Page count is the size divided by 9, rounded up, with at least one page: 0 entries
			// give 1, 9 give 1, 10 give 2.
			if (list.size() / 9 > 0 && list.size() % 9 == 0) {
				Util.shuqianpage = list.size() / 9;
			} else {
				Util.shuqianpage = list.size() / 9 + 1;
			}
		} else {
			Util.shuqianpage = 1;
		}

		backshujia = (ImageButton) findViewById(R.id.backshujia);
		backshujia.setOnClickListener(this);
		res = getResources();
		bgivtop = (ImageView) findViewById(R.id.bgivtop);
		backtop = (ImageView) findViewById(R.id.backtop);
		backtop.setOnClickListener(this);
		wanchengtop = (ImageView) findViewById(R.id.wanchengtop);
		wanchengtop.setOnClickListener(this);
		bgiv = (ImageView) findViewById(R.id.bgiv);
		fenxiangib = (ImageButton) findViewById(R.id.fenxiangib);
		shanchuib = (ImageButton) findViewById(R.id.shanchuib);
		textnumber = (TextView) findViewById(R.id.textnumber);
		sbr = new StringBuffer();
		// Builds a label reading page N of M.
		sbr.append("第").append(Util.shuqiannum).append("页").append("共")
				.append(Util.shuqianpage).append("页");
		textnumber.setText(sbr);

		FrameLayout fl = (FrameLayout) this.findViewById(R.id.fl);

		grid = new GridViewInterceptorbook(this);
		grid.setNumColumns(3);

		grid.setGravity(Gravity.CENTER);
		fl.addView(grid);

		adapter = new AppElementAdapterbook(this,
				DataAccessbook.getApps(res) , R.layout.bookrackimg);
		// Dragging a cell from one slot to another reorders the adapter's items through move.
		grid.setDropListener(new GridViewInterceptorbook.DropListener() {

			public void drop(int from, int to) {
				Object item = adapter.getItem(from);

				adapter.move((AppElementbook) item, from, to);
			}
		});
		grid.setAdapter(adapter);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Enters edit mode: sets the grid's static flags and shows the backdrop with the
				// share and delete buttons.
				case 0:
					GridViewInterceptorbook.flag = true;
					GridViewInterceptorbook.tiaozhuan = false;
					grid.bobo();
					bgiv.setVisibility(View.VISIBLE);
					fenxiangib.setVisibility(View.VISIBLE);
					shanchuib.setVisibility(View.VISIBLE);
					backtop.setOnClickListener(BookMark.this);
					wanchengtop.setOnClickListener(BookMark.this);
					break;

				// Cases 2 and 3 do the same thing. They drop any pending edit-mode message and
				// relaunch this activity, which rebuilds the label and grid for the current
				// Util.shuqiannum.
				case 2:
					handler.removeMessages(0);
					finish();
					Intent intentright = new Intent(BookMark.this,
							BookMark.class);
					startActivity(intentright);
					break;

				case 3:
					handler.removeMessages(0);
					finish();
					Intent intentleft = new Intent(BookMark.this,
							BookMark.class);
					startActivity(intentleft);
					break;
				case 4:
					// Maps the cell on the current page to a list index: page 2, cell 4 gives
					// 9*1+4 = 13.
					int index = 9 * (Util.shuqiannum - 1) + GridViewInterceptorbook.id;	
					// A cell past the last entry only resets the selection.
					if (index < list.size()) {
						list.remove(index);
						// The shortened list is saved to the same file before the restart, so the
						// new instance reads it back.
						write(list, Environment.getExternalStorageDirectory()
								+ "/data.code");	
						finish();
						Intent intent1 = new Intent(BookMark.this,
								BookMark.class);
						startActivity(intent1);
						GridViewInterceptorbook.id = -1;
						shanchuib.setImageResource(R.drawable.shujia_shanchu_btn);					
						fenxiangib.setImageResource(R.drawable.shujia_fenxiang_btn);
						
						bgiv.setVisibility(View.GONE);
						fenxiangib.setVisibility(View.GONE);
						shanchuib.setVisibility(View.GONE);				
					} else {
						GridViewInterceptorbook.id = -1;
						shanchuib.setImageResource(R.drawable.shujia_shanchu_btn);					
						fenxiangib.setImageResource(R.drawable.shujia_fenxiang_btn);
						bgiv.setVisibility(View.GONE);
						fenxiangib.setVisibility(View.GONE);
						shanchuib.setVisibility(View.GONE);
					}
					// Both outcomes clear the grid's share and delete flags.
					GridViewInterceptorbook.shanchu = false;
					GridViewInterceptorbook.fenxiang = false;
					break;
				
				// Dismisses the selection controls without changing the list.
				case 5:
					int bo2 = 9 * (Util.shuqiannum - 1) + GridViewInterceptorbook.id;
					GridViewInterceptorbook.shanchu = false;
					GridViewInterceptorbook.fenxiang = false;
					bgiv.setVisibility(View.GONE);				
					fenxiangib.setVisibility(View.GONE);
					shanchuib.setVisibility(View.GONE);					
					break;

				// Opens the reader at the selected entry's chapter and page, using the same
				// page-and-cell index as deletion.
				case 99:
					GridViewInterceptorbook.tiaozhuan = false;
					finish();
					Intent i = new Intent(BookMark.this,
							ismRead.class);	
					System.out.println(list.get(GridViewInterceptorbook.id).getChapter_id() + (Util.shuqiannum-1)*9);	
					i.putExtra("id", "" + list.get((Util.shuqiannum-1)*9+GridViewInterceptorbook.id).getChapter_id());
					i.putExtra("picpage", list.get((Util.shuqiannum-1)*9+GridViewInterceptorbook.id).getPage());
					startActivityForResult(i, 0);

					break;
				}
			}
		};
	}

	/**
	 * The switch handles the bottom tab images; the if-checks below run for every click, whatever
	 * the switch did.
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.boutique_imv_1:
			intent = new Intent(this, Boutique.class);
			startActivity(intent);
			finish();
			break;
		case R.id.boutique_imv_2:
			intent = new Intent(this, NewArrayActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.boutique_imv_3:
			intent = new Intent(this, TopListActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.boutique_imv_5:
			intent = new Intent(this, Search.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

		if (v == backshujia) {
			intent = new Intent(BookMark.this, Bookrack.class);
			// Leaving resets the page to the first one for the next visit.
			Util.shuqiannum = 1;
			startActivity(intent);
			finish();
		}
		// Cancels the selection and hides the edit controls and the top bar.
		if (v == backtop) {
			GridViewInterceptorbook.id = -1;
			shanchuib.setImageResource(R.drawable.shujia_shanchu_btn);
			fenxiangib.setImageResource(R.drawable.shujia_fenxiang_btn);
			bgiv.setVisibility(View.GONE);
			fenxiangib.setVisibility(View.GONE);
			shanchuib.setVisibility(View.GONE);
			bgivtop.setVisibility(View.GONE);
			backtop.setVisibility(View.GONE);
			wanchengtop.setVisibility(View.GONE);			
		}
		if (v == wanchengtop) {
			
		}
	}

	/**
	 * The menu key opens the popup when it is closed and dismisses it when it is open. Back closes
	 * an open popup first and otherwise finishes. Returning false leaves every key unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		if (keyCode == KeyEvent.KEYCODE_MENU && !result && flag) {
			flag = false;
			result = true;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.nomenu, null);
			// Popup size and position are fixed pixel values.
			pop = new PopupWindow(layout, 480, 175);
			pop.showAtLocation(layout, Gravity.CENTER, 20, 645);
			pop.showAsDropDown(layout);
			img1 = (ImageView) layout.findViewById(R.id.iv1);
			img2 = (ImageView) layout.findViewById(R.id.iv2);
			img3 = (ImageView) layout.findViewById(R.id.iv3);
			img4 = (ImageView) layout.findViewById(R.id.iv4);
		} else if (keyCode == KeyEvent.KEYCODE_MENU && result) {
			result = false;
			flag = true;
			pop.dismiss();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (result) {
				result = false;
				flag = true;
				pop.dismiss();
			} else {
				finish();
			}
		} else {
			// Listeners are attached on every non-back key, including the menu press that just
			// built the popup. Before the first menu press img1 is null, and the catch absorbs the
			// exception.
			try {
				img1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								flag = true;
								result = false;
								pop.dismiss();

								// A nonzero Util.uid leads to the record screen, otherwise to
								// login.
								if (Util.uid != 0) {
									Intent intent = new Intent(BookMark.this, Record.class);
									startActivity(intent);

								} else {
									Intent intent = new Intent(BookMark.this, Login.class);
									startActivity(intent);
								}

							}
						});
				img2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Toast.makeText(BookMark.this,
										"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0279\ufffd\ufffd\ufffd",
										Toast.LENGTH_LONG).show();
								result = false;
								flag = true;
								pop.dismiss();
							}
						});
				img3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								result = false;
								flag = true;
								pop.dismiss();
							}
						});
				img4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(BookMark.this,
										MenuActivity.class);
								startActivity(intent);
								result = false;
								pop.dismiss();
								flag = true;
							}
						});
			} catch (Exception e) {
			}
		}
		return false;
	}

	
	/**
	 * Set only when the menu popup is built.
	 */
	ImageView img1, img2, img3, img4;

	/**
	 * Deserializes one object from the file; any failure is logged and yields null.
	 */
	public Object Reader(String filename) {
		Object temp = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					filename));
			temp = in.readObject();
			in.close();
		} catch (Exception e) {
			Log.e("zyj", String.valueOf(e));
		}
		return temp;
	}

	/**
	 * Serializes obj to the file, replacing its contents; failures are only logged.
	 */
	public void write(Object obj, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(name));
			out.writeObject(obj);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.i("zyj", String.valueOf(e));
		}
	}

}
