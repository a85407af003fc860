/*
 * Binds topItem entries to rows of a comic list, choosing the row layout by the simple class name
 * of the hosting activity. TopListActivity and Boutique inflate image_and_text_row and resize it
 * by Ratio. NewArrayActivity gets a row built in code by setItem_shangjia, whose views are found
 * by URL- and cid-based tags. Rows are reused through a ViewCache stored as the row's tag. Cover
 * images come from the application's shared AsyncImageLoader: a cached drawable shows at once,
 * otherwise a default picture stays until the loader's callback finds the image view by its URL
 * tag.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class topItemListAdapter extends ArrayAdapter<topItem> {

	private AsyncImageLoader asyncImageLoader;// 异步加载对象
	private ListView listView;
	private float Ratio;// 图片缩放对象

	public topItemListAdapter(Activity activity, List<topItem> imageAndTexts,
			ListView listView) {
		super(activity, 0, imageAndTexts);
		this.listView = listView;
		MyApplication myApp = (MyApplication) activity.getApplication();
		asyncImageLoader = myApp.getAsyncImageLoader();
	}

	/**
	 * Ratio scales every base size used below; with Ratio 1.5 the cover becomes 138 by 192 pixels
	 * with a 30-pixel left margin. The three-argument constructor leaves Ratio at 0.0f, so all
	 * those sizes compute to 0.
	 */
	public topItemListAdapter(Activity activity, List<topItem> imageAndTexts,
			ListView listView, float Ratio) {
		super(activity, 0, imageAndTexts);
		this.listView = listView;
		this.Ratio = Ratio;
		MyApplication myApp = (MyApplication) activity.getApplication();
		asyncImageLoader = myApp.getAsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Activity activity = (Activity) getContext();
		View rowView = convertView;
		final topItem imageAndText = getItem(position);
		String cid = imageAndText.getid();

		// Reuse views
		ViewCache viewCache;
		// A row is built only when no recycled view is passed in; a recycled view's tag holds the
		// ViewCache created for it here.
		if (rowView == null) {

			LayoutInflater inflater = activity.getLayoutInflater();

			// The branch depends on the activity's simple class name, so renaming one of these
			// activities changes which layout is used.
			if (activity.getClass().getSimpleName().equals("TopListActivity") || activity.getClass().getSimpleName().equals("Boutique")) {

				rowView = inflater.inflate(R.layout.image_and_text_row, null);
				ImageView iv = (ImageView) rowView.findViewById(R.id.image);
				LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) iv
						.getLayoutParams();
				// Sizes are base values multiplied by Ratio and truncated to int; Ratio 0.75 turns
				// 92, 128 and 20 into 69, 96 and 15.
				ll.width = (int) (92 * Ratio);
				ll.height = (int) (128 * Ratio);
				ll.leftMargin = (int) (20 * Ratio);

				TextView tv1 = (TextView) rowView.findViewById(R.id.text1);
				LinearLayout.LayoutParams ll1 = (LinearLayout.LayoutParams) tv1
						.getLayoutParams();
				ll1.width = (int) (12 * Ratio);
				ll1.height = LinearLayout.LayoutParams.WRAP_CONTENT;

				LinearLayout contll = (LinearLayout) rowView
						.findViewById(R.id.text_content);
				LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) contll
						.getLayoutParams();
				ll2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				ll2.width = (int) (210 * Ratio);

				LinearLayout num_last = (LinearLayout) rowView
						.findViewById(R.id.num_last);
				LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) num_last
						.getLayoutParams();
				ll3.height = LinearLayout.LayoutParams.MATCH_PARENT;
				ll3.width = LinearLayout.LayoutParams.WRAP_CONTENT;

				TextView num = (TextView) rowView.findViewById(R.id.num);
				LinearLayout.LayoutParams ll4 = (LinearLayout.LayoutParams) num
						.getLayoutParams();
				ll4.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				ll4.width = LinearLayout.LayoutParams.WRAP_CONTENT;

			}else if(activity.getClass().getSimpleName().equals("NewArrayActivity")){
				rowView = setItem_shangjia(cid,imageAndText.getImageUrl());
			}

			// Cache views
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) rowView.getTag();
		}

		// Load image, if necessary
		String imageUrl = imageAndText.getImageUrl();
		ImageView imageView = null;
		if (activity.getClass().getSimpleName().equals("TopListActivity") || activity.getClass().getSimpleName().equals("Boutique")) {
			// The NewArrayActivity row has no view ids, so the image URL is passed, matching the
			// tag setItem_shangjia gave that image view; the inflated layout passes null.
			imageView = viewCache.getImageView(null);
		}else if(activity.getClass().getSimpleName().equals("NewArrayActivity")){
			imageView = viewCache.getImageView(imageAndText.getImageUrl());
		}
		
		// Size and padding are set again on every bind, so recycled rows get them too; padding is
		// 10 times Ratio on top, right and bottom and none on the left.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		imageView.setPadding(0, (int) (10 * Ratio), (int) (10 * Ratio),(int) (10 * Ratio));
		ll.width = (int) (92 * Ratio);
		ll.height = (int) (128 * Ratio);
		ll.leftMargin = (int) (20 * Ratio);

		
		// The URL tag lets the callback below find this view later. If the row has since been
		// recycled for another item, findViewWithTag no longer matches this URL, and the late
		// image is not put into the wrong row.
		imageView.setTag(imageUrl);// 设置图像位置标记

		Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl
				, 92 * Ratio, 128 * Ratio,new AsyncImageLoader.ImageCallback() {// 下载图像，并设置缓存

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);// 为浏览的图像设置图像
						}

					}

				});
		// A null return means the image is not cached yet; the default cover shows until
		// imageLoaded replaces it.
		if(cachedImage==null){
			imageView.setImageResource(R.drawable.comic_default);
		}else{
			imageView.setImageDrawable(cachedImage);
		}
		

		// Set text
		if (activity.getClass().getSimpleName().equals("TopListActivity") || activity.getClass().getSimpleName().equals("Boutique")) {
			TextView titleView = viewCache.gettextTtile(null);
			titleView.setText(imageAndText.gettitle());

			TextView authorView = viewCache.gettextauthor(null);
			authorView.setText("作者:" + imageAndText.getauthor());

			TextView cartoon_themeView = viewCache.getcartoon_theme();
			cartoon_themeView.setText("题材:" + imageAndText.getcartoon_theme());

			TextView typenumView = viewCache.gettypenum();
			typenumView.setText(imageAndText.gettypenum());

			TextView numView = viewCache.getnum();
			numView.setText(imageAndText.getnum());
		}else if(activity.getClass().getSimpleName().equals("NewArrayActivity")){
			// Programmatically built rows are looked up by the same "title", "author" and
			// "summary" plus cid tags that setItem_shangjia set.
			TextView titleView = viewCache.gettextTtile("title"+cid);
			titleView.setText(imageAndText.gettitle());
			
			TextView authorView = viewCache.gettextauthor("author"+cid);
			authorView.setText("作者:" + imageAndText.getauthor());
			
			TextView summaryView = viewCache.getTextSummary("summary"+cid);
			summaryView.setText(">>"+Util.substring(45,imageAndText.getsummary()));
		}

		/**
		 * 给Item设置监听事件
		 */
		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener captures the final imageAndText of this bind, so a click opens the
				// item the row showed when the listener was last set.
				Intent intent = new Intent();
				intent.putExtra("id", imageAndText.getid());
				intent.setClass(activity, Opus.class);
				Util.setBackActivity(activity);
				activity.startActivity(intent);
			}
		});

		return (rowView);
	}


	/*
	 * 程序动态添加内容
	 */
	private View setItem_shangjia(String cid,String imageUrl) {
		// Builds a horizontal row: the cover image, a spacer 12 times Ratio wide, then a vertical
		// column with title, author and summary views. The views carry no ids, only tags built
		// from the URL and cid, which is how getView finds them again.
		Activity activity = (Activity) getContext();
		LinearLayout item = new LinearLayout(activity);
		
        ImageView imgv = new ImageView(activity);
        imgv.setTag(imageUrl);
        imgv.setPadding(0, (int) (10 * Ratio), (int) (10 * Ratio),(int) (10 * Ratio));
        // Adjusting bounds together with the max width and height keeps the cover within 92 by 128
        // times Ratio.
        imgv.setAdjustViewBounds(true);
        imgv.setMaxWidth((int) (92 * Ratio));
        imgv.setMaxHeight((int) (128 * Ratio));
        imgv.setScaleType(ImageView.ScaleType.FIT_XY);
        item.addView(imgv);
        
        TextView txt2 = new TextView(activity);
        txt2.setWidth((int)(12*Ratio));
        item.addView(txt2);
        
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        TextView txv1 = new TextView(activity);
        txv1.setTextColor(activity.getResources().getColor(R.color.blue));
        txv1.setTextSize(18);
        txv1.setTag("title"+cid);
        
        TextView txv2 = new TextView(activity);
        txv2.setTextColor(Color.BLACK);
        txv2.setTag("author"+cid);
        
        TextView txv3 = new TextView(activity);
        txv3.setWidth((int)(330*Ratio));
        txv3.setTextColor(Color.BLACK);
        txv3.setTag("summary"+cid);
        
        ll.addView(txv1);
        ll.addView(txv2);
        ll.addView(txv3);
        
        item.addView(ll);
        return item;
	}
}
