/*
 * Shows long-term Kp forecast entries in a list, one row per entry with its time tag and Kp value.
 * Rows are inflated from long_forecast_listitem once, and their two text views are cached in a
 * ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 */
package com.lannorix.auroraforecast.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.noaa.NoaaPlanetaryKIndexForecast;

import java.util.List;

public class LongtermForecastAdapter extends ArrayAdapter<NoaaPlanetaryKIndexForecast> {
    public LongtermForecastAdapter(Context context, List<NoaaPlanetaryKIndexForecast> forecasts) {
        // The resource id 0 is never used because getView inflates its own layout.
        super(context, 0, forecasts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoaaPlanetaryKIndexForecast forecast = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.long_forecast_listitem, parent, false);
            viewHolder.tv_time = convertView.findViewById(R.id.tv_time);
            viewHolder.tv_kp = convertView.findViewById(R.id.tv_north_Gw);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always carries the ViewHolder set when it was inflated, so the cast
            // holds while every row comes from this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv_time.setText(forecast.getTimeTag());
        // The Kp label is the view with id tv_north_Gw. String.valueOf makes the number text,
        // because setText with a bare int would be treated as a resource id.
        viewHolder.tv_kp.setText(String.valueOf(forecast.getKp()));

        return convertView;
    }

    private static class ViewHolder {
        TextView tv_time;
        TextView tv_kp;
    }
}
