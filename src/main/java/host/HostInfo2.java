package host;

import java.net.InetAddress;

/**
 * A host that answered a ping, with the NetBIOS name it gave (or null).
 */
public class HostInfo2 {
    private InetAddress address;
    private String name;

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return name;
    }
}
