// Stand-in for the Iris framework: the request the host hands to an endpoint.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVARequest {

    private final HashMap<String, String> mappedData;
    private final int localPort;

    /** @param mappedData the request's fields, keyed by path, e.g. message/body/WSFILEID_fileId */
    public ServerEPJAVARequest(final HashMap<String, String> mappedData, final int localPort) {
        this.mappedData = mappedData;
        this.localPort = localPort;
    }

    public HashMap<String, String> getMappedData() {
        return mappedData;
    }

    /** The port the host serves on, where an endpoint calls the other services back. */
    public int getLocalPort() {
        return localPort;
    }
}
