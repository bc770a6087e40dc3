package coinsinfo;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * Reads the coin table (raw ruler_coins_info): {@code <currency name="..">} elements holding
 * {@code <coin name=".." diameter="mm"/>}. The result maps each currency key to its coins (key to
 * diameter in millimetres), both in file order; the keys name string resources for the labels.
 */
public class CoinsInfoParser {

    public LinkedHashMap<String, LinkedHashMap<String, Float>> parse(InputStream in) throws XmlPullParserException, IOException {
        LinkedHashMap<String, LinkedHashMap<String, Float>> currencies = new LinkedHashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            LinkedHashMap<String, Float> coins = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                if ("currency".equals(parser.getName())) {
                    coins = new LinkedHashMap<>();
                    currencies.put(name, coins);
                } else if ("coin".equals(parser.getName())) {
                    String diameter = parser.getAttributeValue(null, "diameter");
                    if (coins == null || name == null || diameter == null) {
                        throw new XmlPullParserException("coin outside a currency or without name or diameter", parser, null);
                    }
                    coins.put(name, Float.valueOf(diameter.trim()));
                }
            }
        } finally {
            in.close();
        }
        return currencies;
    }
}
