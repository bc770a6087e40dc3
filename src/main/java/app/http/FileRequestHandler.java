/*
 * Receives HTTP requests and runs each one as a FileRequestTask on a shared TaskExecutor, so the
 * caller's thread returns before any response is written. Requests whose path does not start with
 * "/plupload" go to DefaultRequestHandler. A POST to "/plupload/fileupload.do" stores multipart
 * file parts in the directory named by the "dir" parameter, either as one whole file or as
 * numbered chunks appended to one target file. Any other "/plupload" path is served from
 * AppPaths.rootDir by sendFile. Copy progress goes to BusProvider as StartFileCopyInHttpServer
 * events carrying the path and percent, followed by one EndFileCopyInHttpServer event.
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;

import servlet.DownloadFileServlet;
import servlet.FileListServlet;
import servlet.FileUploadServlet;
import servlet.ServletMapping;

import httpcore.HttpRequest;
import httpcore.HttpResponse;
import httpcore.RequestParams;
import httpcore.RequestPath;
import httpcore.UploadPart;

import handler.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import executor.TaskExecutor;

import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import org.jalvovia.util.LocaleToCharsetMap;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import storage.AppPaths;

public class FileRequestHandler implements RequestHandler {
    static Vector pending = new Vector();
    /**
     * Static and reassigned by every constructor call, so all handlers submit to the executor
     * passed most recently.
     */
    static TaskExecutor executor;

    public FileRequestHandler(TaskExecutor taskExecutor) {
        executor = taskExecutor;
    }

    @Override
    public void service(HttpRequest request, HttpResponse response) {
        // Each request gets its own task object, so the per-task flags below never leak between
        // requests.
        FileRequestTask frt = new FileRequestTask(request, response);
        executor.execute(frt);
    }

    /**
     * Holds the state for one request. Its upload flags only change how later writes within this
     * same request are opened.
     */
    public static class FileRequestTask implements Runnable {

        private final HttpRequest request;
        private final HttpResponse response;
        private String requestPath;
        /**
         * Once a fallback open through LollipopFileMgr succeeds, later chunks and files in this
         * task open that way first. It is cleared when that path throws, and the open fails for
         * that call.
         */
        private boolean useSafStream = false;
        private boolean permissionRequested = false;
        /**
         * Makes the writability check, and any start of the permission activity, happen at most
         * once per task, even across several parts.
         */
        private boolean permissionChecked = false;

        public FileRequestTask(HttpRequest req, HttpResponse resp) {
            response = resp;
            request = req;
        }

        /**
         * Tries a plain FileOutputStream first. When that throws and the parent folder is the
         * second external SD folder, it retries through LollipopFileMgr and sets useSafStream.
         * Every failure, including a failed SD retry, ends as an IOException carrying
         * msg_failed_to_copy, never null.
         */
        private OutputStream openOutputStream(final Context context, File f, boolean append) throws IOException {
            OutputStream out = null;
            try {
                if (useSafStream) {
                    try {
                        out = LollipopFileMgr.getOutputStreamForFileCopy(context, f.getParentFile(), f.getName(), append);
                    } catch (Exception e) {
                        LogUtil.e(e);
                        useSafStream = false;
                    }
                } else {
                    out = new FileOutputStream(f, append);
                }
            } catch (Exception e) {
                // Failures in any other folder skip the retry and fall through to the IOException
                // below.
                if (LollipopFileMgr.isSecondExternalSDFolder(context, f.getParentFile().getAbsolutePath())) {
                    try {
                        //퍼미션 확인
                        if (!permissionChecked) {
                            permissionChecked = true;
                            if (!LollipopFileUtils.isWritableNormalOrSaf(context, f.getParentFile())) {
                                LollipopFileMgr.startLollipopFileAct(context, f);
                                permissionRequested = true;
                                // Caught by the catch just below and only logged, so the caller
                                // sees the generic copy-failure message rather than this
                                // permission text.
                                throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        out = LollipopFileMgr.getOutputStreamForFileCopy(context, f.getParentFile(), f.getName(), append);
                        useSafStream = true;
                    } catch (Exception e1) {
                        LogUtil.e(e1);
                    }
                }
            }

            // A null here covers every failure path above, including a throw on the useSafStream
            // branch, which leaves out unset without reaching the outer catch.
            if (out == null) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
            return out;
        }

        /**
         * A missing parameter makes parseInt throw on null, and so does non-numeric text. Both are
         * logged and give defaultValue, so an absent "chunk" yields 0.
         */
        private int parseIntParam(HttpRequest req, String paramName, int defaultValue) {
            try {
                return Integer.parseInt(req.getParameter(paramName));
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return defaultValue;
        }

        private long parseLongParam(HttpRequest req, String paramName, long defaultValue) {
            try {
                return Long.parseLong(req.getParameter(paramName));
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return defaultValue;
        }

        // cache size for uploaded chunk files size
        private static Hashtable uploadedSizes = new Hashtable();

        /**
         * Writes one chunk into dir/fileName. Chunk 0 truncates the file and later chunks append,
         * so chunks must arrive in order. It returns the bytes written for this chunk, or -1 after
         * an IOException.
         */
        private long saveUploadedChunk(UploadPart part, File dir, String fileName, int currentChunk, long currentChunkFileSize, int totalChunkCount, long totalFileSize, final long prevUploadSize) {
            // Keeps only the part after the last separator, so "a/b.txt" becomes "b.txt". A name
            // ending in a separator is left as it is.
            if (fileName.lastIndexOf(File.separator) != -1 && fileName.length() > fileName.lastIndexOf(File.separator) + 1) {
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload start> " + fileName);
            File file = new File(dir, fileName);
            InputStream in = null;
            OutputStream out = null;
            long total = 0;
            try {
                in = part.getInputStream();
                if (currentChunk == 0) {
                    BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{file.getAbsolutePath(), String.valueOf(0)}));
                    out = openOutputStream(ImageViewerApp.appContext, file, false);
                } else {
                    out = openOutputStream(ImageViewerApp.appContext, file, true);
                }

                int bufSize = 64 * 1024;
                byte[] buf = new byte[bufSize];
                int len = 0;
                int readSize = bufSize;
                // Each read is capped at the chunk size. A 10,000-byte chunk reads at most 10,000
                // bytes per call instead of 65,536.
                if (bufSize > currentChunkFileSize)
                    readSize = (int) currentChunkFileSize;
                long lastWroteTime = 0;
                while ((len = in.read(buf, 0, readSize)) > 0 && currentChunkFileSize > total) {
                    try {
                        // Yields 1 ms per buffer and stops copying once the server service is no
                        // longer running. Bytes already written stay in the file, and total counts
                        // only those.
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning())
                            break;
                    } catch (InterruptedException e) {
                        LogUtil.e(e);
                    }

                    out.write(buf, 0, len);
                    out.flush();
                    total += len;
                    // Progress is posted at most every 200 ms, plus on any short read. With
                    // prevUploadSize 1,048,576, total 524,288 and totalFileSize 2,097,152 it posts
                    // 75 percent.
                    if (System.currentTimeMillis() - lastWroteTime > 200 || len < bufSize) {
                        int percent = (int) (((double) (total + prevUploadSize) / totalFileSize) * 100);
                        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{file.getAbsolutePath(), String.valueOf(percent)}));
                        lastWroteTime = System.currentTimeMillis();
                    }
                    LogUtil.d(HttpServerActivity.TAG, "file uploading> " + total + "byte");
                    // stop once the whole chunk has been written; the read size itself stays unchanged
                    if (Math.min(bufSize, (int) (currentChunkFileSize - total)) <= 0)
                        break;
                }
            } catch (IOException e) {
                LogUtil.d(HttpServerActivity.TAG, "file upload error");
                LogUtil.e(e);
                // A negative result keeps run from adding this chunk to uploadedSizes.
                total = -1;
            } finally {
                try {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                // The end event fires after the last chunk whether that chunk succeeded or failed.
                if (currentChunk + 1 >= totalChunkCount) {
                    BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.EndFileCopyInHttpServer));
                }
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload completed");
            return total;
        }

        /**
         * Copies one complete part into dir using the part's own file name, replacing any existing
         * file. It returns false in every case, and run ignores the result.
         */
        private boolean saveUploadedFile(UploadPart part, File dir, long totalSize) {
            String fileName = part.getFileName();
            if (fileName.lastIndexOf(File.separator) != -1 && fileName.length() > fileName.lastIndexOf(File.separator) + 1) {
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload start> " + fileName);
            File file = new File(dir, fileName);
            InputStream in = null;
            OutputStream out = null;
            try {
                // Progress is only posted while the part has a backing file that exists. Otherwise
                // only the 0 percent start and the end events are sent.
                File f = part.getFile();
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{file.getAbsolutePath(), String.valueOf(0)}));
                in = part.getInputStream();
                out = openOutputStream(ImageViewerApp.appContext, file, false);
                int len = 0;
                long total = 0;
                byte[] buf = new byte[64 * 1024];
                long lastWroteTime = 0;
                while ((len = in.read(buf)) > 0) {
                    try {
                        Thread.sleep(1);
                        if (!HttpServerService.isRunning())
                            break;
                    } catch (InterruptedException e) {
                        LogUtil.e(e);
                    }

                    out.write(buf, 0, len);
                    out.flush();
                    total += len;
                    if (f != null && f.exists()) {
                        // The totalSize guard avoids dividing by zero. For example, 300,000 of
                        // 1,200,000 bytes gives 25 percent.
                        int percent = totalSize > 0 ? (int) (((double) total / totalSize) * 100) : 0;
                        if (System.currentTimeMillis() - lastWroteTime > 200 || len < buf.length) {
                            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StartFileCopyInHttpServer, new String[]{file.getAbsolutePath(), String.valueOf(percent)}));
                            lastWroteTime = System.currentTimeMillis();
                        }
                    }
                }
            } catch (IOException e) {
                LogUtil.d(HttpServerActivity.TAG, "file upload error");
                LogUtil.e(e);
            } finally {
                try {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                // Posted on success, on an IOException, and when the service stops mid-copy.
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.EndFileCopyInHttpServer));
            }
            LogUtil.d(HttpServerActivity.TAG, "file upload completed");
            return false;
        }

        /**
         * Streams the file with a 200 status and headers set first. The buffer is 0xFFFF bytes
         * when readAailableRam reports more than 50, otherwise 0x2800. It sleeps 5 ms before
         * writing each buffer.
         */
        private void sendFile(HttpRequest req, HttpResponse res, File f) throws IOException {
            byte[] buf;
            if (ImageViewerApp.getInstance() != null && DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50)
                buf = new byte[0xFFFF];
            else
                buf = new byte[0x2800];

            long now = System.currentTimeMillis();
            res.setCode(200);
            res.setText("OK");
            List slist = req.getLocales();
            // the locale's charset is looked up, but the response is always sent as UTF-8
            TextUtils.isEmpty(slist.size() > 0 ? LocaleToCharsetMap.getCharsetForLocale((Locale) slist.get(0), "") : "UTF-8");
            String charSet = "UTF-8";
            String fileType = getMimeType(f.getName());
            // text/plain is also the fallback for unknown extensions, so such files are sent as
            // text/html with the fixed name temp.txt.
            if (fileType.equals("text/plain")) {
                res.setContentType("text/html; charset=" + charSet);
                res.setHeader("charset", charSet);
                res.addHeader("Content-Disposition", "inline;filename=\"temp.txt\"");
            } else {
                res.setContentType(fileType);
                res.addHeader("Content-Disposition", "inline;filename=\"" + f.getName() + "\"");
            }
            res.setHeader("Server", "Apache/1.3.27 (Unix) mod_perl/1.27");
            // The length is read before the file is opened, and a missing file reports 0.
            res.setLongHeader("Content-Length", f.length());
            res.setHeader("Connection", "keep-alive");
            res.setDateHeader("Date", now);
            res.setDateHeader("Last-Modified", now);

            OutputStream os = res.getOutputStream();
            int length;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                length = fis.read(buf, 0, buf.length);
                int sleeptime = 5;

                while (length != -1) {
                    try {
                        Thread.sleep(sleeptime);
                    } catch (InterruptedException e) {
                    }
                    os.write(buf, 0, length);
                    length = fis.read(buf, 0, buf.length);
                }
                os.flush();
                // The response is closed only on the success path. The error branches write a raw
                // status line into the same stream instead.
                res.close();
            } catch (FileNotFoundException e) {
                // FileInputStream throws this when the path does not exist or names a directory.
                // Both bodies here are exactly 23 bytes, which matches their declared
                // Content-Length.
                os.write("HTTP/1.1 404 File Not Found\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>File Not Found</h1>".getBytes());
            } catch (Exception e) {
                os.write("HTTP/1.1 406 Not Acceptable\r\nContent-Type: text/html\r\nContent-Length: 23\r\n\r\n<h1>Not Acceptable</h1>".getBytes());
            } finally {
                try {
                    os.close();
                } catch (Exception e) {
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Returns a mime type for a fileName
         *
         * @param fileName String
         * @return String
         */
        private String getMimeType(String fileName) {
            // Uses the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg". Names
            // with no dot, or ending in a dot, get text/plain.
            String mime = "";
            String tmp = fileName.toLowerCase();
            int p = tmp.lastIndexOf('.');

            if ((p >= 0) && (p < tmp.length() - 1)) {
                mime = MIMETypeMap.getMimeType(tmp.substring(p + 1));
            }
            return TextUtils.isEmpty(mime) ? "text/plain" : mime;
        }

        /**
         * Routes the request by its path and catches every exception, so a failure is only logged
         * and no response is written.
         */
        @Override
        public void run() {
            try {
                RequestPath path = request.getPath();
                // Directory plus name, for example "/plupload/" + "fileupload.do". A null name
                // contributes nothing.
                String upath = path.getDirectory() + (path.getName() != null ? path.getName() : "");
                requestPath = upath;
                if (!requestPath.startsWith("/plupload")) {
                    new DefaultRequestHandler().handle(request, response);
                } else {
                    String p = path.getName();
                    if ("fileupload.do".equals(p)) {
                        if ("POST".equalsIgnoreCase(request.getMethod())) {
                            // When the method is not POST, "dir" is empty, or it is not an
                            // existing directory, run ends without writing any response.
                            String dirName = request.getParameter("dir");
                            if (StringUtils.isNotNull(dirName)) {
                                File dir = new File(dirName);
                                if (dir.exists() && dir.isDirectory()) {
                                    int chunk = 0;
                                    long currentChunkFileSize = 0;
                                    int totalChunkCount = 0;
                                    long totalFileSize = 0;
                                    try {
                                        chunk = parseIntParam(request, "chunk", 0);
                                        // The chunk size is taken from the request's content
                                        // length, not from a form parameter.
                                        currentChunkFileSize = request.getContentLength();
                                        totalChunkCount = parseIntParam(request, "chunks", 0);
                                        totalFileSize = parseLongParam(request, "filesize", 0);
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                    // When "chunks" is absent or 1, every file part is saved
                                    // whole.
                                    boolean isChunkFile = totalChunkCount > 1;
                                    RequestParams rp = request.getParams();
                                    List parts = rp.getParts();
                                    // The "name" field, falling back to "filename", is both the
                                    // target file name and the uploadedSizes key for chunked
                                    // uploads.
                                    String orgFileName = (String) rp.get("name");
                                    if (TextUtils.isEmpty(orgFileName)) {
                                        orgFileName = (String) rp.get("filename");
                                    }
                                    Iterator iterator = parts.iterator();
                                    while (iterator.hasNext()) {
                                        // Checked before each part. Leaving here writes no
                                        // response.
                                        if (!HttpServerService.isRunning())
                                            return;
                                        UploadPart part = (UploadPart) iterator.next();
                                        if (part.isFile()) {
                                            if (isChunkFile) {
                                                // Chunk 0 starts a fresh tally and drops the entries
                                                // of every other name as well.
                                                if (chunk == 0) {
                                                    uploadedSizes.clear();
                                                }
                                                long prevUploadSize = 0;
                                                if (uploadedSizes.containsKey(orgFileName)) {
                                                    try {
                                                        // Unboxes the stored Long. Any failure leaves
                                                        // prevUploadSize at 0.
                                                        prevUploadSize = (long) uploadedSizes.get(orgFileName);
                                                    } catch (Exception e) {
                                                        LogUtil.e(e);
                                                    }
                                                }
                                                long fsize = saveUploadedChunk(part, dir, orgFileName, chunk, currentChunkFileSize, totalChunkCount, totalFileSize, prevUploadSize);
                                                if (fsize > 0) {
                                                    // Running total across chunks: after a
                                                    // 1,048,576-byte chunk 0, chunk 1 receives 1,048,576
                                                    // as prevUploadSize.
                                                    uploadedSizes.put(orgFileName, prevUploadSize + fsize);
                                                }
                                                //last chunk
                                                if (chunk + 1 >= totalChunkCount) {
                                                    uploadedSizes.clear();
                                                }
                                            } else {
                                                // Without a "filesize" parameter, the request's
                                                // content length is used as the progress
                                                // denominator.
                                                if (totalFileSize == 0)
                                                    totalFileSize = request.getContentLength();
                                                saveUploadedFile(part, dir, totalFileSize);
                                            }
                                        }
                                    }
                                    // Replies through sendFile with an empty path. Opening it
                                    // fails, so the 404 text from the catch branch is what gets
                                    // written.
                                    File f = new File("");
                                    sendFile(request, response, f);
                                    return;
                                }
                            }
                        }
                    } else {
                        // The whole request path is appended to rootDir, so "/plupload/js/x.js" is
                        // read from rootDir/plupload/js/x.js.
                        File f = new File(AppPaths.rootDir, requestPath);
                        sendFile(request, response, f);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Pairs three servlet names with their classes.
     */
    protected static ServletMapping[] servlets = {
            new ServletMapping("FileListServlet", FileListServlet.class),
            new ServletMapping("DownloadFileServlet", DownloadFileServlet.class),
            new ServletMapping("FileUploadServlet", FileUploadServlet.class)
    };
}
