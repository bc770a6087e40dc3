package app.share.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import handler.RequestHandler;
import httpcore.HttpRequest;
import httpcore.HttpResponse;
import socket.HttpServerEndpoint;

import org.test.flashtest.util.LogUtil;

/**
 * A small HTTP server on the loopback address, for handing files to a player on the same device.
 * It listens from construction (port 0 picks a free port, kept in port); each request is answered
 * by serve() with the request's path and method, the headers (names lower-cased) and the query
 * parameters.
 */
public class HttpServer {
    protected int port;
    protected final File wwwroot;
    private final HttpServerEndpoint endpoint;

    public HttpServer(int port, File wwwroot) throws IOException {
        this.wwwroot = wwwroot;
        endpoint = new HttpServerEndpoint(new RequestHandler() {
            @Override
            public void service(HttpRequest request, HttpResponse response) {
                answer(request, response);
            }
        });
        endpoint.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.port = endpoint.getLocalPort();
    }

    /**
     * Without an override every request is answered 404.
     */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        return new Response("404 Not Found", "text/plain", null);
    }

    public void stop() {
        try {
            endpoint.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    private void answer(HttpRequest request, HttpResponse response) {
        String name = request.getPath().getName();
        String uri = request.getPath().getDirectory() + (name != null ? name : "");
        Properties header = new Properties();
        header.putAll(request.getHeaders());
        Properties parms = new Properties();
        parms.putAll(request.getParameters());
        Response r = serve(uri, request.getMethod(), header, parms, new Properties());
        try {
            int space = r.status.indexOf(' ');
            response.setCode(Integer.parseInt(space < 0 ? r.status : r.status.substring(0, space)));
            response.setText(space < 0 ? "" : r.status.substring(space + 1));
            if (r.mimeType != null) {
                response.setContentType(r.mimeType);
            }
            for (String[] h : r.headers) {
                response.addHeader(h[0], h[1]);
            }
            OutputStream out = response.getOutputStream();
            if (r.data != null) {
                try {
                    if (!"HEAD".equals(request.getMethod())) {
                        HttpRequest.copy(r.data, out);
                    }
                } finally {
                    r.data.close();
                }
            }
            response.close();
        } catch (IOException e) {
            LogUtil.e(e);
            try {
                response.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * An answer: status line text such as "200 OK", MIME type, body stream (may be null) and extra
     * headers.
     */
    public static class Response {
        final String status;
        final String mimeType;
        final InputStream data;
        final List<String[]> headers = new ArrayList<String[]>();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.add(new String[]{name, value});
        }
    }
}
