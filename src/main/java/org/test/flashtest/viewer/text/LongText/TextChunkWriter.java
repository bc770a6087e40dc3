package org.test.flashtest.viewer.text.LongText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines of one chunk of a long text and writes them to a chunk file, one line per
 * line, in UTF-8; TextListAdapter reads them back.
 */
class TextChunkWriter {

    private final List<String> lines = new ArrayList<String>();
    int lineCount;

    void addLine(String line) {
        lines.add(line);
        lineCount = lines.size();
    }

    void save(File file) throws IOException {
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                out.write(line);
                out.write('\n');
            }
        } finally {
            out.close();
        }
    }

    void clear() {
        lines.clear();
        lineCount = 0;
    }
}
