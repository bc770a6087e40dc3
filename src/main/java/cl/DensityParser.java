/*
 * parse walks the XML events once, putting the name and ppi of each device start tag into a map,
 * and it closes the stream whether or not parsing succeeds.
 */
package cl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the table of known screen densities (raw ruler_default_density):
 * {@code <device name="Build.DEVICE" ppi="445"/>} elements, giving device name to pixels per inch.
 */
public class DensityParser {

    public HashMap<String, Integer> parse(InputStream in) throws XmlPullParserException, IOException {
        HashMap<String, Integer> densities = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Elements other than device are passed over, and a repeated device name keeps the
                // last ppi read.
                if (event == XmlPullParser.START_TAG && "device".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    String ppi = parser.getAttributeValue(null, "ppi");
                    if (name == null || ppi == null) {
                        throw new XmlPullParserException("device without name or ppi", parser, null);
                    }
                    // The ppi text is trimmed, so " 445 " gives 445; non-numeric text throws
                    // NumberFormatException out of parse.
                    densities.put(name, Integer.valueOf(ppi.trim()));
                }
            }
        } finally {
            in.close();
        }
        return densities;
    }
}
