// Stand-in for the Iris framework: an element of a parsed XML document.
package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLElement {

    private final Element element;
    private final String path;

    public XMLElement(final Element element, final String parentPath) {
        this.element = element;
        this.path = parentPath == null ? element.getTagName() : parentPath + "/" + element.getTagName();
    }

    /** The first child element of that name, or null. */
    public XMLElement getChild(final String name) {
        for (final XMLElement child : getChildren()) {
            if (child.element.getTagName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public ArrayList<XMLElement> getChildren() {
        final ArrayList<XMLElement> children = new ArrayList<XMLElement>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(new XMLElement((Element) n, path));
            }
        }
        return children;
    }

    public String getValue() {
        return element.getTextContent();
    }

    /** Element names from the root, joined by '/'. */
    public String getPath() {
        return path;
    }
}
