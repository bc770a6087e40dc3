package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

/**
 * The lines of a long text, one row each, read from the 1000-line chunk files that TextSplitTask
 * writes into the viewer's split folder. It shows as many rows as the split has finished, as last
 * handed to it on the UI thread, and keeps the chunk it read last.
 */
public class TextListAdapter extends BaseAdapter {

    static final int CHUNK_LINES = 1000;

    private final ActText.TextLoader data;
    private final LayoutInflater inflater;
    private int chunkNo = -1;
    private List<String> chunk;
    /** The rows shown; set on the UI thread only, as ListView requires. */
    private int count;

    public TextListAdapter(Context context, ActText.TextLoader data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    public ActText.TextLoader getData() {
        return data;
    }

    @Override
    public int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getItem(int position) {
        int no = position / CHUNK_LINES;
        if (no != chunkNo) {
            chunk = readChunk(new File(data.actText.splitDir, String.valueOf(no)));
            chunkNo = no;
        }
        int index = position % CHUNK_LINES;
        return index < chunk.size() ? chunk.get(index) : "";
    }

    private static List<String> readChunk(File file) {
        List<String> lines = new ArrayList<String>(CHUNK_LINES);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        return lines;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, false);
    }

    /**
     * A row with the line number and the line; for print it is black on white.
     */
    public View getItemView(int position, View convertView, ViewGroup parent, boolean forPrint) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.act_text_row, parent, false);
        TextView lineNoTv = view.findViewById(R.id.lineNoTv);
        TextView lineTv = view.findViewById(R.id.lineTv);
        lineNoTv.setText(String.valueOf(position + 1));
        lineTv.setText(getItem(position));
        if (forPrint) {
            lineNoTv.setTextColor(Color.DKGRAY);
            lineTv.setTextColor(Color.BLACK);
        }
        return view;
    }
}
