// Stand-in for the Iris framework: parses an HTTP head (the request line and the header lines).
package com.braledex.crossroads.phoenix.parser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HTTPParser {

    private final HashMap<String, String> values = new HashMap<String, String>();
    private final String method;
    private final String uri;
    private final String parameters;
    private final String version;

    /** Header names are kept in lower case. The endpoints pass null as the second argument; this stand-in has no use for it. */
    public HTTPParser(final byte[] head, final byte[] data) {
        final String[] lines = new String(head, StandardCharsets.UTF_8).split("\r\n");
        final String[] first = lines[0].split(" ", 3);
        final String target = first.length > 1 ? first[1] : "";
        final int query = target.indexOf('?');
        method = first[0];
        uri = query < 0 ? target : target.substring(0, query);
        parameters = query < 0 ? null : target.substring(query + 1);
        version = first.length > 2 ? first[2] : null;
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon > 0) {
                values.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    public String getMethod() {
        return method;
    }

    /** The path, without the query. */
    public String getURI() {
        return uri;
    }

    /** The raw query string, or null. */
    public String getParameters() {
        return parameters;
    }

    public String getVersion() {
        return version;
    }

    public String getHost() {
        return values.get("host");
    }

    public boolean isKeepAlive() {
        return "keep-alive".equalsIgnoreCase(values.get("connection"));
    }

    /** The Content-Type before its ';'. */
    public String getContentType() {
        final String type = values.get("content-type");
        return type == null ? null : type.split(";", 2)[0].trim();
    }

    /** The Content-Type after its ';', or null. */
    public String getContentTypeAdditional() {
        final String type = values.get("content-type");
        return type == null || type.indexOf(';') < 0 ? null : type.substring(type.indexOf(';') + 1).trim();
    }

    public String getUserAgent() {
        return values.get("user-agent");
    }

    public String getAcceptEncoding() {
        return values.get("accept-encoding");
    }

    public String getContentEncoding() {
        return values.get("content-encoding");
    }

    public String getRange() {
        return values.get("range");
    }

    public String getRequestedWith() {
        return values.get("x-requested-with");
    }

    public String getMaxAllowedPerRequest() {
        return values.get("x-max-allowed-per-request");
    }

    public String getSenderInfo() {
        return values.get("x-sender-info");
    }

    public String getCorrelationID() {
        return values.get("x-correlation-id");
    }

    public String getMessageId() {
        return values.get("x-message-id");
    }

    public String getMessageSequence() {
        return values.get("x-message-sequence");
    }

    public String getReturnQueue() {
        return values.get("x-return-queue");
    }

    public String getDSPParameters() {
        return values.get("x-dsp-parameters");
    }
}
