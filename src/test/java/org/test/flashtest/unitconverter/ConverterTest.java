/*
 * Exercises the unit converter from the category list through the detail screen's keypad, and also
 * calls the converter tables and number-input helpers directly. openCategory clicks a list row,
 * takes the intent the main activity started and builds the detail activity from it, so the detail
 * gets the same extras a real launch would. select picks units by their shown names and then idles
 * the main looper so the recalculation triggered by the selection runs before results are read.
 */
package org.test.flashtest.unitconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import yi.ConverterFactory;
import yi.NumberInputs;
import yi.UnitConverter;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    private ConverterDetailActivity openCategory(int position) {
        ConverterMainActivity main = Robolectric.buildActivity(ConverterMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.converter_list);
        // Position 0 opens the length converter and position 4 the one with Celsius and
        // Fahrenheit, as the tests below rely on.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ConverterDetailActivity.class, intent).setup().get();
    }

    private static void select(ConverterDetailActivity detail, int spinnerId, String unitName) {
        Spinner spinner = detail.findViewById(spinnerId);
        // There is no break, so if two entries shared a name the last one would be selected; a
        // name that is not found leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (unitName.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ConverterDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void oneInchIsTwoPointFiveFourCentimetres() {
        ConverterDetailActivity detail = openCategory(0);
        assertEquals(detail.getString(R.string.converter_length), detail.getTitle().toString());
        select(detail, R.id.converter_unit_select_source, detail.getString(R.string.converter_unit_in));
        select(detail, R.id.converter_unit_select_target, detail.getString(R.string.converter_unit_cm));

        // Pressing 1 gives the value "1"; inch to centimetre then yields "2.54".
        detail.findViewById(R.id.button1).performClick();
        assertEquals("1", text(detail, R.id.converter_value));
        assertEquals("2.54", text(detail, R.id.converter_result));
    }

    @Test
    public void keypadEditsTheValueByItsRules() {
        ConverterDetailActivity detail = openCategory(4);
        select(detail, R.id.converter_unit_select_source, detail.getString(R.string.converter_unit_celsius));
        select(detail, R.id.converter_unit_select_target, detail.getString(R.string.converter_unit_fahrenheit));

        // The sign key on an empty value shows a lone minus sign, and later digits follow it.
        detail.findViewById(R.id.buttonInv).performClick();
        assertEquals("-", text(detail, R.id.converter_value));
        for (int key : new int[]{R.id.button4, R.id.button0, R.id.buttonPoint, R.id.button0}) {
            detail.findViewById(key).performClick();
        }
        // Keys 4, 0, point, 0 give "-40.0", and -40 °C is -40 °F, shown as "-40" with no decimal
        // part.
        assertEquals("-40.0", text(detail, R.id.converter_value));
        assertEquals("-40", text(detail, R.id.converter_result));

        // C clears the value; 1234 is shown grouped as "1,234", CE removes the last digit to give
        // "123", and 123 × 9/5 + 32 = 253.4 °F.
        detail.findViewById(R.id.buttonC).performClick();
        for (int key : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            detail.findViewById(key).performClick();
        }
        assertEquals("1,234", text(detail, R.id.converter_value));
        detail.findViewById(R.id.buttonCE).performClick();
        assertEquals("123", text(detail, R.id.converter_value));
        assertEquals("253.4", text(detail, R.id.converter_result));
    }

    @Test
    public void unitTablesAndInputRules() {
        UnitConverter temperature = new ConverterFactory().create(ConverterFactory.TEMPERATURE);
        // convert takes a source unit code, a target unit code and the value as text, and returns
        // text without a decimal part for whole results, e.g. "100".
        assertEquals("100", temperature.convert(502, 501, "212"));
        assertEquals("0", temperature.convert(503, 501, "273.15"));

        // A static flag shared by every factory; it is reset right after the Korean names are
        // read, so the next converter and later tests see it off.
        ConverterFactory.isKorean = true;
        String[] korean = new ConverterFactory().create(ConverterFactory.AREA).getUnitNames(RuntimeEnvironment.getApplication());
        ConverterFactory.isKorean = false;
        UnitConverter area = new ConverterFactory().create(ConverterFactory.AREA);
        assertTrue(Arrays.asList(korean).contains(RuntimeEnvironment.getApplication().getString(R.string.converter_unit_pyeong)));
        // -1 from indexOfUnit means that unit code is not in this converter's table.
        assertEquals(-1, area.indexOfUnit(208));

        // normalize turns a fraction into a decimal (1/4 gives 0.25), drops a trailing point, and
        // throws NumberFormatException for a zero denominator.
        assertEquals("0.25", NumberInputs.normalize("1/4"));
        assertEquals("12", NumberInputs.normalize("12."));
        assertThrows(NumberFormatException.class, () -> NumberInputs.normalize("1/0"));
        // A value with eight decimals can still take a digit but one with nine cannot; fifteen
        // integer digits also block further digits.
        assertTrue(NumberInputs.canAppendDigit("0.12345678"));
        assertEquals(false, NumberInputs.canAppendDigit("0.123456789"));
        assertEquals(false, NumberInputs.canAppendDigit("123456789012345"));
        // A bare "0." does not count as zero.
        assertEquals(false, NumberInputs.isZero("0."));
    }

    @Test
    public void detailWithoutATypeCloses() {
        // Only the caption extra is given and no converter type, so the activity finishes during
        // setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConverterDetailActivity.class)
                .putExtra("extra_converter_type_caption", "Length");
        assertTrue(Robolectric.buildActivity(ConverterDetailActivity.class, intent).setup().get().isFinishing());
    }
}
