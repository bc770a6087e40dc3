/*
 * Builds the whole HTML page in memory, encodes it as UTF-8 and writes it with an exact
 * Content-Length before closing the response. Each link target and the form action is the absolute
 * file system path, percent-encoded with '/' kept and then HTML-escaped. Folder links and the form
 * action end in '/'.
 */
package servlet;

import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import httpcore.HttpRequest;
import httpcore.HttpResponse;

/**
 * The web file manager's folder page: the folder's entries as links (folders first, then files
 * with their sizes) and a form that uploads files into the folder.
 */
public class FileListServlet {
    public void service(HttpRequest request, HttpResponse response, File dir) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>");
        String path = Html.escapeHtml(dir.getAbsolutePath());
        html.append(path).append("</title></head><body><h3>").append(path).append("</h3><ul>");
        // The root folder has no parent, so it gets no ".." link.
        if (dir.getParentFile() != null) {
            // The extra slash is skipped when the parent already ends in one, so a parent of "/"
            // links to "/" rather than "//".
            html.append("<li><a href=\"").append(Html.escapeHtml(Uri.encode(dir.getParent(), "/"))).append(dir.getParent().endsWith("/") ? "" : "/").append("\">..</a></li>");
        }
        File[] files = dir.listFiles();
        // listFiles gives null when the folder cannot be read, and the page then shows only the
        // ".." link.
        if (files != null) {
            // Folders come before files, then names are compared ignoring case; for example,
            // [b.txt, Z, a] with Z and a as folders becomes [a/, Z/, b.txt].
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                String name = Html.escapeHtml(f.getName());
                // Files show their raw length in bytes in brackets; folders show no size.
                html.append("<li><a href=\"").append(Html.escapeHtml(Uri.encode(f.getAbsolutePath(), "/"))).append(f.isDirectory() ? "/" : "")
                        .append("\">").append(name).append(f.isDirectory() ? "/" : "").append("</a>")
                        .append(f.isDirectory() ? "" : " (" + f.length() + ")").append("</li>");
            }
        }
        html.append("</ul><form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(Html.escapeHtml(Uri.encode(dir.getAbsolutePath(), "/")))
                .append(dir.getAbsolutePath().endsWith("/") ? "" : "/").append("\"><input type=\"file\" name=\"file\" multiple><input type=\"submit\"></form></body></html>");
        // Content-Length counts the encoded bytes rather than the characters, since a non-ASCII
        // name takes several UTF-8 bytes.
        byte[] bytes = html.toString().getBytes("UTF-8");
        response.setContentType("text/html; charset=UTF-8");
        response.setLongHeader("Content-Length", bytes.length);
        OutputStream os = response.getOutputStream();
        os.write(bytes);
        response.close();
    }
}
