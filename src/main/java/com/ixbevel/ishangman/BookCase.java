/*
 * Activity that shows the bookcase layout and keeps a reference to its ViewFlipper; it is its own
 * click listener, but its onClick does nothing.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public class BookCase extends Activity implements View.OnClickListener {

	private ViewFlipper flipper;
	private LinearLayout vector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookcase);
		flipper = (ViewFlipper) this.findViewById(R.id.ViewFlipper01);
	}

	public void onClick(View v) {
	}

}
