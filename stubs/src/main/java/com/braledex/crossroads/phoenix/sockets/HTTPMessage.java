// Stand-in for the Iris framework: an HTTP message, keeping what the endpoints read back.
package com.braledex.crossroads.phoenix.sockets;

import java.util.HashMap;

public class HTTPMessage {

    private final String host;
    private final String uri;
    private final String contentType;
    private final String parameters;
    private final HashMap<String, String> headers;
    private final byte[] data;

    /** Takes the message as the endpoints build it; what is not read back is not kept. */
    public HTTPMessage(final String host, final boolean keepAlive, final String userAgent, final String uri,
            final String version, final String method, final String acceptEncoding, final String contentType,
            final String contentTypeAdditional, final String contentEncoding, final String range,
            final String parameters, final long now, final long timeout, final String remoteIp,
            final String remotePort, final Object unused1, final Object unused2, final String requestedWith,
            final String maxAllowedPerRequest, final String senderInfo, final String correlationId,
            final String messageId, final String messageSequence, final String returnQueue,
            final String dspParameters, final HashMap<String, String> headers, final Object unused3,
            final byte[] head, final byte[] data) {
        this.host = host;
        this.uri = uri;
        this.contentType = contentType;
        this.parameters = parameters;
        this.headers = headers;
        this.data = data;
    }

    public String getHost() {
        return host;
    }

    public String getURI() {
        return uri;
    }

    public String getParameters() {
        return parameters;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHeader(final String name) {
        return headers == null ? null : headers.get(name.toLowerCase());
    }

    /** The body. */
    public byte[] getData() {
        return data;
    }
}
