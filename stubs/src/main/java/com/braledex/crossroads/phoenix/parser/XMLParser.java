// Stand-in for the Iris framework: parses an XML document with the JDK's parser.
package com.braledex.crossroads.phoenix.parser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.braledex.crossroads.phoenix.common.XMLElement;

public class XMLParser {

    private final XMLElement root;

    public XMLParser(final byte[] data) throws Exception {
        root = new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(data)).getDocumentElement(), null);
    }

    public XMLElement getRootElement() {
        return root;
    }
}
