/*
 * Scans the local Wi-Fi subnet for live hosts and lists them with MAC address and vendor. A swipe
 * refresh or startScan launches a ScanTask. Its pre-execute stage reads the connection and DHCP
 * details into the fragment's fields. Its background stage pings all 256 addresses of the /24
 * subnet. It then fills in MAC addresses from the kernel ARP table, drops hosts without one, and
 * looks up vendors from a raw resource file. UIHandler receives numbered messages from the task
 * and the ping workers and drives a progress dialog. The final list goes to IPListAdapter.
 */
package org.test.flashtest.netscan.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.ui.dialog.DialogHelper;

import clipboard.ClipboardUtil;

import net.veltavo.PingScanner;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.netscan.adapter.IPListAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;

import host.HostInfo;
import host.HostInfo2;

public class IPListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = "IPListFragment";

	private ListView ipListView;
	private IPListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private ViewGroup explainLayout;


	private ProgressBar loadingBar;
	private TextView ssidView;
	private TextView bssidView;
	private TextView foundCountView;

	private String localIp = "";

	private String ssid = "";
	private String interfaceName = "";
	private String macAddress = "";
	
	/**
	 * Raw list of HostInfo built by the last scan that completed. It lives on the fragment, not
	 * the task, so a run that skips scanning leaves the previous list here for onPostExecute to
	 * show.
	 */
	private ArrayList scanResults;

	/**
	 *  Local Gateway Info
	 */
	private String subnet="";
	private String dns1 = "";
	private String dns2 = "";
	private String gateway = "";
	private String netmask = "";
	private String serverAddress = "";

	/**
	 * Maps IP string to MAC string and is never cleared. Entries from earlier scans stay, and a
	 * newer ARP line for the same IP overwrites the older one.
	 */
	private HashMap arpTable = new HashMap();

	private HashMap vendorCache = new HashMap();

	private UIHandler uiHandler;

	/**
	 * Static handler that reaches the fragment only through a weak reference, so queued messages
	 * do not keep a destroyed fragment alive. what 0 opens the progress dialog with max arg1, 1
	 * advances it by one, 2 closes it, and 3 replaces its text with a String in obj.
	 */
	public static class UIHandler extends Handler {
		private WeakReference fragmentRef;
		private ProgressDialog progressDialog;
		private int progressCount = 0;

		public UIHandler(IPListFragment fragment) {
			fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is collected or detached are dropped,
			// because every case needs its activity or resources.
			if (fragmentRef == null || fragmentRef.get() == null)
				return;

			if (((IPListFragment)fragmentRef.get()).isGone())
				return;
			try {
			switch (msg.what) {
				// A new scan resets the counter and replaces any dialog still open, so two dialogs
				// never stack.
				case 0: {
					/* Show progress dialog for network scanning method */
					progressCount = 0;
					((IPListFragment)fragmentRef.get()).getScanActivity().setSupportProgressBarIndeterminateVisibility(true);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					String csi = ((IPListFragment)fragmentRef.get()).getString(R.string.msg_wait_a_moment) + "\n\n" + ((IPListFragment)fragmentRef.get()).getString(R.string.ipscan_take_ten_seconds_complete_ipscan);
			      	// The text is "wait" + two newlines + hint, so the last newline sits just
			      	// before the hint. The 14sp span below then shrinks only the hint line, unless
			      	// the hint itself contains a newline.
			      	int	pos = csi.lastIndexOf("\n");
					final float sp = 14;
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ((IPListFragment)fragmentRef.get()).getResources().getDisplayMetrics());
			      	Spannable ssi = new SpannableStringBuilder(csi);
			      	ssi.setSpan(new AbsoluteSizeSpan(px), pos, csi.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					progressDialog = ProgressDialogX.createProgressDialog(((IPListFragment)fragmentRef.get()).getScanActivity());
			        progressDialog.setMessage(ssi);
			        progressDialog.setIndeterminate(false);
			        progressDialog.setMax(msg.arg1);
			        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        progressDialog.setCancelable(false);
			        progressDialog.setCanceledOnTouchOutside(false);
			        progressDialog.show();
				}
				break;
				case 1:
					/* Kick the ProgressDialog */
					if (progressDialog == null || !progressDialog.isShowing())
						break;
					// Progress counts messages rather than reading a value from them. With max 256
					// and one message per address, a full scan reaches exactly 256.
					progressCount++;
					progressDialog.setProgress(progressCount);
					break;
				case 2:
					/* Scan has completed.  Remove the progress dialog */
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					((IPListFragment)fragmentRef.get()).getScanActivity().setSupportProgressBarIndeterminateVisibility(false);
					break;
				case 3:
					/* Set the message of the progress dialog */
					if (progressDialog == null)
						break;
					// Only a non-empty String replaces the message. Other payloads are ignored and
					// the styled text stays.
					if (msg.obj == null || !(msg.obj instanceof String))
						break;
					String ip = (String) msg.obj;
					if (!StringUtils.isNotNull(ip))
						break;
					progressDialog.setMessage(ip);
					break;
			}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * A scan runs once per instance. stopRequested is also set after a normal finish, so a later
	 * stopTask on a finished task does nothing.
	 */
	class ScanTask extends CommonTask<Void, Void, Void> {
		boolean stopRequested = false;
		boolean scanReady = false;
		boolean running = false;

		private boolean isStopRequested() {
	        return stopRequested || isCancelled();
	    }

		public boolean isRunning() {
			return running;
		}

		/**
		 * Marks the task running right after starting it. startScan checks this flag to refuse a
		 * second concurrent scan.
		 */
		public void launch(Void... params) {
			super.startTask(params);
			running = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isStopRequested() || isGone())
				return;

			// Opens the dialog with max 256, one step for each host address 0..255 that scanHosts
			// probes.
			uiHandler.sendMessage(uiHandler.obtainMessage(0, 256, 0));

			WifiManager wimanager = null;
			WifiInfo wifiInfo = null;
			wimanager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wifiInfo = wimanager.getConnectionInfo();
			DhcpInfo dhcp = wimanager.getDhcpInfo();

			if (dhcp != null) {
				// DhcpInfo stores each address as an int with the first octet in the lowest byte,
				// so formatIp is used to turn it into dotted form.
				dns1 = formatIp(dhcp.dns1);
				dns2 = formatIp(dhcp.dns2);
				gateway = formatIp(dhcp.gateway);
				netmask = formatIp(dhcp.netmask);
				serverAddress = formatIp(dhcp.serverAddress);
			}

			if (wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();

				localIp = String.format("%d.%d.%d.%d", (wifiInfo.getIpAddress() & 0xff), (wifiInfo.getIpAddress() >> 8 & 0xff), (wifiInfo.getIpAddress() >> 16 & 0xff), (wifiInfo.getIpAddress() >> 24 & 0xff));
				int i = localIp.lastIndexOf(".");
				subnet = localIp.substring(0, i).trim();

				String bssid = "";
				// scanReady is only set in the else branch. With an uninitialized supplicant,
				// doInBackground does not scan.
				if (wifiInfo.getSupplicantState().equals(SupplicantState.UNINITIALIZED))
					ssid = "No Wifi Connection";
				else {
					ssid = wifiInfo.getSSID();
					if (StringUtils.isNotNull(ssid)) {
						ssid = ssid.trim();
						// getSSID may return the name wrapped in double quotes, so every quote
						// character is removed.
						ssid = StringUtils.replaceAll(ssid, "\"", "");
					}

					if (!TextUtils.isEmpty(wifiInfo.getBSSID())) {
						bssid = wifiInfo.getBSSID();
					}

					scanReady = true;

					try {
						//
						// use wlan or eth interface rather than loopback interface
						//
						String[] names = new String[] { "wlan0", "wlan1", "eth0", "eth1", "tiwlan0" };
						NetworkInterface netInterface = null;
						for (int ii = 0; ii < names.length; ii++) {
							try {
								netInterface = NetworkInterface.getByName(names[ii]);
								if (netInterface != null) {
									interfaceName = names[ii];
									break;
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
						//
						// if the upper failed, try another method
						//
						if (netInterface == null) {
							Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
							if (ifaces != null) {
								while (ifaces.hasMoreElements()) {
									NetworkInterface anInterface = (NetworkInterface) ifaces.nextElement();
									if (anInterface != null) {
										if (!anInterface.getName().trim().equals("lo")) {
											interfaceName = anInterface.getName();
											break;
										}
									}
								}
							}
						}
					} catch (SocketException ex) {
						LogUtil.e(ex);
					}
				}

				ssidView.setText(ssid);
				bssidView.setText(bssid);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopRequested() || isGone())
				return null;

			// scanReady is set by onPreExecute, so the pre-execute stage must run before this one.
			if (scanReady)
				scanResults = scanHosts(subnet);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			running = false;

			// The dialog is closed on every finish, including a stopped one, so it never stays on
			// screen.
			if (!isGone())
				uiHandler.sendEmptyMessage(2);

			if (isStopRequested())
				return;

			if (scanResults != null) {
				foundCountView.setText(String.valueOf((scanResults.size())));
				for (HostInfo hi : (ArrayList<HostInfo>) scanResults) {
					LogUtil.d(TAG, hi.toString());
				}
				adapter.setItems(scanResults);
			}
			// Marks the task as finished so a later stopTask does not resend message 2 or cancel
			// it.
			stopRequested = true;
		}

		@Override
		public void startTask(Void... params) {
			launch(params);
		}

		// Stop the current running task
	    public void stopTask() {
	    	running = false;
	        // Sends the close message and cancels only once. cancel(false) lets a running
	        // background stage finish, and scanHosts notices the stop at its next isStopRequested
	        // check.
	        if (!stopRequested) {
	        	uiHandler.sendEmptyMessage(2);
	        	stopRequested = true;
	            cancel(false);
	        }
	    }

		/**
		 * Primary scan method.
		 *
		 */
		private ArrayList scanHosts(String subnet) {
			LinkedList listInetAddresses = new LinkedList();
			ArrayList listPingScanners = new ArrayList();
			int poolSize = 100;

			// 256 probes share 100 threads. shutdown plus an unbounded awaitTermination blocks
			// this background thread until every probe ends, so a stop request takes effect only
			// after the whole sweep.
			ExecutorService pool = Executors.newFixedThreadPool(poolSize);

			for (int i = 0; i < 256; i++) {
				// Each scanner gets the handler, presumably to post progress messages 1 and 3 back
				// to the dialog. The last argument is passed as it stands.
				PingScanner pingScanner = new PingScanner(uiHandler, subnet, i, 1);
				listPingScanners.add(pingScanner);
				pool.execute(pingScanner);
			}

			pool.shutdown();
			try {
				pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException ie) {
				LogUtil.e(ie);
			}

			if (isStopRequested())
				return null;

			// Add everything together
			Iterator it = listPingScanners.iterator();
			PingScanner ps;

			while (it.hasNext()) {
				ps = (PingScanner) it.next();
				List h = ps.getHosts();
				for (Iterator j = h.iterator(); j.hasNext();) {
					HostInfo2 hostInfo = (HostInfo2) j.next();
					try {
						// Rebuilds each address from its own dotted string before the host is
						// copied into a HostInfo.
						hostInfo.setAddress(InetAddress.getByName(hostInfo.getAddress().getHostAddress()));
					} catch (UnknownHostException e) {
						LogUtil.e(e);
					}
					listInetAddresses.add(hostInfo);
				}
			}

			ArrayList listHostInfo = new ArrayList(listInetAddresses.size());
			for (Iterator i = listInetAddresses.iterator(); i.hasNext();) {
				HostInfo2 hostInfo = (HostInfo2) i.next();
				InetAddress inetAddress = hostInfo.getAddress();
				HostInfo ret = new HostInfo(inetAddress.getHostAddress(), "", hostInfo.getHostName());
				// The device's own address gets the Wi-Fi MAC from onPreExecute, so
				// removeUnnamedHosts keeps it. If that MAC is empty, this host is treated like any
				// other.
				if (localIp.equals(ret.getIpAddress())) {
					// my own localhost
					if (!TextUtils.isEmpty(macAddress)) {
						ret.setMacAddress(macAddress);
						ret.setDeviceName(getString(R.string.ipscan_my_device));
						ret.setMyDevice(true);
					}
				}
				if (ret.getIpAddress().equals(gateway))
					ret.setGateway(true);
				listHostInfo.add(ret);
			}

			if (isStopRequested()) {
				return null;
			}

			/* Get the MAC addresses out of the ARP table */
			loadArpTable(listHostInfo);
			if (isStopRequested()) {
				return null;
			}

			/* Remove all hosts from our list that were not in the ARP table */
			removeUnnamedHosts(listHostInfo);
			if (isStopRequested()) {
				return null;
			}

			/* Rip through our mac vendor file looking for all of the vendors that match our MAC address prefixes */
			loadMacVendors(listHostInfo);
			if (isStopRequested()) {
				return null;
			}

			/* Clear out all the junk */
			listPingScanners.clear();
			listInetAddresses.clear();
			return listHostInfo;
		}

		/**
		 * Load the ARP table and use it to update the HostInfo array
		 *
		 * @param listHostInfo
		 *
		 * @return Nothing is returned.
		 */
		private void loadArpTable(ArrayList listHostInfo) {
			BufferedReader res = null;

			/* Get the MAC addresses from the arp table */
			try {
				res = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = res.readLine()) != null) {
					String[] split = line.split(" +");

					if (split == null || split.length < 4)
						continue;

					String mac = split[3];

					// "." matches any character, so only the shape of six two-character groups is
					// checked. Lines whose fourth field doesn't fit, such as the column header,
					// are skipped.
					if (mac.matches("..:..:..:..:..:..")) {
						arpTable.put(split[0], mac);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (res != null) {
					try {
						res.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
			}

			// Hosts with no ARP entry keep their MAC unchanged here and are filtered later by
			// removeUnnamedHosts.
			for (int i = 0; i < listHostInfo.size(); i++) {
				HostInfo hostInfo = (HostInfo) listHostInfo.get(i);
				String macAddress = (String) arpTable.get(hostInfo.getIpAddress());
				if (macAddress != null) {
					hostInfo.setMacAddress(macAddress);

					if (TextUtils.isEmpty(hostInfo.getMacAddress())) {
						// Stepping i back after remove keeps the element that shifted into slot i
						// from being skipped.
						listHostInfo.remove(i);
						i--;
					}
				}
			}
		}

		/**
		 * Load the MAC vendors from the raw mac vendor resource and use it to update the HostInfo array
		 *
		 * @param hi
		 *
		 * @return Nothing is returned.
		 */
		private void loadMacVendors(ArrayList hi) {
			BufferedReader res = null;

			// Works on a copy so matched hosts can leave the search list while the caller's list
			// keeps them all.
			ArrayList hj = new ArrayList(hi);

			try {
				res = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.ipscan_mac_vendor)));

				String line;

				while ((line = res.readLine()) != null) {
					//Get the delimiter - in this case "=" and find it in the string
					int delimiterIndex = line.indexOf("=");
					// Skips lines with no "=" or with "=" first, since they have no prefix to
					// compare.
					if (delimiterIndex <= 0)
						continue;

					//Get the MAC address before the "=" character
					String macExcerpt = line.substring(0, delimiterIndex).toUpperCase();

					//Traverse through the list of HostInfo's and if the MAC address matches, then update the HostInfo with the vendor information
					for (int i = 0; i < hj.size(); i++) {
						HostInfo hostInfo = (HostInfo) hj.get(i);
						// The file prefix is upper-cased before an exact match against
						// getMacPrefix, and the vendor is the trimmed text after "=". A matched
						// host leaves the search list, so the first matching line in the file
						// wins.
						if (hostInfo.getMacPrefix().equals(macExcerpt)) {
							String vendor = line.substring(delimiterIndex + 1).trim();
							hostInfo.setVendor(vendor);

							//Remove the matched host from the search list
							hj.remove(i);
							i--;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (res != null) {
					try {
						res.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
			}
			hj.clear();
		}

		// Converts an int address with its lowest byte first into dotted form
		private String formatIp(int ip) {
			return new StringBuilder().append((ip & 0xff)).append(".").append((ip >>> 8 & 0xff)).append(".").append((ip >>> 16 & 0xff)).append(".").append((ip >>> 24 & 0xff)).toString();
		}

		/**
		 * Removes all hosts that have no MAC address
		 *
		 * @param hi
		 *
		 * @return Nothing is returned.
		 */
		private void removeUnnamedHosts(ArrayList hi) {
			// Decrementing i after each removal lets two empty-MAC hosts in a row both be removed.
			for (int i = 0; i < hi.size(); i++) {
				if (TextUtils.isEmpty(((HostInfo) hi.get(i)).getMacAddress())) {
					hi.remove(i);
					i--;
				}
			}
		}
	}

	private void clearLabels() {
		ssidView.setText("");
		bssidView.setText("");
		foundCountView.setText("");
	}

	public NetScanActivity getScanActivity() {
		return (NetScanActivity) getActivity();
	}

	public boolean isGone() {
		// Checked before UI work in the handler and the task, because both can run after the
		// fragment has left its activity.
		return (getActivity() == null || isDetached());
	}

	private ScanTask scanTask;

	@Override
	public void onRefresh() {
		startScan();
		// Clears the swipe spinner after one second, whether or not the scan is done. The progress
		// dialog shows the real progress.
		refreshLayout.postDelayed(new Runnable() {
			public void run() {
				try {
					if (refreshLayout.isRefreshing())
						refreshLayout.setRefreshing(false);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}, 1000);
	}

	public void startScan() {
		// With no Wi-Fi, an alert is shown and nothing is scanned. A refresh while a scan is
		// running is ignored, so only one ScanTask runs at a time.
		explainLayout.setVisibility(View.GONE);
		if (!NetworkChecker.getInstance().isWifiConnected(getActivity())) {
			DialogHelper.showMessage(getActivity(), getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
			return;
		}
		if (scanTask != null && scanTask.isRunning())
			return;
		scanTask = new ScanTask();
		// Each scan needs a fresh ScanTask because a task's stop flag is never reset.
		scanTask.launch((Void)null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new IPListAdapter(getActivity());
		ipListView.setAdapter(adapter);
		ipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HostInfo item = (HostInfo) adapter.getItem(position);
				if (item != null) {
					getScanActivity().showScanResult(item);
				}
			}
		});

		ipListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				HostInfo item = (HostInfo) adapter.getItem(i);
				if (item != null) {
					ClipboardUtil.copyText(item.getIpAddress(), getContext());
					return true;
				}
				return false;
			}
		});
		// Registers with the activity so it can reach this fragment, for example to call
		// startScan.
		getScanActivity().setIpListFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ipscan_iplist_fragment, container, false);
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshView);
		refreshLayout.setOnRefreshListener(this);
		loadingBar = (ProgressBar) v.findViewById(R.id.loadingPb);
		ipListView = (ListView) v.findViewById(R.id.ipListview);
		ssidView = (TextView) v.findViewById(R.id.mySsidTv);
		bssidView = (TextView) v.findViewById(R.id.bssidTv);
		foundCountView = (TextView) v.findViewById(R.id.foundDeviceCntTv);
		explainLayout = (ViewGroup) v.findViewById(R.id.clickExplainLayout);
		loadingBar.setVisibility(View.GONE);
		clearLabels();
		// The handler is created with the view. Scans must therefore start only after
		// onCreateView, since the task and the ping workers post to it.
		uiHandler = new UIHandler(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (scanTask != null) {
			// Stops the scan when the views go away. This closes the dialog and keeps
			// onPostExecute from writing to views that no longer exist.
			scanTask.stopTask();
			scanTask = null;
		}
	}
}
