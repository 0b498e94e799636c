/*
 * Stand-in for the maker's framework (com.ai.ipu.common): hands the parsing on to dom4j.
 * An element X becomes a map in which X holds the list of its children's maps and X_attr its attributes.
 */
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

    private final Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        document = new SAXReader().read(in);
    }

    public HashMap<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    private HashMap<String, Object> toMap(Element element) {
        HashMap<String, Object> map = new HashMap<>();
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toMap(child));
        }
        Map<String, String> attrs = new HashMap<>();
        for (Attribute attr : element.attributes()) {
            attrs.put(attr.getName(), attr.getValue());
        }
        map.put(element.getName(), children);
        map.put(element.getName() + "_attr", attrs);
        return map;
    }
}
