/*
 * Checks invoice applications. The apply screen shows the member's limit from the backend and
 * refuses empty, zero and over-limit amounts with toasts. A successful application opens the
 * record list with the new record first. The record tests cover paging with a load-more footer, a
 * reset to the first page on return, and a pull-to-refresh whose indicator clears even when the
 * backend refuses the request.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HistoryRecordActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.InvoiceApplyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvoiceApplyActivityTest extends AppTestSupport {

    /**
     * This is the limit line as the screen formats it; waiting for it shows the limit reply has
     * arrived before anything is typed.
     */
    private static final String LIMIT = "最大可开发票额    928.5 元";

    @Test
    public void applyingForTheWholeLimitOpensTheRecordsListingItFirst() throws Exception {
        loggedIn();
        final Activity apply = Robolectric.buildActivity(InvoiceApplyActivity.class).setup().get();
        waitFor(() -> LIMIT.equals(text(apply, R.id.upper_limit)));

        ((EditText) apply.findViewById(R.id.edit_money)).setText("928.5");
        ((EditText) apply.findViewById(R.id.remark)).setText("四月代驾费");
        // An amount equal to the limit is expected to be accepted, since only amounts above it are
        // refused.
        apply.findViewById(R.id.btn_to_invoice).performClick();
        waitForToast("申请成功");
        Intent started = waitForStarted(apply);
        assertEquals(HistoryRecordActivity.class.getName(), started.getComponent().getClassName());

        Activity records = Robolectric.buildActivity(HistoryRecordActivity.class, started).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.history_record);
        // Two records are expected: the one just filed and one the backend already held for this
        // member.
        waitFor(() -> rows(list) == 2);
        // Header rows come before the data, so the first record sits at position
        // getHeaderViewsCount().
        TextView first = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.apply_money);
        assertEquals("928.5 元", first.getText().toString());
    }

    @Test
    public void emptyZeroAndOverLimitAmountsAreRefused() throws Exception {
        loggedIn();
        final Activity apply = Robolectric.buildActivity(InvoiceApplyActivity.class).setup().get();
        waitFor(() -> LIMIT.equals(text(apply, R.id.upper_limit)));
        EditText money = (EditText) apply.findViewById(R.id.edit_money);

        // Empty and "." both count as no amount, "0" fails the greater-than-zero check, and 928.51
        // is 0.01 over the limit. Each toast appears at once, so no wait is needed.
        money.setText("");
        apply.findViewById(R.id.btn_to_invoice).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        money.setText(".");
        apply.findViewById(R.id.btn_to_invoice).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        money.setText("0");
        apply.findViewById(R.id.btn_to_invoice).performClick();
        assertEquals("申请金额必须大于0元", ShadowToast.getTextOfLatestToast());
        money.setText("928.51");
        apply.findViewById(R.id.btn_to_invoice).performClick();
        assertEquals("发票额度不能大于最大发票额度", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsLoadMoreAndOnReturnShowTheFirstPageAgain() throws Exception {
        loggedIn();
        // Ten receipts of 1 to 10 plus the one the member already has make 11, so the first page
        // of ten is full and the second holds one.
        for (int i = 1; i <= 10; i++) {
            assertEquals(0, post("createReceipt", "phone", PHONE, "money", String.valueOf(i), "type", "代驾服务费")
                    .getInt("code"));
        }
        ActivityController<HistoryRecordActivity> controller = Robolectric.buildActivity(HistoryRecordActivity.class)
                .setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.history_record);
        waitFor(() -> rows(list) == 10 && texts(moreFooter(list)).contains("查看更多"));
        moreFooter(list).getChildAt(0).performClick();
        // Advancing 2 s of looper time runs any delayed callbacks the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // 10 + 1 = 11, and the footer no longer offers more.
        waitFor(() -> rows(list) == 11 && !texts(moreFooter(list)).contains("查看更多"));

        controller.pause().stop().restart().resume();
        // A count back at 10 shows the reload started over at the first page.
        waitFor(() -> rows(list) == 10);
    }

    @Test
    public void aRefusedRefreshStillStopsItsIndicator() throws Exception {
        // No stored phone: the backend knows no such member and answers with code 1.
        final ListView list = (ListView) Robolectric.buildActivity(HistoryRecordActivity.class).setup().get()
                .findViewById(R.id.history_record);
        pullToRefresh(list);
        // Right after the pull, the list's first text is the refresh indicator.
        assertTrue(texts(list).get(0).startsWith("正在刷新..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // String.valueOf joins all row texts into one string, so the indicator is found in any
        // row; it must go away even though the reply was a refusal.
        waitFor(() -> !String.valueOf(texts(list)).contains("正在刷新..."));
    }

    /** The list's last row, the footer that holds 查看更多. */
    private static ViewGroup moreFooter(ListView list) {
        // The footer is the wrapped adapter's last position, after the data rows.
        return (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Only data rows are counted: with 10 records, one header and one footer, getCount is 12
        // and this returns 10.
        return adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
