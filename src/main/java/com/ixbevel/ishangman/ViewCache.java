/*
 * Holds one list row's root view and finds its child views lazily. Each view is cached on first
 * access, so later calls for the same row skip the tree search. Getters that take a tag search by
 * that tag, or by a fixed id when the tag is null. The first hit is cached whichever way it was
 * found, so a later call with a different tag still returns the first view.
 */
package com.ixbevel.ishangman;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {

	/**
	 * 存放listview整行布局的对象引用
	 */
	private View baseView;

	/**
	 * 存放TextView的对象引用
	 */
	private TextView textTtile;
	private TextView textauthor;
	private TextView textSummary;
	private TextView textDateLine;
	private TextView textUser;
	private TextView textMessage;
	private TextView textSource;

	private ImageView imageView;
	private TextView cartoon_theme;
	private TextView typenum;
	private TextView num;

	/**
	 * Nothing is looked up here. Each child view is found on the first call to its getter.
	 */
	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	/**
	 * Unlike the other tagged getters, this one has no id fallback; it always searches by the
	 * given tag.
	 */
	public TextView getTextSummary(String Tag) {
		// A lookup that finds nothing leaves the field null, so the next call searches again
		// instead of caching a miss.
		if (textSummary == null) {
			textSummary = (TextView) baseView.findViewWithTag(Tag);
		}
		return textSummary;
	}

	public TextView gettextTtile(String Tag) {
		if (textTtile == null) {
			// A null tag switches to the fixed id; for example, gettextTtile(null) finds
			// R.id.title.
			if (Tag == null) {
				this.textTtile = (TextView) baseView.findViewById(R.id.title);
			} else {
				this.textTtile = (TextView) baseView.findViewWithTag(Tag);
			}
		}
		return textTtile;
	}

	public TextView gettextauthor(String Tag) {
		if (textauthor == null) {
			if (Tag == null) {
				this.textauthor = (TextView) baseView.findViewById(R.id.author);
			} else {
				this.textauthor = (TextView) baseView.findViewWithTag(Tag);
			}
		}
		return textauthor;
	}

	public TextView getcartoon_theme() {
		if (cartoon_theme == null) {
			cartoon_theme = (TextView) baseView.findViewById(R.id.cartoon_theme);
		}
		return cartoon_theme;
	}

	public TextView gettypenum() {
		if (typenum == null) {
			this.typenum = (TextView) baseView.findViewById(R.id.typenum);
		}
		return typenum;
	}

	public TextView getnum() {
		if (num == null) {
			this.num = (TextView) baseView.findViewById(R.id.num);
		}
		return num;
	}

	public ImageView getImageView(String Tag) {
		if (imageView == null) {
			if (Tag == null) {
				this.imageView = (ImageView) baseView.findViewById(R.id.image);
			} else {
				this.imageView = (ImageView) baseView.findViewWithTag(Tag);
			}
		}
		return imageView;
	}

	public TextView gettextDateLine() {
		if (textDateLine == null) {
			this.textDateLine = (TextView) baseView.findViewById(R.id.dateline);
		}
		return textDateLine;
	}

	public TextView gettextUser() {
		if (textUser == null) {
			this.textUser = (TextView) baseView.findViewById(R.id.user);
		}
		return textUser;
	}

	public TextView gettextMessage() {
		if (textMessage == null) {
			this.textMessage = (TextView) baseView.findViewById(R.id.message);
		}
		return textMessage;
	}

	public TextView gettextSource() {
		if (textSource == null) {
			this.textSource = (TextView) baseView.findViewById(R.id.source);
		}
		return textSource;
	}
}
