/*
 * A vertical ScrollView used as a picker. setItems pads the list with offset blank rows at each
 * end and adds one TextView per row, sized so that 2*offset+1 rows are visible. Scrolling
 * recolours the row nearest the centre. When a finger lifts, a check polls scrollY every 50 ms
 * until it stops changing, then snaps to the nearest row boundary and reports the selection. The
 * background draws two lines that bracket the centre row. Call setOffset before setItems, because
 * the padding, visible count, and line positions all read offset.
 */
package com.calderio.mkh.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {
	public static final String TAG = WheelView.class.getSimpleName();

	/**
	 * 初始offset
	 */
	int offset = 1;

	/**
	 * 每页显示的数量
	 */
	int visibleCount;

	/**
	 * 
	 * 监听回调
	 */
	private OnWheelViewListener onWheelViewListener;

	/**
	 * 显示数据
	 */
	List<String> items;

	/**
	 * Context
	 */
	private Context context;

	/**
	 * 当前索引位置
	 */
	int currentIndex = offset;

	/**
	 * 画线
	 */
	Paint linePaint;

	/**
	 * 
	 * view宽度
	 */
	int viewWidth;

	/**
	 * 选中线位置
	 */
	int[] lineYs;

	/**
	 * 滑动调度
	 */
	Runnable scrollChecker;

	/**
	 * 滚动时间调度
	 */
	int scrollCheckDelay = 50;

	/**
	 * 每一个Item高度
	 */
	int itemHeight = 0;

	/**
	 * The only child of the ScrollView. Child index i matches index i of the padded items list,
	 * which updateHighlight and currentIndex rely on.
	 */
	private LinearLayout itemContainer;

	/**
	 * 滚动的y坐标
	 */
	int lastScrollY;

	/**
	 * 滚动方向
	 */
	private int scrollDirection = -1;
	static final int SCROLL_DIRECTION_UP = 0;
	static final int SCROLL_DIRECTION_DOWN = 1;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 获取新增加的View高度
	 */
	private int measureHeight(View view) {
		// Measures with UNSPECIFIED specs so the TextView reports its natural height before
		// layout.
		measureView(view);
		return view.getMeasuredHeight();
	}

	private TextView createItemView(String item) {
		TextView itemView = new TextView(context);
		itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		itemView.setSingleLine(true);
		itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		itemView.setText(item);
		itemView.setGravity(Gravity.CENTER);
		itemView.setPadding(30, 10, 30, 10);

		// 获取Item高度
		if (itemHeight == 0) {
			// The first item created fixes itemHeight for every row. The container and this view
			// are then sized to itemHeight * visibleCount, so 3 rows of 60 px give 180 px.
			itemHeight = measureHeight(itemView);
			itemContainer.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, itemHeight * visibleCount));
			// 根据ItemHeight和Offset设置自身高度
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			// Requires the view to be attached to a LinearLayout parent, since getLayoutParams is
			// cast and replaced while keeping its width.
			this.setLayoutParams(new LinearLayout.LayoutParams(lp.width,
					itemHeight * visibleCount));
		}
		return itemView;
	}

	/**
	 * 高亮选中的Item
	 */
	private void updateHighlight(int scrollY) {
		// Needs itemHeight > 0, so items must already be built. The index is the rows scrolled
		// past, plus offset, plus one if more than half the next row has passed. With itemHeight
		// 60, offset 1, and scrollY 100: itemIndex is 1, the remainder 40 is over 30, so index 3
		// is highlighted.
		int index = scrollY / itemHeight + offset;
		int position = scrollY % itemHeight;
		int itemIndex = scrollY / itemHeight;
		if (position == 0) {
			index = itemIndex + offset;
		} else if (position > itemHeight / 2) {
			index = itemIndex + offset + 1;
		}
		int count = itemContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView item = (TextView) itemContainer.getChildAt(i);
			if (item == null) {
				break;
			}
			if (index == i) {
				item.setTextColor(Color.parseColor("#0288ce"));
			} else {
				item.setTextColor(Color.parseColor("#bbbbbb"));
			}
		}
	}

	private void init(Context context) {
		this.context = context;

		this.setVerticalScrollBarEnabled(false);

		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		this.addView(itemContainer);

		// Polls until two readings 50 ms apart are equal, then snaps. With itemHeight 60, offset
		// 1, and a stop at 100, the remainder 40 is over 30, so it scrolls to 120 and selects
		// 1+1+1=3. That is index 2 once padding is removed.
		scrollChecker = new Runnable() {

			public void run() {
				final int newY = getScrollY();
				if (lastScrollY - newY == 0) {// stopped
					final int remainder = lastScrollY % itemHeight;
					final int divided = lastScrollY / itemHeight;

					if (remainder == 0) {
						currentIndex = divided + offset;
						notifySelected();
					} else {
						if (remainder > itemHeight / 2) {
							// The snap is posted to run later. currentIndex is set and the
							// listener notified right after the smooth scroll starts, without
							// waiting for it to finish.
							post(new Runnable() {
								@Override
								public void run() {
									smoothScrollTo(0, lastScrollY - remainder
											+ itemHeight);
									currentIndex = divided + offset + 1;
									notifySelected();
								}
							});
						} else {
							post(new Runnable() {
								@Override
								public void run() {
									smoothScrollTo(0, lastScrollY - remainder);
									currentIndex = divided + offset;
									notifySelected();
								}
							});
						}
					}
				} else {
					// Still moving, so it records the position and checks again after
					// scrollCheckDelay.
					lastScrollY = getScrollY();
					postDelayed(scrollChecker, scrollCheckDelay);
				}
			}
		};
	}

	private void buildItems() {
		// Offset 1 gives 3 visible rows.
		visibleCount = offset * 2 + 1;
		itemContainer.removeAllViews();
		for (String item : items) {
			itemContainer.addView(createItemView(item));
		}
		// Highlights the row at index offset, which matches scroll position 0.
		updateHighlight(0);
	}

	/**
	 * Called on ACTION_UP. A fling keeps moving after the finger lifts, which is why the checker
	 * polls rather than reading the position once.
	 */
	public void scheduleScrollCheck() {
		lastScrollY = getScrollY();
		postDelayed(scrollChecker, scrollCheckDelay);
	}

	private void measureView(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	public void fling(int velocityY) {
		// 降低惯性滑动速度
		super.fling(velocityY / 3);
	}

	/**
	 * Computed once and cached, so the lines use itemHeight and offset as they are on the first
	 * draw. Offset 1 and itemHeight 60 give lines at y = 60 and 120.
	 */
	private int[] getIndicatorLines() {
		if (lineYs == null) {
			lineYs = new int[2];
			lineYs[0] = itemHeight * offset;
			lineYs[1] = itemHeight * (offset + 1);
		}
		return lineYs;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateHighlight(t);
		if (t > oldt) {
			scrollDirection = SCROLL_DIRECTION_DOWN;
		} else {
			scrollDirection = SCROLL_DIRECTION_UP;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;

		// 设置背景，添加上下两根线
		setBackgroundDrawable(null);
	}

	private void notifySelected() {
		if (onWheelViewListener != null) {
			// currentIndex includes the padding rows, so the listener gets the padded index,
			// unlike getSeletedIndex.
			onWheelViewListener.onSelected(currentIndex, items.get(currentIndex));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// Only ACTION_UP is handled here. Every event still goes to ScrollView for normal
		// scrolling.
		case MotionEvent.ACTION_UP:
			// 手指抬起时检查滚动是否停止
			scheduleScrollCheck();
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Before the first size change, the width falls back to the display width, which requires
		// the context to be an Activity.
		if (viewWidth == 0) {
			viewWidth = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
		}
		if (linePaint == null) {
			linePaint = new Paint();
			linePaint.setColor(Color.parseColor("#83cde6"));
			linePaint.setStrokeWidth(3.0f);
		}
		// Whatever drawable is passed in is replaced by one that draws only the two indicator
		// lines across viewWidth.
		Drawable newBackground = new Drawable() {
			@Override
			public void draw(Canvas canvas) {
				canvas.drawLine(0, getIndicatorLines()[0], viewWidth,
						getIndicatorLines()[0], linePaint);
				canvas.drawLine(0, getIndicatorLines()[1], viewWidth,
						getIndicatorLines()[1], linePaint);
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return 0;
			}
		};
		super.setBackgroundDrawable(newBackground);
	}

	private List<String> getItems() {
		return items;
	}

	public void setItems(List<String> list) {
		if (null == items) {
			items = new ArrayList<String>();
		}
		items.clear();
		// Copies the list, then wraps it in offset empty strings at each end, so [A,B,C] with
		// offset 1 becomes ["",A,B,C,""]. Every row is then rebuilt.
		items.addAll(list);
		// 前面和后面补全
		for (int i = 0; i < offset; i++) {
			items.add(0, "");
			items.add("");
		}
		buildItems();
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public OnWheelViewListener getOnWheelViewListener() {
		return onWheelViewListener;
	}

	public void setOnWheelViewListener(
			OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	public int getSeletedIndex() {
		// Subtracts the padding, giving an index into the list that was passed to setItems.
		return currentIndex - offset;
	}

	public String getSeletedItem() {
		// Indexes the padded list, so it returns "" only if currentIndex sits on a padding row.
		return items.get(currentIndex);
	}

	public void setSeletion(final int position) {
		// currentIndex changes at once. The posted scroll runs after layout and moves position
		// rows down so that item sits between the lines. This method does not call the listener.
		currentIndex = offset + position;

		this.post(new Runnable() {
			public void run() {
				smoothScrollTo(0, position * itemHeight);
			}
		});
	}

	/**
	 * 滚动事件
	 * 
	 */
	public static class OnWheelViewListener {
		/**
		 * Receives the index into the padded items list, with offset added, together with that
		 * item.
		 */
		public void onSelected(int selectedIndex, String item) {
		}
	}
}
