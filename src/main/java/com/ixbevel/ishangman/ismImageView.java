/*
 * ImageView subclass with only the Context constructor, for creation in code.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.widget.ImageView;

public class ismImageView extends ImageView 
{
	 

	public ismImageView(Context context) {
		super(context);
	}
}
