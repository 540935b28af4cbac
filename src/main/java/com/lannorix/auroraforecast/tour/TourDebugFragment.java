/*
 * Shows a debug screen for stored push records. It queries the push content provider newest first,
 * then one pass over the cursor builds a per-minute histogram of elapsed times for a bar chart and
 * a series of the latest elapsed values for a line chart. The same cursor then feeds a list whose
 * rows are colored by elapsed time. A button deletes every row and gives the list a fresh cursor,
 * while both charts keep the data from when the view was built.
 */
package com.lannorix.auroraforecast.tour;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lannorix.auroraforecast.AF4BaseFragment;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.db.AF4ContentProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TourDebugFragment extends AF4BaseFragment {
    public TourDebugFragment() {
        // Required empty public constructor
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_tour, container, false);

        final ContentResolver contentResolver = getContext().getContentResolver();

        // "_id DESC" puts the newest row first, so idx 0 in the loop below is the newest record.
        final Cursor cursor = contentResolver.query(AF4ContentProvider.CONTENT_URI_PUSH, null, null, null, "_id DESC");

        // Unfilled slots stay 0; with 30 rows, slots 0 to 89 remain 0 and 90 to 119 hold values,
        // with the newest in slot 119.
        long[] times = new long[120];

        // Holds 21 buckets, minutes 0 through 20, and bucket 20 also collects every longer gap.
        int[] values = new int[20+1];
        Arrays.fill(values, 0);
        int idx = 0;
        while(cursor.moveToNext()) {
            // count elapsed minutes (capped at 20) and keep the latest 120 values, oldest first
            long elapsed = cursor.getLong(cursor.getColumnIndex("elapsed"));
            // Integer division floors, e.g. 125000 ms gives minute 2. A negative elapsed (clock
            // skew) counts as minute 0.
            int elapsedInMinutes = (int) Math.max(0, elapsed / 60000);
            // For example, 1,500,000 ms gives minute 25, which is clamped into bucket 20.
            if (elapsedInMinutes > 20) elapsedInMinutes = 20;
            values[elapsedInMinutes]++;
            if (idx < times.length) {
                // idx 0 lands in slot 119, idx 1 in slot 118, and so on. Rows past the first 120
                // still count in the histogram but are left out of the line chart.
                times[times.length - 1 - idx] = elapsed;
            }
            idx++;
        }



        final ListView debugLv = root.findViewById(R.id.debug_listview_pushitem);
        // The loop has moved the cursor past its last row; CursorAdapter positions the cursor
        // itself for each row, so no reset is needed.
        final PushDebugCursorAdapter pushAdapter = new PushDebugCursorAdapter(getContext(), cursor);
        debugLv.setAdapter(pushAdapter);
        final Button clearBtn = root.findViewById(R.id.btn_clear_all);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null selection deletes every row; the charts are not rebuilt, so they still
                // show the old counts.
                contentResolver.delete(AF4ContentProvider.CONTENT_URI_PUSH, null, null);
                // Hands the list a fresh cursor, so the deleted rows disappear from it.
                pushAdapter.changeCursor(contentResolver.query(AF4ContentProvider.CONTENT_URI_PUSH, null, null, null, "_id DESC"));
            }
        });
        final BarChart chart = root.findViewById(R.id.barchart);
        initChartView(chart, values);


        final LineChart lineChart = root.findViewById(R.id.linechart);
        initLineChartView(lineChart, times);

        return root;
    }

    @Override
    public void onLocationServiceAvailable(Location location) {

    }
    /**
     * Plots one point per slot, with x the slot index 0 to 119 and y the elapsed milliseconds
     * converted to float. Zero-filled leading slots appear as points on the baseline.
     */
    private void initLineChartView(LineChart chart, long[] data) {
        ArrayList<Entry> yVals = new ArrayList<>();
        for (int i = 0; i< data.length; i++) {
            yVals.add(new Entry(i, data[i]));

        }

        LineDataSet set1 = new LineDataSet(yVals, "The year 2017");
        set1.setColor(getContext().getColor(R.color.chart_bar));
        set1.setCircleRadius(1.5f);
        set1.setCircleColor(Color.WHITE);
        set1.setCircleHoleColor(Color.WHITE);


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        LineData lineData = new LineData(dataSets);
        lineData.setValueTextSize(10f);
        lineData.setDrawValues(false);
        chart.setData(lineData);
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);

        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisRight().setDrawGridLines(false);
        // Both axes start at 0, so the zero-filled slots sit on the bottom edge.
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisRight().setAxisMinimum(0);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisLeft().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getXAxis().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getLegend().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

    }

    /**
     * Plots one bar per minute bucket, with x the minute 0 to 20 and y the number of records in
     * that bucket.
     */
    private void initChartView(BarChart chart, int[] data) {
        ArrayList<BarEntry> yVals = new ArrayList<>();
        for (int i = 0; i< data.length; i++) {
            yVals.add(new BarEntry(i, data[i]));
        }

        BarDataSet set1 = new BarDataSet(yVals, "The year 2017");
        set1.setColor(getContext().getColor(R.color.chart_bar));

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData barData = new BarData(dataSets);
        barData.setValueTextSize(10f);
        // The width is in x-axis units, so 0.9 leaves a 0.1 gap between neighboring bars.
        barData.setBarWidth(0.9f);
        barData.setDrawValues(false);
        chart.setData(barData);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);

        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisRight().setAxisMinimum(0);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisLeft().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getXAxis().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getLegend().setTextColor(getContext().getColor(R.color.chart_bar));
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
    }

    /**
     * Inner, non-static class, so its getContext calls resolve to the enclosing fragment.
     */
    public class PushDebugCursorAdapter extends CursorAdapter {

        /**
         * Formats in the device's default locale and time zone.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The adapter takes in a cursor and a context
        public PushDebugCursorAdapter(Context context, Cursor cursor) {
            // Flags 0 register no content observer, so the list changes only when a new cursor is
            // supplied through changeCursor.
            super(context, cursor, 0);
        }

        // Create a new view which is empty
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.debug_pushitem, parent, false);
        }

        // When you want to inflate the data you want in each list item, bind the view
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // set the text filed
            TextView title = view.findViewById(R.id.tvBody);
            TextView prio = view.findViewById(R.id.tvPriority);

            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
            // whereas getColumnIndex in the summary loop returns -1.
            long recv_time = cursor.getLong(cursor.getColumnIndexOrThrow("recv_time"));
            long sent_time = cursor.getLong(cursor.getColumnIndexOrThrow("sent_time"));
            long elapsed = cursor.getLong(cursor.getColumnIndexOrThrow("elapsed"));
            String content_kp = cursor.getString(cursor.getColumnIndexOrThrow("kp"));
            String content_observed = cursor.getString(cursor.getColumnIndexOrThrow("observed"));

            // show receive time and elapsed, colored by how far elapsed is from the expected interval
            title.setText("RECV " + dateFormat.format(new Date(recv_time)) + " / " + elapsed);
            // Above 660,000 ms (11 minutes) the title uses kp_level_d. From 1 to 539,999 ms it
            // uses kp_level_c. Zero, negatives and 540,000 to 660,000 ms use colorPrimaryDark, so
            // 600,000 ms (10 minutes) is shown in colorPrimaryDark.
            if (elapsed > 11 * 60 * 1000) {
                title.setTextColor(getContext().getColor(R.color.kp_level_d));
            } else if (elapsed > 0 && elapsed < 1000 * 60 * 9){
                title.setTextColor(getContext().getColor(R.color.kp_level_c));
            } else {
                title.setTextColor(getContext().getColor(R.color.colorPrimaryDark));
            }
            // kp and observed are read as strings; a null value is printed by String.format as
            // "null".
            prio.setText(String.format("SENT %s\n%s\n%s", dateFormat.format(new Date(sent_time)), content_kp,content_observed));

        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            // Forces the list to redraw after the base class handles the content change.
            notifyDataSetChanged();
        }
    }
}
