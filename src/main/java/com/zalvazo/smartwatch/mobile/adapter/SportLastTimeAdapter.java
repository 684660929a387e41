/*
 * Binds a list of SportTimeLineInfo records to rows showing duration, a speed figure with its unit
 * label, step count and calories. Rows are inflated only when no view is given for reuse, and
 * their child views are looked up through ViewHolder.get. A typeface is loaded once from the app's
 * assets in the constructor and applied to the four value fields on each bind.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.data.mode.SportTimeLineInfo;

import java.util.List;

public class SportLastTimeAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference, not copied; must not be null, since the constructor calls toString on it.
     */
    List<SportTimeLineInfo> sportLastTimeLineList;

    private static final String TAG = "SportLastTimeAdapter";

    private Typeface gothamTypeFace;

    public SportLastTimeAdapter(Context ctx, List<SportTimeLineInfo> list) {
        this.context = ctx;
        this.sportLastTimeLineList = list;
        // Loaded once here and shared by every row, rather than once per bind.
        gothamTypeFace = Typeface.createFromAsset(ctx.getAssets(), "font/gotham-book.ttf");
        Log.i(TAG, this.sportLastTimeLineList.toString());
    }

    @Override
    public int getCount() {
        return sportLastTimeLineList.size();
    }

    @Override
    public Object getItem(int position) {
        return sportLastTimeLineList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout's root layout_* attributes are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.sport_last_time_list_item, null);
        }
        TextView sport_time_tv = ViewHolder.get(convertView, R.id.last_time_date_index_tv);

        TextView sport_speed_tv = ViewHolder.get(convertView, R.id.last_time_speed_index_tv);

        TextView sport_step_tv = ViewHolder.get(convertView, R.id.last_time_step_index_tv);

        TextView sport_caloric_tv = ViewHolder.get(convertView, R.id.last_time_caloric_index_tv);

        // Label that receives the unit suffix matching the branch taken below.
        TextView last_time_speed_tv = ViewHolder.get(convertView, R.id.last_time_speed_tv);
        sport_time_tv.setTypeface(gothamTypeFace);
        sport_speed_tv.setTypeface(gothamTypeFace);
        sport_step_tv.setTypeface(gothamTypeFace);
        sport_caloric_tv.setTypeface(gothamTypeFace);

        // 设置时间
        sport_time_tv.setText(sportLastTimeLineList.get(position).getDurationTime());
        // 设置速度
        float velocity = (float) Math.abs(sportLastTimeLineList.get(position).getDistance());
        // The value is made non-negative first. Below 0.001 it is multiplied by 60 and cut to 2
        // decimals, so 0.0005 gives 0.03. Below 1000 it is cut to 2 decimals, so 3.456 gives 3.45.
        // At or above 1000 it is divided by 1000, so 2500 gives 2.5.
        if (velocity < 0.001) {
            last_time_speed_tv.setText(context.getString(R.string.last_time_speed) + "m/m");
            sport_speed_tv.setText(String.valueOf((int) (velocity * 60 * 100) / 100f));
        } else if ( velocity < 1000) {
            last_time_speed_tv.setText(context.getString(R.string.last_time_speed) + "m/s");
            sport_speed_tv.setText(String.valueOf((int) (velocity * 100) / 100f));
        } else if (velocity >= 1000) {
            last_time_speed_tv.setText(context.getString(R.string.last_time_speed) + "km/s");
            // The cast truncates before dividing, so 2500.9 gives 2500 / 1000 = 2.5.
            sport_speed_tv.setText(String.valueOf((int)velocity / 1000f));
        }
        
        // Calories are truncated toward zero, so 12.9 shows as 12.
        sport_caloric_tv.setText(String.valueOf((int) sportLastTimeLineList.get(position)
                .getCaloric()));
        // Steps are shown as returned, with no unit.
        sport_step_tv.setText(String.valueOf(sportLastTimeLineList.get(position).getStep()));
        return convertView;
    }

}
