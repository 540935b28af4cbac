/*
 * Tests the push-record content provider at CONTENT_URI_PUSH and the push log screen shown by
 * TourDebugFragment on pager page 3. record() builds a row, and observed() reads the observed
 * column back in _id order as one space-separated string. The provider tests check insert, update,
 * delete, MIME types, errors for an unknown URI and rollback of a failed batch. The screen tests
 * insert rows first, then open the screen and check the list order, the elapsed-minute bar chart,
 * the elapsed line chart and the clear-all button.
 */
package com.lannorix.auroraforecast.push;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.Chart;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.tour.TourDebugFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static com.lannorix.auroraforecast.TestSupport.screen;
import static com.lannorix.auroraforecast.TestSupport.text;
import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static com.lannorix.auroraforecast.db.AF4ContentProvider.CONTENT_URI_PUSH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class PushLogTest {

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.serveSampleData();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * sent_time is derived as recv minus elapsed. For example, record(2000, 60000, "b") stores
     * sent_time -58000. kp is always "3-".
     */
    private static ContentValues record(long recv, long elapsed, String observed) {
        ContentValues values = new ContentValues();
        values.put("kp", "3-");
        values.put("sent_time", recv - elapsed);
        values.put("recv_time", recv);
        values.put("elapsed", elapsed);
        values.put("observed", observed);
        return values;
    }

    /**
     * Rows are joined in _id order with a space after each; trim drops the last space. No rows
     * gives "".
     */
    private String observed(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, "_id")) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndexOrThrow("observed"))).append(' ');
            }
            return sb.toString().trim();
        }
    }

    @Test
    public void providerStoresUpdatesAndDeletesRecords() {
        Uri first = resolver.insert(CONTENT_URI_PUSH, record(1000, 60000, "a"));
        Uri second = resolver.insert(CONTENT_URI_PUSH, record(2000, 60000, "b"));
        // The second insert gets id 2, so ids start at 1 in each test's fresh database. The
        // returned URI is the collection URI plus "/id".
        assertEquals(CONTENT_URI_PUSH + "/2", second.toString());
        assertEquals("b", observed(second));
        // The collection URI reports a dir type, and a single-row URI reports an item type with
        // the same subtype.
        assertEquals("vnd.android.cursor.dir/vnd.tinacinsta.auto_comment", resolver.getType(CONTENT_URI_PUSH));
        assertEquals("vnd.android.cursor.item/vnd.tinacinsta.auto_comment", resolver.getType(second));

        ContentValues change = new ContentValues();
        change.put("observed", "c");
        // An update or delete through an item URI touches exactly that one row.
        assertEquals(1, resolver.update(second, change, null, null));
        assertEquals("a c", observed(CONTENT_URI_PUSH));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals("c", observed(CONTENT_URI_PUSH));
    }

    @Test
    public void providerRefusesAnUnknownUri() {
        // For an unknown path, insert fails with SQLException while delete fails with
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.lannorix.auroraforecast.provider/other");
        assertThrows(SQLException.class, () -> resolver.insert(unknown, record(1000, 60000, "a")));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void applyBatchIsOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>(Arrays.asList(
                ContentProviderOperation.newInsert(CONTENT_URI_PUSH).withValues(record(1000, 1, "a")).build(),
                ContentProviderOperation.newInsert(CONTENT_URI_PUSH).withValues(record(2000, 1, "b")).build()));
        assertEquals(2, resolver.applyBatch(CONTENT_URI_PUSH.getAuthority(), batch).length);
        assertEquals("a b", observed(CONTENT_URI_PUSH));

        // The second operation lacks kp and makes the batch throw. "a b" is still all that is
        // stored, so the row "c" from the first operation was rolled back with it.
        ContentValues incomplete = record(3000, 1, "d");
        incomplete.remove("kp");
        batch.set(0, ContentProviderOperation.newInsert(CONTENT_URI_PUSH).withValues(record(3000, 1, "c")).build());
        batch.set(1, ContentProviderOperation.newInsert(CONTENT_URI_PUSH).withValues(incomplete).build());
        assertThrows(SQLException.class, () -> resolver.applyBatch(CONTENT_URI_PUSH.getAuthority(), batch));
        assertEquals("a b", observed(CONTENT_URI_PUSH));
    }

    /**
     * setCurrentItem(3, false) jumps to page 3 without animation. The fragment is created later,
     * so the code waits until screen() finds it.
     */
    private View pushLog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        waitUntil(() -> screen(activity, TourDebugFragment.class) != null);
        return screen(activity, TourDebugFragment.class).getView();
    }

    /**
     * Reads the y value of entry i in the chart's first data set.
     */
    private static float y(View chart, int i) {
        return ((Chart<?>) chart).getData().getDataSetByIndex(0).getEntryForIndex(i).getY();
    }

    @Test
    public void pushLogListsNewestFirstAndChartsElapsedMinutes() {
        // The three records are 2 minutes (120000 ms), 25 minutes and 5.5 minutes (330000 ms)
        // long, received one minute apart.
        long recv = 1700000000000L;
        resolver.insert(CONTENT_URI_PUSH, record(recv, 120000, "first"));
        resolver.insert(CONTENT_URI_PUSH, record(recv + 60000, 25 * 60000, "second"));
        resolver.insert(CONTENT_URI_PUSH, record(recv + 120000, 330000, "third"));
        View log = pushLog();

        ListView list = log.findViewById(R.id.debug_listview_pushitem);
        assertEquals(3, list.getAdapter().getCount());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Position 0 holds the last insert, so the list runs newest first. tvBody reads "RECV time
        // / elapsed ms", and tvPriority reads sent time, kp and observed on separate lines.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("RECV " + format.format(new Date(recv + 120000)) + " / 330000", text(newest, R.id.tvBody));
        assertEquals("SENT " + format.format(new Date(recv + 120000 - 330000)) + "\n3-\nthird",
                text(newest, R.id.tvPriority));
        assertEquals("RECV " + format.format(new Date(recv)) + " / 120000",
                text(list.getAdapter().getView(2, null, list), R.id.tvBody));

        View bars = log.findViewById(R.id.barchart);
        StringBuilder buckets = new StringBuilder();
        // The test expects 21 one-minute buckets. 120000 ms lands in bucket 2 and 330000 ms in
        // bucket 5 (5.5 rounds down). The 25-minute record lands in bucket 20, the last one.
        for (int i = 0; i < 21; i++) {
            buckets.append((int) y(bars, i));
        }
        assertEquals("001001000000000000001", buckets.toString());

        View line = log.findViewById(R.id.linechart);
        // The line chart holds raw elapsed milliseconds, and the three records sit at indices 117
        // to 119 in insert order.
        assertEquals(120000f, y(line, 117), 0);
        assertEquals(25 * 60000f, y(line, 118), 0);
        assertEquals(330000f, y(line, 119), 0);
    }

    @Test
    public void aPushReceivedBeforeItWasSentCountsInTheFirstMinute() {
        // Here elapsed is -120000, so sent_time is later than recv_time. The bar chart still
        // counts this record in bucket 0.
        resolver.insert(CONTENT_URI_PUSH, record(1000, -120000, "skewed"));
        View log = pushLog();
        assertEquals(1, y(log.findViewById(R.id.barchart), 0), 0);
    }

    @Test
    public void clearAllDeletesTheRecords() {
        resolver.insert(CONTENT_URI_PUSH, record(1000, 60000, "a"));
        resolver.insert(CONTENT_URI_PUSH, record(2000, 60000, "b"));
        View log = pushLog();
        ListView list = log.findViewById(R.id.debug_listview_pushitem);
        assertEquals(2, list.getAdapter().getCount());
        // The click empties the provider and the list's adapter count drops to 0 at once.
        log.findViewById(R.id.btn_clear_all).performClick();
        assertEquals("", observed(CONTENT_URI_PUSH));
        assertEquals(0, list.getAdapter().getCount());
    }
}
