/*
 * List adapter that shows each User as one text row holding the user's name. Rows are recycled
 * through a ViewHolder kept in the view's tag, and refresh swaps in a new list and redraws.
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
import com.evlafen.secureas.model.User;

import java.util.List;

public class UserAdapter extends BaseAdapter
{
    /**
     * Kept to load the fallback string shown for users without a name.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Replaced by refresh; getCount and getView read it directly, so it must not be null.
     */
    private List<User> users;

    public UserAdapter(Context context, List<User> users)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.users = users;
    }

    public void refresh(List<User> users)
    {
        this.users = users;

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.users.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.users.get(position);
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

        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = this.inflater.inflate(R.layout.user_item_layout, null);
            holder.nameTextView = convertView.findViewById(R.id.user_item_txt);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = this.users.get(position);
        String name = user.getName();
        // A null or empty name shows the no_sim_card string, which also stops a recycled row from
        // keeping a previous user's name.
        if (TextUtils.isEmpty(name))
        {
            holder.nameTextView.setText(this.context.getResources().getString(R.string.no_sim_card));
        }
        else
        {
            holder.nameTextView.setText(name);
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView nameTextView;
    }
}
