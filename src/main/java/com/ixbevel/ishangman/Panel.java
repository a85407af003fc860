/*
 * Makes a vertical panel whose content child, found by its panelContent id, is shown or hidden by
 * clicks on the handle. Open or closed is read straight from the content's visibility.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 书架顶部的下拉书签面板: 内容 R.id.panelContent,其余子View为拉手,点击拉手打开/收起
 */
public class Panel extends LinearLayout {
	private View mHandle;
	private View mContent;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = findViewById(R.id.panelContent);
		// If there are several other children, the last one becomes the handle.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != mContent) {
				mHandle = getChildAt(i);
			}
		}
		mHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpen()) {
					closeMyPanel();
				} else {
					openMyPanel();
				}
			}
		});
	}

	public boolean isOpen() {
		return mContent.getVisibility() == View.VISIBLE;
	}

	public void openMyPanel() {
		mContent.setVisibility(View.VISIBLE);
	}

	public void closeMyPanel() {
		mContent.setVisibility(View.GONE);
	}
}
