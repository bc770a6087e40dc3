/*
 * The finger painting tool's start screen: it opens a new painting (FingerPaint), and lists the
 * paintings saved in Pictures/Zipper, newest first; a tapped one opens in FingerPaint to paint on.
 */
package org.test.flashtest.fingerpainter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

public class FingerPaintListActivity extends MyAppCompatActivity {
    private final ArrayList<File> paintings = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint_list);
        findViewById(R.id.paint_new).setOnClickListener(v -> startActivity(new Intent(this, FingerPaint.class)));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.paint_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, FingerPaint.class)
                .putExtra(FingerPaint.EXTRA_IMAGE_PATH, paintings.get(position).getPath())));
    }

    /** Read again each time, so a painting just saved in FingerPaint is there on the way back. */
    @Override
    protected void onResume() {
        super.onResume();
        File[] files = FingerPaint.saveFolder().listFiles(File::isFile);
        paintings.clear();
        paintings.addAll(Arrays.asList(files != null ? files : new File[0]));
        Collections.sort(paintings, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        adapter.clear();
        for (File file : paintings) {
            adapter.add(file.getName());
        }
    }
}
