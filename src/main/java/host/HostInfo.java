package host;

import java.util.Locale;

/**
 * One device found on the LAN: address, MAC, NetBIOS name, the MAC's vendor, and whether it is
 * this device or the gateway.
 */
public class HostInfo {
    private final String ipAddress;
    private String macAddress;
    private final String name;
    private String vendor = "";
    private String deviceName = "";
    private boolean myDevice;
    private boolean gateway;

    public HostInfo(String ipAddress, String macAddress, String name) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The vendor part (first three bytes) of the MAC in the form of the vendor list's keys, e.g.
     * "B8:27:EB:12:34:56" gives "B827EB"; "" without a MAC.
     */
    public String getMacPrefix() {
        String hex = macAddress == null ? "" : macAddress.replace(":", "").replace("-", "").toUpperCase(Locale.US);
        return hex.length() >= 6 ? hex.substring(0, 6) : "";
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isMyDevice() {
        return myDevice;
    }

    public void setMyDevice(boolean myDevice) {
        this.myDevice = myDevice;
    }

    public boolean isGateway() {
        return gateway;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return ipAddress + " " + macAddress + " " + (name != null ? name : "") + " " + vendor + (myDevice ? " (" + deviceName + ")" : "") + (gateway ? " gateway" : "");
    }
}
