/*
 * The unit converter's start screen: a list of the converter categories. A tap opens
 * ConverterDetailActivity for that category, with its caption as the title.
 */
package org.test.flashtest.unitconverter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import yi.ConverterFactory;

public class ConverterMainActivity extends MyAppCompatActivity {

    /**
     * Parallel to the captions: the type id of each category for ConverterFactory.create.
     */
    private static final int[] TYPE_IDS = {ConverterFactory.LENGTH, ConverterFactory.AREA,
            ConverterFactory.VOLUME, ConverterFactory.WEIGHT, ConverterFactory.TEMPERATURE,
            ConverterFactory.SPEED};
    private static final int[] CAPTIONS = {R.string.converter_length, R.string.converter_area,
            R.string.converter_volume, R.string.converter_weight, R.string.converter_temperature,
            R.string.converter_speed};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converter_main);

        final String[] captions = new String[CAPTIONS.length];
        for (int i = 0; i < captions.length; i++) {
            captions[i] = getString(CAPTIONS[i]);
        }
        ListView list = findViewById(R.id.converter_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captions));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ConverterDetailActivity.class);
            intent.putExtra("extra_converter_type_caption", captions[position]);
            intent.putExtra("extra_converter_type_id", TYPE_IDS[position]);
            startActivity(intent);
        });
    }
}
