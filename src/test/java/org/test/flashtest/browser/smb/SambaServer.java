/*
 * Starts a Samba smbd process for tests and blocks until it accepts TCP connections. The
 * constructor creates the share and state folders under the base folder, picks a port by briefly
 * binding an ephemeral socket, and writes an smb.conf that points every directory setting into
 * those folders. It then launches smbd in the foreground with its output in smbd.log and polls the
 * port. shareDir and port are fixed once the constructor returns; host() gives the address the
 * accounts use, and stop() ends the process and waits for it.
 */
package org.test.flashtest.browser.smb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Debian's Samba smbd on 127.0.0.1 at a free port, speaking SMB1 (NT1) as jcifs 1.3.17 needs, with
 * one writable share "share" that maps every sign-in to the guest account. Runs as root (the tests'
 * machine and CI). smbd leads its own process group: on exit it signals its whole group.
 */
final class SambaServer {
    final File shareDir;
    final int port;
    private final Process process;

    SambaServer(File base) throws Exception {
        shareDir = new File(base, "share");
        // These folder names must match those written into smb.conf below; "priv" is the folder
        // the "private dir" setting points at.
        for (String d : new String[]{"share", "priv", "lock", "state", "cache", "pid"}) {
            new File(base, d).mkdirs();
        }
        // Binding port 0 makes the OS pick a free port; the socket is closed right away so that
        // smbd can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(base, "smb.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("[global]\n server min protocol = NT1\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
                    + " smb ports = " + port + "\n disable netbios = yes\n map to guest = Bad User\n"
                    + " server role = standalone server\n load printers = no\n printcap name = /dev/null\n"
                    + " disable spoolss = yes\n");
            // The "private" key is spelled "private dir" and maps to folder "priv"; the others get
            // "ectory" appended, e.g. "lock directory = <base>/lock".
            for (String d : new String[]{"private", "lock", "state", "cache", "pid"}) {
                w.write(" " + d + " dir" + (d.equals("private") ? "" : "ectory") + " = "
                        + new File(base, d.equals("private") ? "priv" : d) + "\n");
            }
            w.write(" ncalrpc dir = " + new File(base, "lock/ncalrpc") + "\n");
            // With "guest ok" the share accepts guest sign-ins, and "force user = root" makes
            // every file written over SMB belong to root.
            w.write("[share]\n path = " + shareDir + "\n read only = no\n guest ok = yes\n force user = root\n");
        }
        // -F keeps smbd in the foreground, so this Process is smbd itself and stop() reaches it;
        // stdout and stderr both go to smbd.log, which the startup error names.
        process = new ProcessBuilder("/usr/sbin/smbd", "-F", "--debug-stdout", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(base, "smbd.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A successful connect only proves smbd is listening; the probe socket is closed at
            // once.
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                // Fails after 20 seconds, or as soon as smbd has exited (for instance on a config
                // error), instead of waiting out the deadline.
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("smbd did not start, see " + new File(base, "smbd.log"));
                }
                Thread.sleep(100);
            }
        }
    }

    String host() {
        return "127.0.0.1:" + port;
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Blocking until smbd has exited keeps a later start from overlapping a server that is
        // still shutting down.
        process.waitFor();
    }
}
