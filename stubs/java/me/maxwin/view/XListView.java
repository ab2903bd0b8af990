// Stand-in for XListView (me.maxwin, an Android list widget not served by any registry): a ListView with pull-to-refresh and a "load more" footer.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header and a footer made in code.
 *
 * Pull to refresh: a touch that starts while the list is scrolled to its top and is released
 * more than 60px below where it started calls onRefresh. The header shows the hint while
 * pulling, then "正在刷新..." until stopRefresh(), plus "最近更新: time" once setRefreshTime has
 * been called. The header takes no space while idle.
 *
 * Load more: while setPullLoadEnable(true) is in force the footer shows "查看更多"; a click on it
 * calls onLoadMore and shows "正在加载..." until stopLoadMore(). Pull-load starts disabled.
 *
 * Both are added in the constructor, so any adapter set later is wrapped with them.
 */
public class XListView extends ListView {

    /** Receives the refresh and load-more requests. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * A fixed pixel distance in this stub; the XListView widget instead lets the header stretch
     * with the pull and refreshes on release once the stretched height passes the header's own
     * content height.
     */
    private static final int PULL_TO_REFRESH_PX = 60;

    private static final String HINT_PULL = "下拉刷新";
    private static final String HINT_RELEASE = "松开刷新数据";
    private static final String HINT_REFRESHING = "正在刷新...";
    private static final String FOOTER_MORE = "查看更多";
    private static final String FOOTER_LOADING = "正在加载...";

    private final TextView headerText;
    private final TextView footerText;

    private IXListViewListener listener;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    private String refreshTime;
    private String headerHint = HINT_PULL;

    /** Set on ACTION_DOWN when the list is at its top; the y it started at. */
    private boolean pullStartedAtTop;
    private float pullStartY;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        headerText = newRowText(context);
        headerText.setVisibility(View.GONE);
        // The text sits in a container so that hiding it leaves a header row of zero height.
        addHeaderView(wrap(context, headerText), null, false);

        footerText = newRowText(context);
        footerText.setText(FOOTER_MORE);
        footerText.setVisibility(View.GONE);
        // Only a click starts loading in this stub; the XListView widget also starts a load when
        // the list, scrolled to its end, is pulled up past the footer far enough and released.
        footerText.setOnClickListener(v -> startLoadMore());
        addFooterView(wrap(context, footerText), null, false);

        updateHeaderText();
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /** Shows (true) or hides (false) the "查看更多" footer. Hiding it also ends a load in progress. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (!enable) {
            loadingMore = false;
            footerText.setText(FOOTER_MORE);
        }
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Ends a refresh: the header goes back to taking no space. */
    public void stopRefresh() {
        refreshing = false;
        headerHint = HINT_PULL;
        headerText.setVisibility(View.GONE);
        updateHeaderText();
    }

    /** Ends a load-more: the footer shows "查看更多" again and takes clicks. */
    public void stopLoadMore() {
        loadingMore = false;
        footerText.setText(FOOTER_MORE);
    }

    /** The time shown after "最近更新: " in the header. */
    public void setRefreshTime(String time) {
        refreshTime = time;
        updateHeaderText();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here rather than in onTouchEvent because rows with their own click listeners
        // take the ACTION_DOWN, and the list itself never sees it.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartedAtTop = !refreshing && isAtTop();
                pullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullStartedAtTop) {
                    float pulled = ev.getY() - pullStartY;
                    if (pulled > 0) {
                        headerHint = pulled > PULL_TO_REFRESH_PX ? HINT_RELEASE : HINT_PULL;
                        // Only the text is shown or hidden here; the header does not grow with the
                        // finger as it does in the XListView widget.
                        headerText.setVisibility(View.VISIBLE);
                    } else {
                        headerText.setVisibility(View.GONE);
                    }
                    updateHeaderText();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pullStartedAtTop) {
                    pullStartedAtTop = false;
                    if (ev.getY() - pullStartY > PULL_TO_REFRESH_PX) {
                        startRefresh();
                    } else {
                        stopRefresh();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pullStartedAtTop) {
                    pullStartedAtTop = false;
                    stopRefresh();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        if (getFirstVisiblePosition() > 0) {
            return false;
        }
        return getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop();
    }

    /** Without a listener there is nobody to end the refresh, so the header just hides again. */
    private void startRefresh() {
        if (listener == null) {
            stopRefresh();
            return;
        }
        refreshing = true;
        headerHint = HINT_REFRESHING;
        headerText.setVisibility(View.VISIBLE);
        updateHeaderText();
        listener.onRefresh();
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loadingMore || listener == null) {
            return;
        }
        loadingMore = true;
        footerText.setText(FOOTER_LOADING);
        listener.onLoadMore();
    }

    private void updateHeaderText() {
        headerText.setText(refreshTime == null ? headerHint : headerHint + "\n最近更新: " + refreshTime);
    }

    private static TextView newRowText(Context context) {
        TextView text = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    private static View wrap(Context context, TextView text) {
        LinearLayout container = new LinearLayout(context);
        container.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return container;
    }
}
