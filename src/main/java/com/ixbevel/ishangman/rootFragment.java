package com.ixbevel.ishangman;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 自定义Fragment
 */
public class rootFragment extends Fragment {
	/**
	 * Screen size and scale ratios, copied from the host rootActivity before onCreateView runs.
	 */
	public float screenWidth;
	public float screenHeight;
	public float Ratio;
	public float RatioV;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		rootActivity host = (rootActivity) context;
		screenWidth = host.screenWidth;
		screenHeight = host.screenHeight;
		Ratio = host.Ratio;
		RatioV = host.RatioV;
	}

	/**
	 * Dismisses the host's loading dialog; callable from a worker thread.
	 */
	public void dismissDialog() {
		if (getActivity() instanceof rootActivity) {
			final rootActivity host = (rootActivity) getActivity();
			host.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					host.dismissDialog();
				}
			});
		}
	}
}
