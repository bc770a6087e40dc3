/*
 * The units of one converter category. Each unit is a linear map to the category's base unit,
 * base = value * factor + offset (the offset is 0 except for temperatures), so any two units
 * convert through the base. getUnitNames and getUnitIds are parallel arrays in table order.
 */
package yi;

import android.content.Context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

public class UnitConverter {
    private static final MathContext PRECISION = new MathContext(20);

    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<Integer> nameRes = new ArrayList<>();
    private final ArrayList<BigDecimal> factors = new ArrayList<>();
    private final ArrayList<BigDecimal> offsets = new ArrayList<>();
    private final int defaultSourceUnit;
    private final int defaultTargetUnit;

    UnitConverter(int defaultSourceUnit, int defaultTargetUnit) {
        this.defaultSourceUnit = defaultSourceUnit;
        this.defaultTargetUnit = defaultTargetUnit;
    }

    UnitConverter unit(int id, int nameResId, String factor) {
        return unit(id, nameResId, factor, "0");
    }

    UnitConverter unit(int id, int nameResId, String factor, String offset) {
        ids.add(id);
        nameRes.add(nameResId);
        factors.add(new BigDecimal(factor));
        offsets.add(new BigDecimal(offset));
        return this;
    }

    public String[] getUnitNames(Context context) {
        String[] names = new String[nameRes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(nameRes.get(i));
        }
        return names;
    }

    public int[] getUnitIds() {
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public int getDefaultSourceUnit() {
        return defaultSourceUnit;
    }

    public int getDefaultTargetUnit() {
        return defaultTargetUnit;
    }

    /**
     * The position of the unit in the arrays, -1 if this category has no such unit.
     */
    public int indexOfUnit(int id) {
        return ids.indexOf(id);
    }

    /**
     * Converts a plain decimal value (see NumberInputs.normalize); the result has at most 15
     * significant digits and no trailing zeros, e.g. 1 inch to centimetres gives "2.54".
     *
     * @throws NumberFormatException with a readable message for a value that is no number
     */
    public String convert(int fromId, int toId, String value) {
        int from = indexOfUnit(fromId);
        int to = indexOfUnit(toId);
        if (from < 0 || to < 0) {
            throw new NumberFormatException("Unknown unit");
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Not a number: " + value);
        }
        BigDecimal base = number.multiply(factors.get(from), PRECISION).add(offsets.get(from), PRECISION);
        BigDecimal result = base.subtract(offsets.get(to), PRECISION).divide(factors.get(to), PRECISION);
        return result.round(new MathContext(15)).stripTrailingZeros().toPlainString();
    }
}
