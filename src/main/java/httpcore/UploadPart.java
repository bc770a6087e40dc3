package httpcore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a multipart/form-data body: a file (kept in a temporary file) or a text field.
 */
public class UploadPart {
    final String name;
    final String fileName;
    final File file;
    final byte[] value;

    UploadPart(String name, String fileName, File file, byte[] value) {
        this.name = name;
        this.fileName = fileName;
        this.file = file;
        this.value = value;
    }

    public boolean isFile() {
        return fileName != null;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public InputStream getInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : new ByteArrayInputStream(value);
    }
}
