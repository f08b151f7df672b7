// Stand-in for the Iris host: loads the endpoints named in iris-endpoints.properties, serves them over HTTP on
// 127.0.0.1 and answers their maps as XML; also stands in for the events processor at /eventsproc.nio.
package com.braledex.crossroads.iris.servers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IrisHost {

    /** The events posted to /eventsproc.nio, each as its X-DSP-ServiceName, a space and its body. */
    public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

    /** The header fields, by code, with the long name the reply carries. */
    private static final String[] HEADER = {"I13MSTA_messageStatus", "HDRCD1_responseCode1",
        "HDRRE1_responseError1", "HDRRE3_responseError3", "HDRRE4_responseError4", "HDRRE5_responseError5"};

    private final Map<String, ServerEPJAVAAbstract> endpoints = new HashMap<String, ServerEPJAVAAbstract>();
    private final HttpServer server;

    public IrisHost(final int port) throws Exception {
        final Properties paths = new Properties();
        try (InputStream in = IrisHost.class.getResourceAsStream("/iris-endpoints.properties")) {
            paths.load(in);
        }
        for (final String path : paths.stringPropertyNames()) {
            try {
                final ServerEPJAVAAbstract endpoint = (ServerEPJAVAAbstract) Class.forName(paths.getProperty(path))
                        .getDeclaredConstructor().newInstance();
                endpoint.initialize();
                endpoints.put(path, endpoint);
            } catch (final ClassNotFoundException e) {
                System.out.println("Not on the class path, not served: " + path + " " + e.getMessage());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() throws Exception {
        server.stop(0);
        for (final ServerEPJAVAAbstract endpoint : endpoints.values()) {
            endpoint.shutdown();
        }
    }

    private void handle(final HttpExchange exchange) {
        try {
            final String path = exchange.getRequestURI().getPath();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            if (path.equals("/eventsproc.nio")) {
                final String event = exchange.getRequestHeaders().getFirst("X-DSP-ServiceName") + " "
                        + new String(body.toByteArray(), StandardCharsets.UTF_8);
                System.out.println("Event: " + event);
                EVENTS.add(event);
                reply(exchange, 200, "");
            } else if (!endpoints.containsKey(path)) {
                reply(exchange, 404, "No endpoint at " + path);
            } else {
                final HashMap<String, String> data = new HashMap<String, String>();
                final String query = exchange.getRequestURI().getRawQuery();
                for (final String pair : query == null ? new String[0] : query.split("&")) {
                    final String[] field = pair.split("=", 2);
                    if (!field[0].startsWith("__")) {
                        data.put("message/body/" + field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
                    }
                }
                reply(exchange, 200, toXml(endpoints.get(path).execute(new ServerEPJAVARequest(data, getPort()))
                        .getMappedData()));
            }
        } catch (final Exception e) {
            e.printStackTrace();
            reply(exchange, 500, e.toString());
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String text) {
        final byte[] bytes = StringTools.toByteArray(text);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            out.write(bytes);
        } catch (final Exception e) {
            // The caller posted and left (an event is sent without waiting for the reply).
        }
    }

    /** The header from its layout, every field present; each other key under message/ split on '/' into elements. */
    @SuppressWarnings("unchecked")
    static String toXml(final Map<String, String> map) {
        final StringBuilder sb = new StringBuilder("<message><header>");
        for (final String field : HEADER) {
            element(sb, field, escape(map.get("message/header/" + field.substring(0, field.indexOf('_')))));
        }
        sb.append("</header>");
        final TreeMap<String, Object> tree = new TreeMap<String, Object>();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().startsWith("message/") && !entry.getKey().startsWith("message/header/")) {
                final String[] names = entry.getKey().substring("message/".length()).split("/");
                TreeMap<String, Object> node = tree;
                for (int i = 0; i < names.length - 1; i++) {
                    node = (TreeMap<String, Object>) node.computeIfAbsent(names[i], k -> new TreeMap<String, Object>());
                }
                node.put(names[names.length - 1], entry.getValue());
            }
        }
        return write(sb, tree).append("</message>").toString();
    }

    @SuppressWarnings("unchecked")
    private static StringBuilder write(final StringBuilder sb, final TreeMap<String, Object> node) {
        for (final Map.Entry<String, Object> entry : node.entrySet()) {
            element(sb, entry.getKey(), entry.getValue() instanceof TreeMap
                    ? write(new StringBuilder(), (TreeMap<String, Object>) entry.getValue()).toString()
                    : escape((String) entry.getValue()));
        }
        return sb;
    }

    private static void element(final StringBuilder sb, final String name, final String content) {
        sb.append('<').append(name).append('>').append(content).append("</").append(name).append('>');
    }

    private static String escape(final String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(final String[] args) throws Exception {
        final IrisHost host = new IrisHost(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Iris host stand-in serving " + host.endpoints.keySet() + " on 127.0.0.1:" + host.getPort());
    }
}
