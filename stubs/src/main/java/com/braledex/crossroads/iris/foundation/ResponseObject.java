// Stand-in for the Iris framework: the data of a reply.
package com.braledex.crossroads.iris.foundation;

public class ResponseObject {

    private final byte[] data;

    public ResponseObject(final byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
