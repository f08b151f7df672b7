// Stand-in for the Iris framework: a socket client that writes one HTTP/1.1 request and reads its reply.
package com.braledex.crossroads.phoenix.sockets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;

public class HTTPClient {

    private Socket socket;

    /** Connects within connectTimeout ms; a read that waits longer than readTimeout ms throws SocketTimeoutException. */
    public HTTPClient(final String ip, final int port, final boolean ssl, final int connectTimeout,
            final int readTimeout) throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), connectTimeout);
        if (ssl) {
            socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, ip, port, true);
        }
        socket.setSoTimeout(readTimeout);
    }

    /**
     * Writes the request, the parameters put back after '?' as they came (already encoded).
     * Returns the reply when read is true, else null once written; null too when the peer closes without
     * sending a byte. The endpoints pass true as the last argument; this stand-in has no use for it.
     */
    public HTTPMessage writeAndRead(final String host, final String uri, final HashMap<String, String> params,
            final HashMap<String, String> headers, final String method, final byte[] data, final boolean read,
            final boolean option) throws Exception {
        final StringBuilder sb = new StringBuilder(method).append(' ').append(uri);
        String separator = "?";
        for (final Map.Entry<String, String> param : params.entrySet()) {
            sb.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = "&";
        }
        sb.append(" HTTP/1.1\r\nHost: ").append(host).append("\r\n");
        for (final Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        final OutputStream out = socket.getOutputStream();
        out.write(StringTools.toByteArray(sb.append("\r\n").toString()));
        if (data != null) {
            out.write(data);
        }
        out.flush();
        if (!read) {
            return null;
        }
        final InputStream in = new BufferedInputStream(socket.getInputStream());
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int tail = 0; tail != 0x0D0A0D0A; ) {
            final int b = in.read();
            if (b < 0) {
                if (head.size() == 0) {
                    return null;
                }
                throw new java.io.EOFException("Connection closed before the reply's head ended");
            }
            head.write(b);
            tail = (tail << 8) | b;
        }
        // The status line stands where a request line would; only the header lines are read from it.
        final HTTPParser parser = new HTTPParser(head.toByteArray(), null);
        final String length = parser.getValues().get("content-length");
        final byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(in).readFully(body);
        return new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(), uri,
                parser.getVersion(), method, parser.getAcceptEncoding(), parser.getContentType(),
                parser.getContentTypeAdditional(), parser.getContentEncoding(), parser.getRange(), null, 0, 0,
                null, null, null, null, parser.getRequestedWith(), parser.getMaxAllowedPerRequest(),
                parser.getSenderInfo(), parser.getCorrelationID(), parser.getMessageId(),
                parser.getMessageSequence(), parser.getReturnQueue(), parser.getDSPParameters(),
                parser.getValues(), null, head.toByteArray(), body);
    }

    public void close() throws Exception {
        socket.close();
    }
}
