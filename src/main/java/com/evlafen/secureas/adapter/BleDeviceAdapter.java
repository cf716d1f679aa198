/*
 * Backs a device list with a list the caller passes in. refresh() swaps that list and asks the
 * view to redraw, and getView() fills each row from the device at its position.
 */
package com.evlafen.secureas.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlafen.secureas.R;

import java.util.List;

/**
 * Shows one row per scanned Bluetooth device with its name, or its address when it has none.
 */
public class BleDeviceAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Held by reference and not copied; getCount() and getView() read it directly, so it must not
     * be null.
     */
    private List<BluetoothDevice> devices;

    public BleDeviceAdapter(Context context, List<BluetoothDevice> devices)
    {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public void refresh(List<BluetoothDevice> devices)
    {
        this.devices = devices;

        // Without this call the list view keeps showing the old row count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when a refresh reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.ble_device_item_layout, null);
        }

        BluetoothDevice device = this.devices.get(position);
        // getName() may be null or empty, and TextUtils.isEmpty covers both, so an unnamed device
        // shows its address instead.
        String name = device.getName();
        ((TextView) convertView).setText(TextUtils.isEmpty(name) ? device.getAddress() : name);

        return convertView;
    }
}
