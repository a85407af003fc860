/*
 * Turns raw touches on the bookmark grid into messages for the hosting BookMark's handler. It
 * shares public static flags with BookMark. A press arms a delayed long-press message and a tap
 * flag, and movement past the touch slop cancels both. In edit mode the pressed cell follows the
 * finger and release reports to a button or the DropListener; otherwise release opens the bookmark
 * or turns the page.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageButton;

/**
 * 书签页的九宫格: 单击打开书签(消息99),左右滑动翻页(消息2/3),长按进入编辑(消息0)。
 * 编辑时拖动书签换位置,拖到删除/分享按钮上松开发消息4/5。
 */
public class GridViewInterceptorbook extends GridView {
	public static boolean flag = false;// 编辑状态
	public static boolean tiaozhuan = false;// 松开时跳转阅读
	public static boolean shanchu = false;// 拖到了删除按钮上
	public static boolean fenxiang = false;// 拖到了分享按钮上
	public static int id = -1;// 本页中按下的书签位置

	private BookMark bookMark;
	private DropListener mDropListener;
	private View mDragView;
	private float mDownX, mDownY;
	private int mTouchSlop;

	public interface DropListener {
		void drop(int from, int to);
	}

	public GridViewInterceptorbook(Context context) {
		super(context);
		// The context must be the BookMark activity; any other context fails this cast.
		bookMark = (BookMark) context;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		flag = false;// 每次进入书签页都不是编辑状态
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	/**
	 * 进入编辑时震动一下
	 */
	public void bobo() {
		if (Util.zhendong) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = { 0, 50 };
			vibrator.vibrate(pattern, -1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			// id is an adapter position, while getChildAt takes an index among visible children.
			// Position 12 with 9 first visible is child 3.
			id = pointToPosition((int) x, (int) y);
			if (id != INVALID_POSITION) {
				if (flag) {
					mDragView = getChildAt(id - getFirstVisiblePosition());
				} else {
					tiaozhuan = true;
					// Message 0 fires after the long-press timeout unless movement, release or
					// cancel removes it first.
					bookMark.handler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				bookMark.handler.removeMessages(0);
				tiaozhuan = false;
			}
			if (mDragView != null) {
				mDragView.setTranslationX(x - mDownX);
				mDragView.setTranslationY(y - mDownY);
				boolean s = isOver(bookMark.shanchuib, ev);
				// The button image is redrawn only when the hover state changes, not on every
				// move.
				if (s != shanchu) {
					shanchu = s;
					light(bookMark.shanchuib, R.drawable.shujia_shanchu_btn, s);
				}
				boolean f = isOver(bookMark.fenxiangib, ev);
				if (f != fenxiang) {
					fenxiang = f;
					light(bookMark.fenxiangib, R.drawable.shujia_fenxiang_btn, f);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bookMark.handler.removeMessages(0);
			if (mDragView != null) {
				mDragView.setTranslationX(0);
				mDragView.setTranslationY(0);
				mDragView = null;
				if (shanchu) {
					bookMark.handler.sendEmptyMessage(4);
				} else if (fenxiang) {
					bookMark.handler.sendEmptyMessage(5);
				} else {
					// A release on no cell, or on the pressed cell, reorders nothing.
					int to = pointToPosition((int) x, (int) y);
					if (to != INVALID_POSITION && to != id && mDropListener != null) {
						mDropListener.drop(id, to);
					}
				}
			} else if (!flag && ev.getAction() == MotionEvent.ACTION_UP) {
				if (tiaozhuan) {
					bookMark.handler.sendEmptyMessage(99);
				} else if (mDownX - x > 120 && Util.shuqiannum < Util.shuqianpage) {
					Util.shuqiannum++;
					bookMark.handler.sendEmptyMessage(2);
				} else if (x - mDownX > 120 && Util.shuqiannum > 1) {
					Util.shuqiannum--;
					bookMark.handler.sendEmptyMessage(3);
				}
			}
			tiaozhuan = false;
			break;
		}
		// Every event is consumed here, and the grid's own click and scroll handling is never
		// called.
		return true;
	}

	// 触点是否在显示着的按钮上
	private boolean isOver(View v, MotionEvent ev) {
		if (!v.isShown()) {
			return false;
		}
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		Rect r = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
		return r.contains((int) ev.getRawX(), (int) ev.getRawY());
	}

	// 拖到按钮上时按钮变半透明,BookMark 处理消息4/5时换回原图
	private void light(ImageButton b, int res, boolean on) {
		b.setImageResource(res);
		if (on) {
			b.getDrawable().mutate().setAlpha(128);
		}
	}
}
