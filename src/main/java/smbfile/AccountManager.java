/*
 * Keeps one current SMB account for the whole app behind synchronized accessors and turns it into
 * the jcifs sign-in and the root folder URL. getRootFile joins the two, so an account must be set
 * first or getRootPath throws.
 */
package smbfile;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import java.net.MalformedURLException;

import smbaccount.ServerAccount;

/**
 * Holds the account the SMB browser is connected with, and builds its sign-in and root folder.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private ServerAccount currentAccount;

    public static AccountManager getInstance() {
        return instance;
    }

    public synchronized void setCurrentAccount(ServerAccount account) {
        currentAccount = account;
    }

    public synchronized ServerAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * An empty user name signs in as a guest.
     */
    public synchronized NtlmPasswordAuthentication getAuth() {
        // A missing account or a null user name also falls back to the anonymous sign-in.
        if (currentAccount == null || currentAccount.user == null || currentAccount.user.length() == 0) {
            return NtlmPasswordAuthentication.ANONYMOUS;
        }
        return new NtlmPasswordAuthentication(currentAccount.domain, currentAccount.user, currentAccount.password);
    }

    public synchronized String getRootPath() {
        if (currentAccount == null) {
            throw new IllegalStateException("No SMB account chosen");
        }
        return currentAccount.getUrl();
    }

    /**
     * Throws IllegalStateException from getRootPath when no account is set.
     */
    public SmbFile getRootFile() throws MalformedURLException {
        return new SmbFile(getRootPath(), getAuth());
    }
}
