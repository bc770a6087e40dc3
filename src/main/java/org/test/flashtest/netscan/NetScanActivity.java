/*
 * Shows the LAN scan screen: on first creation it adds the list fragment to its container, the
 * fragment can hand itself over through setIpListFragment, and showScanResult turns one host into
 * a message dialog.
 */
package org.test.flashtest.netscan;

import android.os.Bundle;

import app.ui.dialog.DialogHelper;
import host.HostInfo;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.netscan.fragment.IPListFragment;

/**
 * The LAN scan screen: hosts IPListFragment, which scans the Wi-Fi network on a swipe down; a
 * tapped device's details are shown in a dialog.
 */
public class NetScanActivity extends MyAppCompatActivity {
    private IPListFragment ipListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipscan_main);
        // Only on a fresh start: after recreation the fragment manager restores the fragment it
        // already holds, so adding another here would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ipscanContainer, new IPListFragment()).commit();
        }
    }

    public void setIpListFragment(IPListFragment fragment) {
        ipListFragment = fragment;
    }

    public void showScanResult(HostInfo host) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.ipscan_ip)).append(": ").append(host.getIpAddress()).append('\n');
        sb.append(getString(R.string.ipscan_mac)).append(": ").append(host.getMacAddress()).append('\n');
        // Vendor and name lines are added only when they have text, so a bare host shows just its
        // IP and MAC lines.
        if (host.getVendor().length() > 0) {
            sb.append(getString(R.string.ipscan_vendor)).append(": ").append(host.getVendor()).append('\n');
        }
        if (host.getName() != null && host.getName().length() > 0) {
            sb.append(getString(R.string.ipscan_name)).append(": ").append(host.getName()).append('\n');
        }
        // trim drops the final newline; this device is titled with its device name, any other host
        // with its IP address.
        DialogHelper.showMessage(this, host.isMyDevice() ? host.getDeviceName() : host.getIpAddress(), sb.toString().trim());
    }
}
