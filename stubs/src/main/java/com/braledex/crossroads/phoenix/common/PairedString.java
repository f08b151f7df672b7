// Stand-in for the Iris framework: fields and their values, side by side.
package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;

public class PairedString {

    private final ArrayList<String> fields = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();

    public void add(final String field, final String value) {
        fields.add(field);
        values.add(value);
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
