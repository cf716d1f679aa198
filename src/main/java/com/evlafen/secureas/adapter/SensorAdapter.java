/*
 * List adapter that shows each Sensor as a row with its name and a sensor-type label. getView
 * recycles row views through a ViewHolder kept in the view's tag. The type label comes from
 * getSensorNameRes, which maps a one-character sensor id to a string resource. refresh swaps in a
 * new list and redraws.
 */
package com.evlafen.secureas.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlafen.secureas.R;
import com.evlafen.secureas.model.Sensor;

import java.util.List;

public class SensorAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Replaced by refresh; getCount and getView read it directly, so it must not be null.
     */
    private List<Sensor> sensors;

    public SensorAdapter(Context context, List<Sensor> sensors)
    {
        this.inflater = LayoutInflater.from(context);
        this.sensors = sensors;
    }

    public void refresh(List<Sensor> sensors)
    {
        this.sensors = sensors;

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.sensors.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.sensors.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A new row is inflated only when there is no view to recycle, and its TextViews are
        // cached in the tag so later reuse skips findViewById.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = this.inflater.inflate(R.layout.sensor_item_layout, null);
            holder.nameTextView = convertView.findViewById(R.id.sensor_item_name_txt);
            holder.typeTextView = convertView.findViewById(R.id.sensor_item_type_txt);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Sensor sensor = this.sensors.get(position);
        String name = sensor.getName();
        // A recycled row may still show another sensor's name, so a null or empty name sets empty
        // text instead of leaving the old text.
        if (!TextUtils.isEmpty(name))
        {
            holder.nameTextView.setText(name);
        }
        else
        {
            holder.nameTextView.setText("");
        }

        int resId = getSensorNameRes(sensor.getId());
        // 0 marks an unknown id because no string resource has id 0, and the raw id is shown
        // instead; for example, id "E" shows the text E.
        if (resId == 0)
        {
            holder.typeTextView.setText(sensor.getId());
        }
        else
        {
            holder.typeTextView.setText(resId);
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView nameTextView;

        TextView typeTextView;
    }

    /**
     * Maps ids "0" to "9" and "A" to "D" to type names, ignoring case, so "a" gives rfid_keypad
     * just as "A" does. Any other value, null included, gives 0.
     */
    private int getSensorNameRes(String sensorId)
    {
        if ("0".equalsIgnoreCase(sensorId))
        {
            return R.string.remote_control;
        }
        else if ("1".equalsIgnoreCase(sensorId))
        {
            return R.string.door_window_contact;
        }
        else if ("2".equalsIgnoreCase(sensorId))
        {
            return R.string.pir_motion_sensor;
        }
        else if ("3".equalsIgnoreCase(sensorId))
        {
            return R.string.water_leakage_sensor;
        }
        else if ("4".equalsIgnoreCase(sensorId))
        {
            return R.string.glass_breakage_sensor;
        }
        else if ("5".equalsIgnoreCase(sensorId))
        {
            return R.string.sos_panic_button;
        }
        else if ("6".equalsIgnoreCase(sensorId))
        {
            return R.string.shock_sensor;
        }
        else if ("7".equalsIgnoreCase(sensorId))
        {
            return R.string.gas_leakage_sensor;
        }
        else if ("8".equalsIgnoreCase(sensorId))
        {
            return R.string.sas_sensor;
        }
        else if ("9".equalsIgnoreCase(sensorId))
        {
            return R.string.ir_Barrier;
        }
        else if ("A".equalsIgnoreCase(sensorId))
        {
            return R.string.rfid_keypad;
        }
        else if ("B".equalsIgnoreCase(sensorId))
        {
            return R.string.doorbell_button;
        }
        else if ("C".equalsIgnoreCase(sensorId))
        {
            return R.string.co_detector;
        }
        else if ("D".equalsIgnoreCase(sensorId))
        {
            return R.string.temperature_detector;
        }

        return 0;
    }
}
