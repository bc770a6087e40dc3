/*
 * Picks a MIME type from the file's extension, sets the download headers and length, then copies
 * the file's bytes into the response. The file stream and the response are closed even when
 * copying throws.
 */
package servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import httpcore.HttpRequest;
import httpcore.HttpResponse;

import org.test.flashtest.util.MIMETypeMap;

/**
 * The web file manager's download: the file as an attachment.
 */
public class DownloadFileServlet {
    public void service(HttpRequest request, HttpResponse response, File file) throws IOException {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The text after the last dot is looked up; for example, "notes.tar.gz" looks up "gz". A
        // name with no dot, or an empty result, falls back to octet-stream.
        String type = dot < 0 ? "" : MIMETypeMap.getMimeType(name.substring(dot + 1));
        response.setContentType(type.length() > 0 ? type : "application/octet-stream");
        // Double quotes are removed so the name cannot end the quoted filename value early.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        response.setLongHeader("Content-Length", file.length());
        OutputStream os = response.getOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            HttpRequest.copy(in, os);
        } finally {
            in.close();
            response.close();
        }
    }
}
