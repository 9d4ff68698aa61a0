/*
 * A ListView with a pull-down refresh header and an auto-loading footer that fetch pages of map
 * records into the shared data list. Both header and footer start hidden behind a negative top
 * padding equal to their measured height. Touch moves drive a small state machine whose drag
 * distance, divided by three, sets the header padding; releasing past the threshold calls
 * loadData, which requests page 1 and replaces data. Coming to rest with the footer as the last
 * visible row calls loadMore, which requests nextPage and appends. The parser and adapter must be
 * non-null by the time a response arrives.
 */
package com.calderio.mkh.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseListView extends ListView implements AbsListView.OnScrollListener {
    private ImageView headerArrow;
    private View boundaryView;
    private LinearLayout headerView;
    private RelativeLayout footerView;
    private TextView headerTitleView;
    private TextView headerTimeView;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;
    private ProgressBar headerProgress;

    /**
     * True while a pull gesture is tracked, from a down or move at the top of the list until up or
     * cancel.
     */
    private boolean isTouching;
    /**
     * Set when the pull crosses into RELEASE_TO_REFRESH, so dropping back to PULL_TO_REFRESH plays
     * the flip-down animation once.
     */
    private boolean isReleased;
    private boolean touchEnabled;
    /**
     * Y of the touch that began the pull; the drag distance is measured from here.
     */
    private int startY;
    private int footerHeight;
    private int headerHeight;
    /**
     * Adapter position that counts the header at 0 and the footer after the last data row, updated
     * by onScroll.
     */
    private int lastVisiblePosition;
    /**
     * Holds one of the state constants declared below and starts at DONE.
     */
    private int state;
    private int firstVisiblePosition;

    protected Context context;
    protected BaseAdapter adapter;

    protected boolean dropDownRefreshEnabled, dropUpRefreshEnabled;
    public ItemClickListener itemClickListener;

    /**
     * nextPage is the page value loadMore sends and starts at "1"; "-1" means no further pages.
     */
    protected String url, nextPage;
    /**
     * Reused for every request; loadData and loadMore overwrite only the "page" entry, so other
     * entries added through getParams persist.
     */
    protected Map<String, String> params;
    /**
     * Backing list for the adapter and the click listener; it is mutated in place and the
     * reference is never replaced.
     */
    protected List<Map<String, Object>> data;
    protected MapListParser parser;

    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.nextPage = "1";
        this.params = new HashMap<String, String>();
        this.data = new ArrayList<Map<String, Object>>();
        this.dropDownRefreshEnabled = true;
        this.dropUpRefreshEnabled = true;
        this.context = context;
        init(this.context);
        setupItemClick();
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.nextPage = "1";
        this.params = new HashMap<String, String>();
        this.data = new ArrayList<Map<String, Object>>();
        this.dropDownRefreshEnabled = true;
        this.dropUpRefreshEnabled = true;
        this.context = context;
        init(this.context);
        setupItemClick();
    }

    /**
     * Stops a second loadMore from starting while one is outstanding; onLoadMoreFinished clears
     * it.
     */
    private boolean isLoading = false;

    /**
     * 根据分辨率将dp转换成px
     */
    private int dpToPx(float dpValue) {
        // Adding 0.5 before truncating rounds the result: 5 dp at density 1.5 gives 7.5 + 0.5 = 8
        // px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void init(Context context) {
        // The header is added before the footer and before any adapter, so it sits at position 0
        // and shifts every data row by one.
        initHeader();
        initFooter();
        setOnScrollListener(this);

        // Rotates the arrow from 0 to -180 degrees around its centre in 250 ms; fillAfter keeps it
        // turned after the animation ends.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        // Reverse rotation back to 0 in 200 ms, played only when a pull drops back below the
        // release threshold.
        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);
        flipDownAnimation.setFillAfter(true);

        state = DONE;
        touchEnabled = true;
        setDivider(null);
    }

    /**
     * 指定固定尺寸测试
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Measures without a real parent so the header and footer heights are known before layout.
        // Height is exact only for a positive layout height; otherwise it is unspecified, so the
        // view reports its natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * 初始化FooterView
     */
    private void initFooter() {
        footerView = new RelativeLayout(context);
        AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(listParams);
        LinearLayout containerFooterView = new LinearLayout(context);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 112);
        footerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        footerView.addView(containerFooterView, footerParams);
        ProgressBar pbar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams pbarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pbarParams.gravity = Gravity.CENTER_VERTICAL;
        pbarParams.rightMargin = dpToPx(5);
        containerFooterView.addView(pbar, pbarParams);
        TextView footerText = new TextView(context);
        LinearLayout.LayoutParams footerTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        footerTextParams.gravity = Gravity.CENTER_VERTICAL;
        footerTextParams.leftMargin = dpToPx(5);
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        footerText.setText("正在加载...");
        containerFooterView.addView(footerText, footerTextParams);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        // A top padding of minus the measured height collapses the footer out of sight;
        // onScrollStateChanged sets it to 0 to reveal it, and onLoadMoreFinished hides it again.
        footerView.setPadding(0, -footerHeight, 0, 0);
        footerView.invalidate();
        // Added with isSelectable false, so the footer cannot be clicked as an item.
        addFooterView(footerView, null, false);
    }

    /**
     * 初始化HeaderView
     */
    private void initHeader() {
        headerView = new LinearLayout(context);
        AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setLayoutParams(listParams);
        RelativeLayout header = new RelativeLayout(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        header.setPadding(dpToPx(30), 0, 0, 0);
        headerView.addView(header, headerParams);
        FrameLayout contain = new FrameLayout(context);
        RelativeLayout.LayoutParams contParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contParams.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(contain, contParams);
        headerArrow = new ImageView(context);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.gravity = Gravity.CENTER;
        headerArrow.setMinimumWidth(dpToPx(35));
        headerArrow.setMinimumHeight(dpToPx(25));

        // Resolved by name at runtime in the app's own package instead of through a generated
        // resource id.
        headerArrow.setImageResource(context.getResources().getIdentifier("cyhtimages_listview_shuaxin", "drawable",
                context.getPackageName()));
        contain.addView(headerArrow, arrowParams);

        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams pBarParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pBarParams.gravity = Gravity.CENTER;
        headerProgress.setVisibility(View.GONE);
        contain.addView(headerProgress, pBarParams);
        LinearLayout headerText = new LinearLayout(context);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerText.setOrientation(LinearLayout.VERTICAL);
        header.addView(headerText, textParams);
        headerTitleView = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        headerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        headerTitleView.setText("下拉刷新");
        headerText.addView(headerTitleView, titleParams);
        headerTimeView = new TextView(context);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.CENTER;
        headerTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTimeView.setText("上次更新");
        headerText.addView(headerTimeView, timeParams);
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        // The header starts hidden the same way, and the drag handler shrinks this negative
        // padding to pull it into view.
        headerView.setPadding(0, -headerHeight, 0, 0);
        addHeaderView(headerView, null, false);
    }

    /**
     * 修改指定Header中组件的值
     */
    private void updateHeaderState() {
        // Callers set state first and then call this to bring the header's views in line with it.
        switch (state) {
        case RELEASE_TO_REFRESH: // 释放刷新(箭头旋转180度)
            headerArrow.setVisibility(View.VISIBLE);
            headerProgress.setVisibility(View.GONE);
            headerTitleView.setVisibility(View.VISIBLE);
            headerTimeView.setVisibility(View.VISIBLE);
            headerArrow.clearAnimation();
            headerArrow.startAnimation(flipUpAnimation);
            headerTitleView.setText("释放刷新");
            break;
        case PULL_TO_REFRESH: // 下拉刷新(箭头转回原位)
            headerProgress.setVisibility(View.GONE);
            headerTitleView.setVisibility(View.VISIBLE);
            headerTimeView.setVisibility(View.VISIBLE);
            headerArrow.clearAnimation();
            headerArrow.setVisibility(View.VISIBLE);
            // The flip-down plays only when coming back from RELEASE_TO_REFRESH; a fresh pull from
            // DONE leaves the arrow unrotated.
            if (isReleased) {
                isReleased = false;
                headerArrow.clearAnimation();
                headerArrow.startAnimation(flipDownAnimation);
            }
            headerTitleView.setText("下拉刷新");
            break;
        case REFRESHING: // 中间刷新(页面上方显示进度条)
            // Zero padding pins the fully expanded header while loading, whatever the finger
            // position.
            headerView.setPadding(0, 0, 0, 0);
            headerProgress.setVisibility(View.VISIBLE);
            headerArrow.clearAnimation();
            headerArrow.setVisibility(View.GONE);
            headerTitleView.setText("加载中...");
            headerTimeView.setVisibility(View.VISIBLE);
            break;
        case DONE:
            // Collapses the header again and restores the arrow image.
            headerView.setPadding(0, -1 * headerHeight, 0, 0);
            headerProgress.setVisibility(View.GONE);
            headerArrow.clearAnimation();
            headerArrow.setImageResource(context.getResources().getIdentifier("cyhtimages_listview_shuaxin", "drawable",
                    context.getPackageName()));
            headerTitleView.setText("完成刷新");
            headerTimeView.setVisibility(View.VISIBLE);
            break;
        }
    }

    private void onReleaseRefresh() {
        if (dropDownRefreshEnabled)
            loadData();
    }

    protected void setupItemClick() {
        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    // Subtracts one for the header row at position 0, so position 1 maps to data
                    // index 0.
                    itemClickListener.onItemClick2(data, position - 1);
                }
            }
        });
    }

    protected void updateNextPage(List<Map<String, Object>> items) {
        if (items.size() > 0) {
            Map<String, Object> lastItem = items.get(items.size() - 1);
            // The last item of every non-empty page must carry a non-null "nextPage". An empty
            // page ends paging with "-1".
            nextPage = lastItem.get("nextPage").toString();
        } else {
            nextPage = "-1";
        }
    }

    protected void loadData() {
        // A refresh always restarts at page 1; the shared params map keeps this value until the
        // next loadMore overwrites it.
        params.put("page", "1");
        // The cast requires the view to have been created with an Activity context; any other
        // context throws ClassCastException here.
        new RequestTask((Activity) context, params, url) {
            @Override
            protected void finishRequest(String response) {
                super.finishRequest(response);
                if (!TextUtils.isEmpty(response)) {
                    // Parsed only for a non-empty response, and a null list from the parser leaves
                    // data unchanged.
                    List<Map<String, Object>> items = parser.parseList(response);
                    if (items != null) {
                        // nextPage is taken from this first page only when load-more is enabled;
                        // otherwise it keeps its previous value.
                        if (dropUpRefreshEnabled)
                            updateNextPage(items);
                        showData(items);
                    }
                }
                // Runs whatever the response was, so the header always collapses, even when
                // nothing was loaded.
                onRefreshFinished();
            }

            @Override
            protected void onPostExecute(String result) {
                // Routes the result through finishRequest so the overridden handling above runs.
                finishRequest(result);
            }

            @Override
            protected void onPreExecute() {}
        }.execute("查询");
    }

    protected void showData(List<Map<String, Object>> items) {
        // Clears and then refills the same list instance that the click listener and adapter
        // share.
        this.data.clear();
        this.data.addAll(items);
        adapter.notifyDataSetChanged();
    }

    protected void loadMore() {
        // Sends whichever page the last response named; onScrollStateChanged does not call this
        // while nextPage is "-1".
        params.put("page", this.nextPage);
        new RequestTask((Activity) context, params, url) {
            @Override
            protected void finishRequest(String response) {
                super.finishRequest(response);
                if (!TextUtils.isEmpty(response)) {
                    List<Map<String, Object>> items = parser.parseList(response);
                    if (items != null) {
                        // Always advances nextPage here, so an empty page sets "-1" and stops
                        // further loads.
                        updateNextPage(items);
                        appendData(items);
                    }
                }
                // Runs even on an empty or failed response, so isLoading is cleared and the footer
                // hidden.
                onLoadMoreFinished();
            }

            @Override
            protected void onPostExecute(String result) {
                finishRequest(result);
            }

            @Override
            protected void onPreExecute() {}
        }.execute("未接单上拉加载更多");
    }

    protected void appendData(List<Map<String, Object>> items) {
        this.data.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * 刷新完成
     */
    @SuppressLint("SimpleDateFormat")
    public void onRefreshFinished() {
        state = DONE;
        // The time shown in the header comes from the device clock at the moment the refresh
        // completes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = dateFormat.format(new Date());
        headerTimeView.setText("最近更新于:" + date);
        updateHeaderState();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // An IndexOutOfBoundsException during child drawing is caught and dropped, so drawing
            // for that frame stops without propagating the exception.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException ex) {
        }
    }

    public void onLoadMoreFinished() {
        this.isLoading = false;
        footerView.setPadding(0, -footerHeight, 0, 0);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Used by onTouchEvent and updateHeaderState; the values only need to be distinct.
     */
    private static final int DONE = 3;
    private static final int PULL_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_REFRESH = 0;
    private static final int LOADING = 4;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisiblePosition = firstVisibleItem;
        // Inclusive index of the last visible row: a first item of 5 with 7 visible gives 11.
        lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no data rows nothing is paged, so the footer cannot trigger a load on an empty
        // list.
        if (this.data == null || this.data.size() <= 0)
            return;
        // Positions count the header, so with 10 rows the footer is position 11, which is size +
        // 1; loading starts only when the footer is the last visible row.
        if (this.lastVisiblePosition == this.data.size() + 1) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (!this.isLoading) {
                    if (this.nextPage.equals("-1")) {
                        return;
                    } else {
                        if (dropUpRefreshEnabled) {
                            this.isLoading = true;
                            // Reveals the footer, then selects position size, the last data row,
                            // so the footer stays in view while loading.
                            footerView.setPadding(0, 0, 0, 0);
                            setSelection(this.data.size());
                            loadMore();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All pull handling is skipped when drop-down refresh is off; the event still reaches the
        // normal ListView handling at the end.
        if (this.touchEnabled && this.dropDownRefreshEnabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can only start when the header row is the first visible one.
                if (this.firstVisiblePosition == 0 && !this.isTouching) {
                    this.isTouching = true;
                    this.startY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // When a boundary view is set and its top is above the list's top on screen, the
                // move is not treated as a pull.
                if (this.boundaryView != null) {
                    int[] location = { 0, 0 };
                    getLocationOnScreen(location);
                    int listTop = location[1];
                    boundaryView.getLocationOnScreen(location);
                    int boundaryTop = location[1];
                    if (boundaryTop < listTop) {
                        break;
                    }
                }
                // A startY of -1 makes this move the anchor point.
                if (this.startY == -1) {
                    this.startY = (int) event.getY();
                }
                int y = (int) event.getY();
                // A gesture that began mid-list can still become a pull once scrolling brings the
                // header row to the top, and the first such move becomes the anchor.
                if (!isTouching && this.firstVisiblePosition == 0) {
                    isTouching = true;
                    this.startY = y;
                }
                // The drag is divided by three as resistance. With a 60 px header, a 150 px drag
                // gives 50 and stays PULL_TO_REFRESH, 180 px gives 60 and switches to
                // RELEASE_TO_REFRESH, and a drag back to or above startY returns to DONE.
                if (state != REFRESHING && isTouching && state != LOADING) {
                    if (state == RELEASE_TO_REFRESH) {
                        // Keeps the header as the top row while the pull is tracked.
                        setSelection(0);
                        if (((y - startY) / 3 < headerHeight) && (y - startY) > 0) {
                            state = PULL_TO_REFRESH;
                            updateHeaderState();
                        } else if (y - startY <= 0) {
                            state = DONE;
                            updateHeaderState();
                        }
                    }
                    if (state == PULL_TO_REFRESH) {
                        setSelection(0);
                        if ((y - startY) / 3 >= headerHeight) {
                            state = RELEASE_TO_REFRESH;
                            isReleased = true;
                            updateHeaderState();
                        } else if (y - startY <= 0) {
                            state = DONE;
                            updateHeaderState();
                        }
                    }
                    // These checks run in sequence, so one move can go from DONE straight to
                    // PULL_TO_REFRESH and have its padding set below.
                    if (state == DONE) {
                        if (y - startY > 0) {
                            state = PULL_TO_REFRESH;
                            updateHeaderState();
                        }
                    }
                    if (state == PULL_TO_REFRESH) {
                        // Top padding is drag/3 minus the header height: a 90 px drag on a 60 px
                        // header gives -30, showing half the header.
                        headerView.setPadding(0, -1 * headerHeight + (y - startY) / 3, 0, 0);
                    }
                    if (state == RELEASE_TO_REFRESH) {
                        // Past the threshold the same formula lets the header stretch beyond its
                        // height: a 240 px drag gives 80 - 60 = 20 px of extra space.
                        headerView.setPadding(0, (y - startY) / 3 - headerHeight, 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A cancel ends the pull as a lift does. Only RELEASE_TO_REFRESH starts a refresh;
                // PULL_TO_REFRESH snaps back to idle.
                if (state == REFRESHING || state == LOADING) {
                } else if (state == DONE) {
                } else if (state == PULL_TO_REFRESH) {
                    state = DONE;
                    updateHeaderState();
                }
                if (state == RELEASE_TO_REFRESH) {
                    // Entering REFRESHING pins the header open until onRefreshFinished collapses
                    // it.
                    state = REFRESHING;
                    updateHeaderState();
                    onReleaseRefresh();
                }
                // Reset on every lift or cancel, so the next gesture must qualify as a pull again.
                isTouching = false;
                isReleased = false;
                break;
            }
        }
        // Always passed on, so ordinary scrolling and item clicks still work alongside the pull
        // logic.
        return super.onTouchEvent(event);
    }

    public void setData(List<Map<String, Object>> data) {
        // Copies into the existing list; the adapter is not notified here.
        this.data.clear();
        this.data.addAll(data);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 下拉刷新控制
     * 
     * @param value
     *            false-不能下拉刷新，true-能下拉刷新
     */
    public void setOnDropDownRefresh(boolean value) {
        this.dropDownRefreshEnabled = value;
    }

    /**
     * 上拉加载更多控制
     * 
     * @param value
     *            false-不能上拉加载，true-能上拉加载
     */
    public void setOnDropUpRefresh(boolean value) {
        // loadData also reads this flag to decide whether the first page updates nextPage.
        this.dropUpRefreshEnabled = value;
    }

    public void setParser(MapListParser parser) {
        this.parser = parser;
    }

    public interface ItemClickListener {
        /**
         * position is already corrected for the header, so it indexes data directly.
         */
        void onItemClick2(List<Map<String, Object>> data, int position);
    }
}
