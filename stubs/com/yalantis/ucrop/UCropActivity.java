/*
 * Stand-in for uCrop's crop screen (see UCrop.java): shows the picked picture under a bar in the
 * asked colours; the bar's button writes it as a JPEG of the asked quality to the output file Uri (the
 * editor asks a free-style crop, so the whole picture is kept) and answers RESULT_OK with that
 * Uri; Back cancels.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) {
            Toast.makeText(this, "Cannot read the picture", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.STATUS_BAR_COLOR, 0xFF000000));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setTextColor(intent.getIntExtra(UCrop.Options.WIDGET_COLOR, 0xFFFFFFFF));
        done.setBackgroundColor(intent.getIntExtra(UCrop.Options.TOOLBAR_COLOR, 0xFF333333));
        done.setOnClickListener(v -> writeAndFinish());
        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        image.setBackgroundColor(intent.getIntExtra(UCrop.Options.ACTIVE_COLOR, 0xFF000000) & 0x33FFFFFF);
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void writeAndFinish() {
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        int quality = getIntent().getIntExtra(UCrop.Options.QUALITY, 90);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            // A failed write answers RESULT_CANCELED here, while uCrop answers its own error
            // result code and puts the error in the result intent.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        finish();
    }
}
