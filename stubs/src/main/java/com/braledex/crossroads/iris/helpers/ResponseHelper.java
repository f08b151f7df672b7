// Stand-in for the Iris framework: wraps a reply's data for the endpoint.
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

public final class ResponseHelper {

    private ResponseHelper() {
    }

    /** The endpoints pass null, false and false for the middle arguments; this stand-in has no use for them. */
    public static ResponseObject getResponseObjectFiles(final HTTPMessage message, final String file,
            final boolean option1, final boolean option2, final byte[] data) {
        return new ResponseObject(data);
    }
}
