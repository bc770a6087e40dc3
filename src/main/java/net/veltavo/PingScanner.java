/*
 * Scans a range of IPv4 addresses that share a dotted prefix, one address at a time on the thread
 * that calls run. Each address is pinged with the system ping command. A helper PingReader thread
 * marks the address as found when ping prints any output, and adds a HostInfo2 to foundHosts.
 * Addresses are then queried over NetBIOS, and any host name found is cached in the static
 * hostInfo table, keyed by the dotted address. getHosts merges those cached names into the found
 * hosts, so it gives complete results only after run has returned.
 */
package net.veltavo;

import android.text.TextUtils;

import jcifs.netbios.NbtAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.test.flashtest.netscan.fragment.IPListFragment;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import host.HostInfo2;

public class PingScanner implements Runnable {
  /**
   * Static, so NetBIOS results are shared by every scanner and kept between scans; each value is a
   * String[4] of host name, service type, group name and group type.
   */
  private static Hashtable hostInfo = new Hashtable();
  private IPListFragment.UIHandler uiHandler;
  private String ipPrefix;
  private Integer startHost;
  private Integer hostCount;
  /**
   * Raw list of HostInfo2, filled from PingReader threads and handed out as-is by getHosts.
   */
  private List foundHosts;

  public PingScanner(IPListFragment.UIHandler uiHandler, String ipPrefix, Integer startHost, Integer hostCount) {
    this.uiHandler = uiHandler;
    this.ipPrefix = ipPrefix;
    this.startHost = startHost;
    this.hostCount = hostCount;

    foundHosts = new LinkedList();
  }

  private void scanRange() {
    // Covers startHost up to but not including startHost + hostCount; e.g. startHost 1 and
    // hostCount 254 pings suffixes 1 through 254.
    for (int i = startHost; i < startHost + hostCount; i++) {
      String currentPing = ipPrefix + '.' + i;
      try {
        int found = foundHosts.size();
        pingHost(currentPing);

        // The NetBIOS query runs only when this address answered the ping.
        if (foundHosts.size() > found) {
          // 발견되었을 때만 시도
          queryNetBios(currentPing);
        }
      } catch (Exception e) {
        LogUtil.e(e);
      } finally {
        try {
          // Sent in finally so the handler gets one message per address whether the ping succeeded
          // or threw; a failed send is only logged so the loop goes on.
          uiHandler.sendEmptyMessage(1);
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    }
  }

  /**
   * Fills the four reply slots from the NetBIOS names of addr, keeping the first non-empty value
   * for each slot. Any failure, including a failed lookup, is logged and leaves hostInfo
   * unchanged.
   */
  private void queryNetBios(String addr) {
    try {
      // { host name, service type, group name, group type }
      String[] queryReply = {
          "", "", "", ""
      };

      String ip = addr;
      NbtAddress[] results = NbtAddress.getAllByAddress(NbtAddress.getByName(ip));
      for (NbtAddress n : results) {
        // Entries with an empty name are ignored and cannot set any slot.
        if (n.getHostName() == null || n.getHostName().length() <= 0)
          continue;
        // Group names go to slot 2 and unique names to slot 0.
        if (n.isGroupAddress()) {
          if (queryReply[2] == null || queryReply[2].length() <= 0) {
            queryReply[2] = n.getHostName();
          }
        } else {
          if (queryReply[0] == null || queryReply[0].length() <= 0) {
            queryReply[0] = n.getHostName();
          }
        }

        if (n.isGroupAddress() && (queryReply[3] == null || queryReply[3].length() <= 0)) {
          // Group type is set only for a positive name type, and from the first group entry that
          // maps to a label; an unmatched type leaves slot 3 empty for a later entry.
          if (n.getNameType() > 0) {
            switch (n.getNameType()) {
              case 0x00:
                queryReply[3] = "Domain";
                break;
              case 0x1C:
                queryReply[3] = "DomainControllers";
                break;

              case 0x1E:
                queryReply[3] = "DomainAnnounce";
                break;

              case 0x1D:
                queryReply[3] = "MasterBrowser";
                break;

              case 0x1B:
                queryReply[3] = "DomainMasterBrowser";
                break;

                default:
            }
          }
        } else if (n.getNameType() > 0 && (queryReply[1] == null || queryReply[1].length() <= 0)) {
          switch (n.getNameType()) {
            case 0x00:
              queryReply[1] = "WorkStation";
              break;

            case 0x01:
              queryReply[1] = "Messenger";
              break;

            case 0x03:
              queryReply[1] = "RemoteMessenger";
              break;

            case 0x06:
              queryReply[1] = "RASServer";
              break;

            case 0xBF:
              queryReply[1] = "NetworkMonitorApp";
              break;

            case 0xBE:
              queryReply[1] = "NetworkMonitorAgent";
              break;
            case 0x4C:
              queryReply[1] = "DECPathworksService";
              break;

            case 0x2B:
              queryReply[1] = "LotusNotesServerService";
              break;

            case 0x22:
              queryReply[1] = "MSExchangeInterchange";
              break;

            case 0x23:
              queryReply[1] = "MSExchangeStore";
              break;

            case 0x24:
              queryReply[1] = "MSExchangeDirectory";
              break;

            case 0x87:
              queryReply[1] = "MSExchangeMTA";
              break;

            case 0x6A:
              queryReply[1] = "MSExchangeIMC";
              break;

            case 0x30:
              queryReply[1] = "ModemSharingService";
              break;

            case 0x31:
              queryReply[1] = "ModemSharingClient";
              break;

            case 0x20:
              queryReply[1] = "FileServer";
              break;

            case 0x21:
              queryReply[1] = "RASClientService";
              break;

            case 0x1B:
              queryReply[1] = "DomainMasterBrowser";
              break;

            case 0x1C:
              queryReply[1] = "DomainControllers";
              break;

            case 0x1D:
              queryReply[1] = "MasterBrowser";
              break;

            case 0x1E:
              queryReply[1] = "DomainAnnounce";
              break;

          case 0x42:
            queryReply[1] = "McCaffeeAntiVirus";
            break;
          case 0x43:
            queryReply[1] = "SMSClientRemoteControl";
            break;
          case 0x44:
            queryReply[1] = "SMSAdminRemoteControl";
            break;
          case 0x45:
            queryReply[1] = "SMSClientRemoteChat";
            break;
          case 0x46:
            queryReply[1] = "SMSClientRemoteTransfer";
            break;

              default:
                // Types without a label are kept as hex, e.g. a type of 153 becomes 0x99.
                queryReply[1] = "0x" + Integer.toHexString(n.getNameType());

          }
        }
      }

      // Cached only when a host name was found and it differs from the address string itself.
      if (StringUtils.isNotNull(queryReply[0]) && !addr.equals(queryReply[0])) {
        hostInfo.put(addr, queryReply);
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * Runs one ping with a 2-second reply wait and polls for its exit while PingReader drains the
   * output; a non-zero exit is only logged, so only PingReader decides whether the host counts as
   * found.
   */
  private void pingHost(String host) throws IOException {
    int waitingCount = 0;

    String pingCommand = "ping -c 1 -W 2 " + host;
    Process pingProc = Runtime.getRuntime().exec(pingCommand);

    InputStream is = pingProc.getInputStream();

    PingReader pingReader = new PingReader(is, host);
    pingReader.start();
    try {
      try {
        boolean exited = false;
        int result = 0;
        while (!exited) {
          try {
            // exitValue throws while the process runs, so each poll sleeps 10 ms; after 300 polls,
            // about 3 seconds, the process is destroyed.
            if (waitingCount++ >= 300) {
              exited = true;
              try {
                pingProc.destroy();
              } catch (Exception e) {
                LogUtil.e(e);
              }
            }
            try {
              result = pingProc.exitValue();
              exited = true;
            } catch (IllegalThreadStateException itse) {
              Thread.sleep(10);
            }
          } catch (InterruptedException e) {
            // interrupted while waiting; check again
          }
        }

        if (result != 0) {
          LogUtil.e("DiscoverRunner", "Exit code " + result + ", " + host);
        }
        pingReader.join(1000);

      } catch (Exception e) {
        LogUtil.e(e);
      }
    } finally {
      try {
        // Closed in finally so the stream is released even when polling throws.
        is.close();
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Reads the ping output on its own thread; the first reply line ("64 bytes from ...") adds a
   * HostInfo2 for the address.
   */
  class PingReader extends Thread {
    private BufferedReader reader;
    private String address;

    public PingReader(InputStream is, String addr) {
      reader = new BufferedReader(new InputStreamReader(is));
      address = addr;
    }

    @Override
    public void run() {
      super.run();
      try {
        String line = "";
        while (null != (line = reader.readLine())) {
          if (!line.contains("bytes from")) continue;
          LogUtil.d("DiscoverRunner", line);
          // A dotted address is parsed here rather than resolved through a name lookup.
          InetAddress host = InetAddress.getByName(address);
          HostInfo2 hi = new HostInfo2();
          hi.setAddress(host);
          foundHosts.add(hi);
          break;
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Attaches each cached NetBIOS host name to the found host with the same dotted address and
   * returns the same list, so names cached by earlier scans apply too.
   */
  public List getHosts() {
    for (HostInfo2 hi : (List<HostInfo2>) foundHosts) {
      String[] queryReply = (String[]) hostInfo.get(hi.getAddress().getHostAddress());
      if (queryReply != null && queryReply.length > 0 && StringUtils.isNotNull(queryReply[0])) {
        hi.setName(queryReply[0]);
      }
    }
    return foundHosts;
  }

  /**
   * Entry point for a worker thread; the whole scan runs synchronously inside it.
   */
  @Override
  public void run() {
    scanRange();
  }
}
