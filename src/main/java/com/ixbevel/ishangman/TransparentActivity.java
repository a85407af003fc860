/*
 * Shows a see-through overlay split into two tables, each at least half the screen wide. A tap on
 * either one reopens ismRead with the id, mid and mmid extras this activity received, then closes
 * the overlay. Back reopens ismRead with only id.
 */
package com.ixbevel.ishangman;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;

public class TransparentActivity extends rootActivity implements View.OnClickListener {
	
	/**
	 * Static, so it is shared by every instance. Each onCreate overwrites it from the "id" extra,
	 * and both exits read it back.
	 */
	public static String id;
	TableLayout firstTable,secondTable;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        id = this.getIntent().getStringExtra("id");
        firstTable=(TableLayout)findViewById(R.id.tZUO);
        secondTable=(TableLayout)findViewById(R.id.tYOU);
        
        firstTable.setOnClickListener(this);
        secondTable.setOnClickListener(this);
        
        // screenWidth comes from rootActivity. For example, a width of 1080 gives each table 540,
        // so together the two cover the whole width.
        firstTable.setMinimumWidth((int)(screenWidth/2.0F));
        secondTable.setMinimumWidth((int)(screenWidth/2.0F));

    }

	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("id", this.id);
		intent.putExtra("mid", this.getIntent().getStringExtra("mid"));
		intent.putExtra("mmid", this.getIntent().getStringExtra("mmid"));
		intent.setClass(this, ismRead.class);
		this.startActivity(intent);
		// Finishing here keeps the overlay off the back stack once ismRead is showing.
		this.finish();
	
	}
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent();
            intent.putExtra("id", this.id);
            intent.setClass(this, ismRead.class);
            this.startActivity(intent);
            this.finish();
        }
        // Returns false for every key, including Back after the restart above.
        return false;

    }
}
