/*
 * Serves HTTP by running an accept loop on a daemon thread and giving each accepted socket its own
 * daemon thread. Each connection is parsed into an HttpRequest and handed to the handler together
 * with an HttpResponse wrapping the same socket. Closing the server socket both stops the accept
 * loop and makes getLocalPort report on a closed socket. bind must be called before getLocalPort
 * or close have anything to act on.
 */
package socket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import handler.RequestHandler;
import httpcore.HttpRequest;
import httpcore.HttpResponse;

import org.test.flashtest.util.LogUtil;

/**
 * A small HTTP/1.1 server: each accepted connection is read on its own thread and handed, as a
 * request and a response, to the request handler, which answers and closes the response. Without
 * a handler, connections are closed unanswered.
 */
public class HttpServerEndpoint implements ServerEndpoint {
    private final RequestHandler handler;
    private ServerSocket serverSocket;

    public HttpServerEndpoint(RequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void bind(SocketAddress address) throws IOException {
        final ServerSocket ss = new ServerSocket();
        // Lets the port be bound again straight after a close, even while old connections on it
        // are still winding down.
        ss.setReuseAddress(true);
        ss.bind(address);
        // Stored before the acceptor starts, so close can stop the loop as soon as bind returns.
        serverSocket = ss;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // close() makes accept throw; the check at the top of the loop then ends it.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "http-connection");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // An exception thrown because the socket was closed is expected on
                        // shutdown, so only failures on an open socket are logged.
                        if (!ss.isClosed()) {
                            LogUtil.e(e);
                        }
                    }
                }
            }
        }, "http-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port bound (the free one chosen when bound to port 0). */
    public int getLocalPort() {
        // Valid only after bind, since serverSocket is null before then.
        return serverSocket.getLocalPort();
    }

    private void serve(Socket s) {
        try {
            HttpRequest request = handler == null ? null
                    : HttpRequest.read(new BufferedInputStream(s.getInputStream()), new File(System.getProperty("java.io.tmpdir")));
            // Covers both a missing handler and a read that yields no request; the connection is
            // closed without any reply.
            if (request == null) {
                s.close();
                return;
            }
            // From here the handler owns the socket through the response.
            handler.service(request, new HttpResponse(s));
        } catch (IOException e) {
            // On a read or handler I/O failure the socket is closed here, and an error while
            // closing is ignored.
            LogUtil.e(e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }
}
