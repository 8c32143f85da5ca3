/*
 * Reads color entries from a compiled XML resource with a pull parser. It opens a record at each
 * color start tag and keeps it once the matching end tag arrives. GetRecords(context, resId) opens
 * the parser through the resource-id overload, hands it to the parser overload, and stores the
 * returned list where the no-argument GetRecords can read it later.
 */
package net.velrirel.framework.Setup;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ColorXmlReader {

    public ArrayList<ColorRecord>           m_ArrayList = new ArrayList<ColorRecord>();

    public ColorXmlReader() {
    }

    public ArrayList<ColorRecord> GetRecords() {
        return  m_ArrayList;
    }

    /**
     * Exceptions are printed and swallowed, which leaves the earlier list in place; a parse that
     * stops with null replaces the list with null.
     */
    public ArrayList<ColorRecord>  GetRecords(Context context, int resId) {
        try {
            m_ArrayList = createFromXml(context, resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return  m_ArrayList;
    }

    public  ArrayList<ColorRecord>    createFromXml(Context context, int id) throws IOException, XmlPullParserException {
        Resources res = context.getResources();
        XmlPullParser parser = res.getXml(id);
        return  createFromXml(context, parser);
    }

    public    ArrayList<ColorRecord>                createFromXml(Context context, XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType;
        ArrayList<ColorRecord> list = new ArrayList<>();
        ColorRecord record = null;

        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("color")) {
                        record = new ColorRecord();
                    } else if (name.equals("name")) {
                        // Reading the name text here consumes it, so it never reaches the TEXT
                        // case, and a name element without text makes the whole parse return null.
                        // For <color><name>Red</name>x</color>, the title is Red and the color is
                        // x.
                        if (parser.next() == XmlPullParser.TEXT) {
                            record.title = parser.getText();
                        } else {
                            return null;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("color") && (record != null)) {
                        list.add(record);
                        record = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    // any other text inside a <color> element is taken as its color value
                    if (record != null) {
                        record.color = parser.getText();
                    }
                    break;
            }
        }
        return list;
    }
}
