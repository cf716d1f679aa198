/*
 * List adapter that shows each string of the list given at construction as one text row, recycling
 * row views through a ViewHolder stored in the view's tag. It has no refresh method, so it always
 * shows the list object it was built with.
 */
package com.evlafen.secureas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlafen.secureas.R;

import java.util.List;

public class TimeAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Kept by reference, so changes the caller makes to this list appear once the adapter is told
     * the data changed.
     */
    private List<String> strings;

    public TimeAdapter(Context context, List<String> strings)
    {
        this.inflater = LayoutInflater.from(context);
        this.strings = strings;
    }

    @Override
    public int getCount()
    {
        return this.strings.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.strings.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // The TextView is looked up only for a new row; recycled rows take the holder back from
        // the tag.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = this.inflater.inflate(R.layout.time_item_layout, null);
            holder.timeTextView = convertView.findViewById(R.id.time_item_txt);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String time = this.strings.get(position);
        holder.timeTextView.setText(time);

        return convertView;
    }

    class ViewHolder
    {
        TextView timeTextView;
    }
}
