/*
 * Drives the reader's page image from touches. One finger pans a zoomed page, two fingers scale it
 * around their midpoint, and from the first pinch on the result is applied as an image matrix.
 * Before zooming the view stays FIT_CENTER, and taps or swipes change Read.picpage and reload
 * through initialPic. The long-press menu is a delayed message 6 that movement, a second finger or
 * release cancels.
 */
package com.ixbevel.ishangman;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Read 的图片触摸: 两指缩放、放大后拖动,长按弹出菜单(消息6),
 * 单击左/右三分之一或左右滑动翻页,最后一页再往后到结束页(消息9)。
 */
public class MulitPointTouchListener implements View.OnTouchListener {
	public static boolean Longbutton = true;// 可以长按弹出菜单
	public static boolean tanchu = false;// 菜单已弹出

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Read read;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private int mode = NONE;
	private boolean zoomed = false;// 本页已缩放
	private boolean moved = false;
	private boolean longPress = false;// 已发出延时的消息6
	private int touchSlop;

	public MulitPointTouchListener(Read read) {
		this.read = read;
		touchSlop = ViewConfiguration.get(read).getScaledTouchSlop();
		// 每一页从整页显示开始
		read.imageView.setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!zoomed) {
				// Before any zoom the matrix is copied from the view, so the first pinch scales
				// what FIT_CENTER shows.
				matrix.set(view.getImageMatrix());
			}
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			longPress = Longbutton;
			if (longPress) {
				read.handler.sendEmptyMessageDelayed(6, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A starting finger distance of 10 pixels or less is ignored, since dividing by it
			// would make the scale jump.
			if (oldDist > 10f) {
				cancelLongPress();
				moved = true;
				if (!zoomed) {
					zoomed = true;
					view.setScaleType(ScaleType.MATRIX);
				}
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - start.x;
			float dy = event.getY() - start.y;
			if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
				moved = true;
				cancelLongPress();
			}
			if (mode == DRAG && zoomed) {
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is measured against the distance when the second finger went down and
					// applied to the matrix saved then. Going from 100 to 150 pixels gives 1.5.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			// If message 6 is no longer queued it has already fired, so this release does nothing
			// more.
			if (longPress && !read.handler.hasMessages(6)) {
				// 长按已弹出菜单
				longPress = false;
				break;
			}
			cancelLongPress();
			if (mode == DRAG) {
				float upX = event.getX() - start.x;
				if (!moved) {
					if (tanchu) {
						read.handler.removeMessages(7);
						read.handler.sendEmptyMessage(7);
					} else if (event.getX() > view.getWidth() * 2 / 3) {
						nextPage();
					} else if (event.getX() < view.getWidth() / 3) {
						prevPage();
					}
				} else if (!zoomed && upX < -120) {
					nextPage();
				} else if (!zoomed && upX > 120) {
					prevPage();
				}
			}
			mode = NONE;
			break;
		}
		if (zoomed) {
			view.setImageMatrix(matrix);
		}
		return true;
	}

	private void cancelLongPress() {
		if (longPress) {
			read.handler.removeMessages(6);
			longPress = false;
		}
	}

	private void nextPage() {
		// picpage is 0-based, so going past length - 1 sends message 9 instead.
		if (read.picpage + 1 < read.jsonArray.length()) {
			read.picpage++;
			showPage();
		} else {
			read.handler.sendEmptyMessage(9);
		}
	}

	private void prevPage() {
		if (read.picpage > 0) {
			read.picpage--;
			showPage();
		}
	}

	private void showPage() {
		// Shown 1-based: picpage 0 of 12 pages reads 1/12.
		read.textbuttom.setText((read.picpage + 1) + "/" + read.jsonArray.length());
		read.initialPic();
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
