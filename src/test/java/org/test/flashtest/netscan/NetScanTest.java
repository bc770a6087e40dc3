package org.test.flashtest.netscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.test.flashtest.netscan.fragment.IPListFragment;

import java.net.InetAddress;

import host.HostInfo;

/**
 * The LAN scan over the loopback network: the Wi-Fi address is set to 127.0.0.1, so the /24 that
 * IPListFragment pings is 127.0.0.0-255 on this machine only.
 */
@RunWith(RobolectricTestRunner.class)
public class NetScanTest {

    @Test
    public void swipeScansTheNetworkAndListsThisDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The SSID carries quotes the way Wi-Fi reports it; the screen must show it without them,
        // as home.
        shadowOf(info).setSSID("\"home\"");
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        // This MAC becomes the listed device's address, and its prefix decides the vendor name
        // checked below.
        shadowOf(info).setMacAddress("B8:27:EB:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Capabilities are set on the current active network, so queries about that network report
        // Wi-Fi with internet.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        NetScanActivity screen = Robolectric.buildActivity(NetScanActivity.class).setup().get();
        // Idling lets the fragment transaction attach the fragment before findFragmentById looks
        // it up.
        shadowOf(Looper.getMainLooper()).idle();
        IPListFragment fragment = (IPListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ipscanContainer);
        // onRefresh is the swipe-refresh callback, called directly to start the scan.
        fragment.onRefresh();
        ListView list = screen.findViewById(R.id.ipListview);
        TextView found = screen.findViewById(R.id.foundDeviceCntTv);
        // Pinging a whole /24 can be slow, so the loop allows up to two minutes, idling every 50
        // ms until the count text is set.
        long end = System.currentTimeMillis() + 120000;
        while (found.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("home", ((TextView) screen.findViewById(R.id.mySsidTv)).getText().toString());
        // loopback hosts have no ARP entry, so only this device (MAC from Wi-Fi) stays listed
        assertEquals("1", found.getText().toString());
        // The first row is this device, marked as such, with the vendor name for its MAC prefix.
        HostInfo me = (HostInfo) list.getAdapter().getItem(0);
        assertEquals("127.0.0.1", me.getIpAddress());
        assertTrue(me.isMyDevice());
        assertEquals("Raspberry Pi Foundation", me.getVendor());

        // A tap opens a details dialog whose message includes the IP.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("127.0.0.1"));

        // A long press copies the IP to the clipboard; the listener is called directly with a null
        // view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("127.0.0.1", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
