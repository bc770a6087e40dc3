package app.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import httpcore.HttpRequest;
import httpcore.HttpResponse;
import servlet.DownloadFileServlet;
import servlet.FileListServlet;
import servlet.FileUploadServlet;

/**
 * The web file manager for every path outside /plupload: the path names a folder or file of the
 * device; a folder is listed (or receives a form upload), a file is downloaded.
 */
public class DefaultRequestHandler {
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        String path = request.getPath().getDirectory() + (request.getPath().getName() != null ? request.getPath().getName() : "");
        File f = new File(path);
        if (f.isDirectory()) {
            if ("POST".equals(request.getMethod())) {
                new FileUploadServlet().service(request, response, f);
            } else {
                new FileListServlet().service(request, response, f);
            }
        } else if (f.isFile()) {
            new DownloadFileServlet().service(request, response, f);
        } else {
            byte[] text = "<h1>File Not Found</h1>".getBytes("UTF-8");
            response.setCode(404);
            response.setText("Not Found");
            response.setContentType("text/html");
            response.setLongHeader("Content-Length", text.length);
            OutputStream os = response.getOutputStream();
            os.write(text);
            response.close();
        }
    }
}
