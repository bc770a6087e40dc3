/*
 * Binds a list of HostInfo to the scan rows: setItems swaps in the caller's list and refreshes,
 * and getView builds each row's three text lines from one host, reusing recycled rows.
 */
package org.test.flashtest.netscan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import host.HostInfo;

import org.dalvero.zipperplus7.R;

/**
 * Rows of the LAN scan: the address (with "my device" or gateway marks), the name, and the MAC
 * with its vendor.
 */
public class IPListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<HostInfo> items = new ArrayList<HostInfo>();

    public IPListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<HostInfo> items) {
        // The caller's list itself is kept; notifyDataSetChanged makes the list view call getCount
        // and getView again.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in full, since all three text views are set below.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.ipscan_iplist_item, parent, false);
        HostInfo h = items.get(position);
        String ip = h.getIpAddress();
        // Both marks can stack, as in "ip (device name) (gateway label)" when this device is also
        // the gateway; an empty name leaves its line blank, and an empty vendor drops the
        // two-space vendor suffix on the MAC line.
        if (h.isMyDevice()) {
            ip += " (" + h.getDeviceName() + ")";
        }
        if (h.isGateway()) {
            ip += " (" + row.getContext().getString(R.string.ipscan_gateway) + ")";
        }
        ((TextView) row.findViewById(R.id.ipTv)).setText(ip);
        ((TextView) row.findViewById(R.id.hostNameTv)).setText(TextUtils.isEmpty(h.getName()) ? "" : h.getName());
        ((TextView) row.findViewById(R.id.macTv)).setText(h.getMacAddress() + (TextUtils.isEmpty(h.getVendor()) ? "" : "  " + h.getVendor()));
        return row;
    }
}
