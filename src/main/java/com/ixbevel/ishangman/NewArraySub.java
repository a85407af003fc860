/*
 * Shows a paged list of comics for one sort order and theme, read from a JSON web API. The first
 * page of a selection is fetched directly by a newArrayAsyncTask and added to dataArray, which the
 * adapter displays. Once that page is shown, the handler starts a background task that fills map1
 * and map2 with the next two pages. Each tap on the footer button then takes the matching page
 * from a map, and the handler restarts the prefetch to refill the emptied map. Changing the order
 * or theme clears the list, the counters and both maps, and loads again from page one.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewArraySub extends rootFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	ListView newArrayItem;
	rootActivity rootActivity;
	private View mainView;
	private LinearLayout bottomlin1, bottomlin2, bottomlin3, bottomlin4, bottomlin5;	
	private LinearLayout bottom_linlayout;
	private RelativeLayout bottom_rellayout;
	private ImageView bottomimg;
	private Map<String, Object> map1;
	private Map<String, Object> map2;
	private Handler handler;
	MyApplication myApp;
	String type = Util.THEME[0];
	private static ImageView imgLoad;
	private static boolean firstLoad = false;
	/**
	 * Number of pages shown so far. initLoad raises it before a direct fetch, so the first request
	 * uses prepage=1.
	 */
	int prepage = 0;
	int order = 0;
	ArrayList<topItem> dataArray = new ArrayList<topItem>();
	topItemListAdapter adapter;
	View footerView;
	Button footerButton;
	LinearLayout footerProgressBarLayout;
	/**
	 * 1 means the next initLoad fetches directly; the handler sets it to 2, after which initLoad
	 * reads prefetched pages. A task reads this value when it is constructed, not when it runs.
	 */
	private int action = 1;
	/**
	 * Page number the prefetch requests next. A direct load sets it to the page after the one
	 * shown, and each stored page raises it by one.
	 */
	private int mPrepage = 0;
	/**
	 * URL without the page parameter, kept by initLoad so that the handler's prefetch uses the
	 * same order and theme.
	 */
	private String newArrayUrl;
	Intent intent;
	/**
	 * Holds the current prefetch task so a reset or the handler can cancel it; direct tasks
	 * started by initLoad are local and are not stored here.
	 */
	private newArrayAsyncTask newTask = new newArrayAsyncTask();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootActivity = ((rootActivity) getActivity());
		mainView = inflater.inflate(R.layout.newarray, null);		
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			// getInt gives 0 when the key is absent, which is also the value kept when there are
			// no arguments.
			order = bundle.getInt("order");
		}
		// Shared with the prefetch thread, which puts "data" before "type".
		map1 = new ConcurrentHashMap();
		map2 = new ConcurrentHashMap();
		myApp = (MyApplication) rootActivity.getApplication();
		myApp.setContext(rootActivity);
		initialView();
		// Starts prefetching the following pages in the background
		handler = new Handler()
		{
			// The handler is created in onCreateView, so this runs on the UI thread, where
			// AsyncTask must be started.
			public void handleMessage(Message msg)
			{
				// Must be set before the new task is built, because the task reads action in its
				// field initializer; 2 makes it a prefetch task.
				NewArraySub.this.action = 2;
				NewArraySub.this.newTask.cancel(true);
				NewArraySub.this.newTask = new NewArraySub.newArrayAsyncTask();
				NewArraySub.this.newTask.execute(new String[] {NewArraySub.this.newArrayUrl });
			}
		};
		
		return mainView;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selecting a theme by list position resets paging the same way loadDataAndView does, then
		// reloads from page one.
		dataArray.removeAll(dataArray);
		newTask.cancel(true);
		if(position==0){
			type = Util.THEME[position];
		}else{
			type = Util.THEME[position];
		}	
		prepage = 0;
		action = 1;
		map1.clear();
		map2.clear();	
		initLoad();		
	}		
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}		
	/**
	 * Clearing both maps keeps pages prefetched for the old order or theme from being shown under
	 * the new one.
	 */
	public void loadDataAndView(int order,String type){
		dataArray.removeAll(dataArray);
		newTask.cancel(true);
		this.order = order;
		this.type = type;
		prepage = 0;
		action = 1;
		map1.clear();
		map2.clear();	
		initLoad();
	}
	/**
	 * Loads the next page: by a direct fetch when action is 1, otherwise from the prefetched maps.
	 */
	public void initLoad(){
		Button footerButton = (Button)footerView.findViewById(R.id.button);
		LinearLayout footerProgressBarLayout = (LinearLayout)footerView.findViewById(R.id.linearlayout);
		// The button hides and the progress bar shows while a page loads.
		footerButton.setVisibility(View.GONE);
		footerProgressBarLayout.setVisibility(View.VISIBLE);
		String url ="http://api.comics.example/comic/comic_controller/get_comic_list_with_type/?type=%E6%95%85%E4%BA%8B%E6%BC%AB%E7%94%BB";
		url = url+"&order="+String.valueOf(order);
		// 全部 selects every theme, so no theme parameter is added.
		if(!type.equals("全部")){
			url = url+"&theme="+type;
		}
		this.newArrayUrl=url;
		// prepage is raised before the fetch, so the task requests the new page number; a failed
		// fetch lowers it again.
		if (action == 1) {
			this.prepage += 1;
			NewArraySub.newArrayAsyncTask newTask = new NewArraySub.newArrayAsyncTask();
			newTask.execute(new String[] {url });
		}else{
			// Take the next page from the prefetched pages
			List<topItem> list = new ArrayList<topItem>();
			// The next page is taken from whichever map holds it.
			if ((map1.get("type") == null) || (!String.valueOf(map1.get("type")).equals(new StringBuilder("order").append(order).append("type").append(type).append("prepage").append(this.prepage + 1).toString()))) {
				// Example: after page 1, the prefetch stores page 2 in map1 and page 3 in map2.
				// Taking page 2 empties map1, which the next prefetch fills with page 4, so page 3
				// is then found only in map2.
				if ((map2.get("type") != null) && (String.valueOf(map2.get("type")).equals(new StringBuilder("order").append(order).append("type").append(type).append("prepage").append(this.prepage + 1).toString()))) {
					list = (ArrayList<topItem>)map2.get("data");
					for (int i = 0; i < list.size(); i++) {
						this.dataArray.add(list.get(i));
					}
					map2.clear();
					this.prepage += 1;
					this.handler.sendEmptyMessage(1);
				} else {
					// Not fetched yet, or its fetch failed: the prefetch starts again from it.
					this.handler.sendEmptyMessage(1);
				}
			}
			else {
				list = (ArrayList<topItem>)map1.get("data");
				for (int i = 0; i < list.size(); i++) {
					this.dataArray.add(list.get(i));
				}
				map1.clear();
				this.prepage += 1;
				handler.sendEmptyMessage(1);
			}
			// Runs in every branch, even when no page was ready, so the button comes back and the
			// user can tap again once the prefetch has filled a map.
			adapter.notifyDataSetChanged();
			footerButton.setVisibility(View.VISIBLE);
			footerProgressBarLayout.setVisibility(View.GONE);
			// Ten pages are the limit: after the tenth, the button stays hidden.
			if (prepage >= 10) footerButton.setVisibility(View.GONE);

			if (firstLoad) {
				// The splash image is dismissed only once, because firstLoad is static.
				this.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				imgLoad.setVisibility(View.GONE);
				firstLoad = false;
			}
		}
	
	}	  
	private void initialView() {
		this.newArrayItem = ((ListView)this.mainView.findViewById(R.id.newarray_Item));
		this.newArrayItem.setCacheColorHint(Color.TRANSPARENT);
		
		this.footerView = ((LayoutInflater)this.rootActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.other_listview_footer_more, null, false);
		// Final local copy for the click listener; initLoad looks the same button up again by id.
		final Button footerButton = (Button)this.footerView.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		this.footerProgressBarLayout = ((LinearLayout)this.footerView.findViewById(R.id.linearlayout));
		this.footerProgressBarLayout.setVisibility(View.VISIBLE);
		footerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				footerButton.setVisibility(View.GONE);
				NewArraySub.this.footerProgressBarLayout.setVisibility(View.VISIBLE);
				initLoad();
			}
		});
		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		this.newArrayItem.addFooterView(footerView);		
		this.adapter = new topItemListAdapter((Activity) this.myApp.getContext(), this.dataArray, this.newArrayItem, this.Ratio);
		this.newArrayItem.setAdapter(this.adapter);
		
	}
	/** Loads the comic list: the current page, or prefetches the next two pages. */
	public class newArrayAsyncTask extends AsyncTask<String, Integer, String> {
	// A direct load (action 1 when made) brings a page, which onPostExecute adds to the list the
	// adapter shows.
	private boolean direct = action == 1;
	/**
	 * Items of a direct page, filled on the worker thread and handed to dataArray in onPostExecute
	 * on the UI thread.
	 */
	private List<topItem> page = new ArrayList<topItem>();
	/**
	 * Set when the fetch or its parsing throws; onPostExecute then lowers prepage and does not
	 * start the prefetch.
	 */
	private boolean failed = false;
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		if (direct) {
			try {
				// Each array element must have cover, Title, author, id and Summary; a missing key
				// throws and marks the page as failed.
				String json = JSONProvider.getJSONData(params[0]+"&prepage="+String.valueOf(prepage));
				JSONArray jsonArray = new JSONArray(json);
				int jLength = jsonArray.length();
				for (int j = 0; j < jLength; j++) {
					JSONObject jsonItem = (JSONObject)jsonArray.get(j);

					topItem item1 = new topItem(new StringBuilder("http://img.comics.example/comic/").append(jsonItem.getString("cover")).toString(), jsonItem.getString("Title"), jsonItem.getString("author"), null, null, jsonItem.getString("id"), null, jsonItem.getString("Summary"));
					page.add(item1);
				}
			}
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}
			// The prefetch counter starts after the page just shown, so it never refetches it.
			mPrepage = prepage + 1;
		}else{
			// Fill map1 and map2 with one page each
			while (map1.isEmpty() || map2.isEmpty()) {
				// Each pass fetches one page. When initLoad has emptied only one map, a single
				// pass refills it and the loop ends.
				List pageItems = new ArrayList();
				try {
					String json = JSONProvider.getJSONData(params[0]+"&prepage="+String.valueOf(mPrepage));
					JSONArray jsonArray = new JSONArray(json);
					int jLength = jsonArray.length();
					for (int j = 0; j < jLength; j++) {
						JSONObject jsonItem = (JSONObject)jsonArray.get(j);

						topItem item1 = new topItem(new StringBuilder("http://img.comics.example/comic/").append(jsonItem.getString("cover")).toString(), jsonItem.getString("Title"), jsonItem.getString("author"), null, null, jsonItem.getString("id"), null, jsonItem.getString("Summary"));
						pageItems.add(item1);
					}
				}
				catch (Exception e) {
					// A failed page is not kept: the prefetch ends, and 更多 starts it again.
					e.printStackTrace();
					return null;
				}
				// Cancelled for another theme: the page is of the old one.
				if (isCancelled()) return null;
				// map1 is filled first; continue goes back to the loop test, so map2 receives the
				// following page.
				if (map1.isEmpty()) {
					map1.put("data", pageItems);
					// Key example: order 0, theme 全部 and page 2 give "order0type全部prepage2".
					// initLoad compares this key with prepage+1, so a page of another order or
					// theme never matches.
					map1.put("type", new StringBuilder("order").append(order).append("type").append(type).append("prepage").append(mPrepage).toString());
					mPrepage += 1;
					continue;
				}
				if (map2.isEmpty()) {
					map2.put("data", pageItems);
					map2.put("type", new StringBuilder("order").append(order).append("type").append(type).append("prepage").append(mPrepage).toString());
					mPrepage += 1;
				}
			}
		}			
		return null;
	}	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

		  protected void onPostExecute(String result) {
			  // A finished prefetch task also reaches here but does nothing, since initLoad reads
			  // its pages from the maps.
			  if (direct) {
					if (failed) {
						// The page is asked for again at the next tap on 更多.
						prepage -= 1;
						Toast.makeText(rootActivity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					}
					dataArray.addAll(page);
					adapter.notifyDataSetChanged();
					Button footerButton = (Button)footerView.findViewById(R.id.button);
					footerButton.setVisibility(View.GONE);
					
					LinearLayout footerProgressBarLayout = (LinearLayout)footerView.findViewById(R.id.linearlayout);
					// Same ten-page limit as in initLoad.
					if (prepage >= 10) footerButton.setVisibility(View.GONE); else {
					footerButton.setVisibility(View.VISIBLE);
					}
					footerProgressBarLayout.setVisibility(View.GONE);
					if (firstLoad) {
					NewArraySub.this.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					imgLoad.setVisibility(View.GONE);
					firstLoad = false;
					}
					// Starts prefetching right after the first page is shown; after a failure the
					// next tap loads directly again.
					if (!failed) handler.sendEmptyMessage(1);
					}
			  }
		  
		  
}

}
