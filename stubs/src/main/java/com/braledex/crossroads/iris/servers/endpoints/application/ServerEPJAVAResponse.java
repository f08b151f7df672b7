// Stand-in for the Iris framework: an endpoint's answer, read back by the host.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVAResponse {

    private final HashMap<String, String> mappedData;

    /** The endpoints pass false as the second argument; this stand-in has no use for it. */
    public ServerEPJAVAResponse(final HashMap<String, String> mappedData, final boolean option) {
        this.mappedData = mappedData;
    }

    public HashMap<String, String> getMappedData() {
        return mappedData;
    }
}
