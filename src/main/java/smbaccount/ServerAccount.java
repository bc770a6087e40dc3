package smbaccount;

/**
 * A saved SMB server: the name shown in the list, the host (with ":port" when not the default),
 * the shared folder and the sign-in. The id is -1 until AccountStore saves it.
 */
public class ServerAccount {
    public long id = -1;
    public String name = "";
    public String host = "";
    public String share = "";
    public String domain = "";
    public String user = "";
    public String password = "";

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * smb://host/share/ with the trailing slash jcifs needs for a folder.
     */
    public String getUrl() {
        String url = "smb://" + host + "/";
        String folder = share.replaceAll("^/+|/+$", "");
        if (folder.length() > 0) {
            url += folder + "/";
        }
        return url;
    }
}
