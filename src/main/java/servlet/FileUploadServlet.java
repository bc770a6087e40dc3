package servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import httpcore.HttpRequest;
import httpcore.HttpResponse;
import httpcore.UploadPart;

/**
 * The web file manager's upload form: saves each uploaded file into the folder under its own
 * name, then shows the folder again.
 */
public class FileUploadServlet {
    public void service(HttpRequest request, HttpResponse response, File dir) throws IOException {
        for (UploadPart part : request.getParams().getParts()) {
            if (!part.isFile() || part.getFileName().length() == 0) {
                continue;
            }
            File target = new File(dir, new File(part.getFileName()).getName());
            InputStream in = part.getInputStream();
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    HttpRequest.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        new FileListServlet().service(request, response, dir);
    }
}
