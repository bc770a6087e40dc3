/*
 * The unit tables of the converter categories. Factors give one unit in the category's base unit
 * (metre, square metre, litre, gram, kelvin, metre per second). With isKorean the traditional
 * Korean units (ja, pyeong, geun, don) are listed as well.
 */
package yi;

import org.dalvero.zipperplus7.R;

/**
 * Every create call builds a new UnitConverter. isKorean is read at that moment, so a converter
 * that already exists keeps the units it was built with.
 */
public class ConverterFactory {
    /**
     * The category ids that create takes. Each category's unit ids are its id times 100 plus a
     * running number, for example 101 to 109 for LENGTH.
     */
    public static final int LENGTH = 1;
    public static final int AREA = 2;
    public static final int VOLUME = 3;
    public static final int WEIGHT = 4;
    public static final int TEMPERATURE = 5;
    public static final int SPEED = 6;

    /**
     * Only create reads this flag. When it is false the Korean ids are missing from the table, so
     * indexOfUnit(109) gives -1 and UnitConverter.convert throws "Unknown unit".
     */
    public static boolean isKorean;

    /**
     * @throws IllegalArgumentException for a type id that is none of the categories above
     */
    public UnitConverter create(int typeId) {
        UnitConverter converter;
        switch (typeId) {
            case LENGTH:
                // The constructor takes the default source and target ids, here km to cm. Each
                // factor string becomes an exact BigDecimal, so 1 mi to km is 1609.344 / 1000 =
                // 1.609344.
                converter = new UnitConverter(104, 102)
                        .unit(101, R.string.converter_unit_mm, "0.001")
                        .unit(102, R.string.converter_unit_cm, "0.01")
                        .unit(103, R.string.converter_unit_m, "1")
                        .unit(104, R.string.converter_unit_km, "1000")
                        .unit(105, R.string.converter_unit_in, "0.0254")
                        .unit(106, R.string.converter_unit_ft, "0.3048")
                        .unit(107, R.string.converter_unit_yd, "0.9144")
                        .unit(108, R.string.converter_unit_mi, "1609.344");
                if (isKorean) {
                    // This unit is added after the others, so it comes last in getUnitIds and
                    // getUnitNames. The factor has 20 significant digits, the precision
                    // UnitConverter computes with.
                    converter.unit(109, R.string.converter_unit_ja, "0.30303030303030303030");
                }
                return converter;
            case AREA:
                // The defaults are m² to ft². 1 m² is 1 / 0.09290304, which rounds to
                // 10.7639104167097 ft² at 15 significant digits.
                converter = new UnitConverter(202, 206)
                        .unit(201, R.string.converter_unit_cm2, "0.0001")
                        .unit(202, R.string.converter_unit_m2, "1")
                        .unit(203, R.string.converter_unit_ha, "10000")
                        .unit(204, R.string.converter_unit_km2, "1000000")
                        .unit(205, R.string.converter_unit_in2, "0.00064516")
                        .unit(206, R.string.converter_unit_ft2, "0.09290304")
                        .unit(207, R.string.converter_unit_acre, "4046.8564224");
                if (isKorean) {
                    converter.unit(208, R.string.converter_unit_pyeong, "3.3057851239669421488");
                }
                return converter;
            case VOLUME:
                // The defaults are litres to gal. 10 L is 10 / 3.785411784, shown as
                // 2.64172052358148 gal.
                return new UnitConverter(302, 307)
                        .unit(301, R.string.converter_unit_ml, "0.001")
                        .unit(302, R.string.converter_unit_l, "1")
                        .unit(303, R.string.converter_unit_m3, "1000")
                        .unit(304, R.string.converter_unit_floz, "0.0295735295625")
                        .unit(305, R.string.converter_unit_cup, "0.2365882365")
                        .unit(306, R.string.converter_unit_pint, "0.473176473")
                        .unit(307, R.string.converter_unit_gal, "3.785411784");
            case WEIGHT:
                // The defaults are kg to lb. 1 kg is 1000 g / 453.59237 g, shown as
                // 2.20462262184878 lb.
                converter = new UnitConverter(403, 406)
                        .unit(401, R.string.converter_unit_mg, "0.001")
                        .unit(402, R.string.converter_unit_g, "1")
                        .unit(403, R.string.converter_unit_kg, "1000")
                        .unit(404, R.string.converter_unit_t, "1000000")
                        .unit(405, R.string.converter_unit_oz, "28.349523125")
                        .unit(406, R.string.converter_unit_lb, "453.59237");
                if (isKorean) {
                    // Both Korean weight units are added together and after lb, so the table ends
                    // with 407 and then 408.
                    converter.unit(407, R.string.converter_unit_geun, "600")
                            .unit(408, R.string.converter_unit_don, "3.75");
                }
                return converter;
            // The offset is added after the factor. 212 °F gives 212 × 0.5555… + 255.3722… =
            // 373.15 K, and then (373.15 − 273.15) / 1 = 100 °C. The defaults are Celsius to
            // Fahrenheit, and kelvin keeps offset 0.
            case TEMPERATURE:
                // F: (f - 32) * 5/9 + 273.15 kelvin.
                return new UnitConverter(501, 502)
                        .unit(501, R.string.converter_unit_celsius, "1", "273.15")
                        .unit(502, R.string.converter_unit_fahrenheit, "0.55555555555555555556", "255.37222222222222222222")
                        .unit(503, R.string.converter_unit_kelvin, "1");
            case SPEED:
                // The defaults are km/h to mph. 100 km/h becomes 27.777… m/s in the base unit, and
                // dividing by 0.44704 shows 62.1371192237334 mph.
                return new UnitConverter(602, 603)
                        .unit(601, R.string.converter_unit_mps, "1")
                        .unit(602, R.string.converter_unit_kmh, "0.27777777777777777778")
                        .unit(603, R.string.converter_unit_mph, "0.44704")
                        .unit(604, R.string.converter_unit_knot, "0.51444444444444444444")
                        .unit(605, R.string.converter_unit_fps, "0.3048");
            default:
                // Any id other than 1 to 6 ends here, so no converter is returned for it.
                throw new IllegalArgumentException("unknown converter type " + typeId);
        }
    }
}
