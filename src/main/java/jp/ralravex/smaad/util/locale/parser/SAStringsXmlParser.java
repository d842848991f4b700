package jp.ralravex.smaad.util.locale.parser;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Collects string elements into a map from the name attribute to the element's text, ignoring
 * other elements. The name is remembered at the start tag and used at the matching end tag. A
 * repeated name keeps the last value, and a string element without a name attribute is stored
 * under a null key.
 */
public class SAStringsXmlParser extends SAAbstractXmlParser {
    private HashMap map = new HashMap();
    private String name = "";

    @Override
    protected void endElement(String elementName, String textData) {
        if ("string".equalsIgnoreCase(elementName)) {
            map.put(name, textData);
        }
    }

    /**
     * パース結果取得
     * @return HashMap
     */
    public HashMap getMap() {
        return map;
    }

    @Override
    protected void startElement(String elementName, Attributes attributes) {
        if ("string".equalsIgnoreCase(elementName)) {
            name = attributes.getValue("name");
        }
    }
}
