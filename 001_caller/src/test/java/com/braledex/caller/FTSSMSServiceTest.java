/*
 * Tests an endpoint through the in-process IrisHost over HTTP and by direct calls. For FTS0001 the
 * reply must carry status /AA and a Success description, and an event with the file's details must
 * reach /eventsproc.nio, where the host queues it in IrisHost.EVENTS. For FTS9999 the reply must
 * carry the lookup's code and reason. Two direct calls then point the service's local port at
 * sockets that never answer or close without replying, and check the .DPC9992 answers.
 */
package com.braledex.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.braledex.crossroads.iris.servers.IrisHost;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;

public class FTSSMSServiceTest {

    private static IrisHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 lets the system pick a free port; getPort later reads the one actually bound.
        host = new IrisHost(0);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    private static String call(final String fileId) throws Exception {
        // The fileId is appended without URL encoding, so callers must pass ids that need no
        // escaping.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + host.getPort()
                + "/ZVREST/FTSSMSService?WSREQTYP_requestType=STMT&WSFILEID_fileId=" + fileId).openStream(), "UTF-8")) {
            // The "\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body would throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void sendsTheFileDetailsOnAndSucceeds() throws Exception {
        // EVENTS is static and shared by every test in the JVM, so an event left over from another
        // test could otherwise be polled here.
        IrisHost.EVENTS.clear();
        final String reply = call("FTS0001");
        assertTrue(reply, reply.contains("<I13MSTA_messageStatus>/AA</I13MSTA_messageStatus>"));
        assertTrue(reply, reply.contains("<WSRSPCOD_responseCode>/AA</WSRSPCOD_responseCode>"
                + "<WSRSPDES_responseDescription>Success</WSRSPDES_responseDescription>"));
        // The event arrives on a server thread, so poll waits up to five seconds; null means none
        // came.
        final String event = IrisHost.EVENTS.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event reached /eventsproc.nio", event);
        // The ampersand is expected as &amp; because the event body is XML.
        for (final String element : new String[] {"<CNREQTYP_requestType>STMT<", "<TLBF21_singleFl21>CBU20261201001<",
            "<TLBF22_singleFl22>Gulf Trade Bank<", "<TLBF26_singleFl26>Ahmed Salem &amp; Sons LLC<",
            "<TLBF02_singleFl2>BNK014<", "<TLBF10_singleFl10>20261201<"}) {
            assertTrue(element + " in " + event, event.contains(element));
        }
    }

    @Test
    public void declinesAnUnknownFileWithTheReason() throws Exception {
        final String reply = call("FTS9999");
        assertTrue(reply, reply.contains("<I13MSTA_messageStatus>.DPC9998</I13MSTA_messageStatus>"));
        assertTrue(reply, reply.contains("<WSRSPCOD_responseCode>DD0404</WSRSPCOD_responseCode>"
                + "<WSRSPDES_responseDescription>No SMS details for file FTS9999</WSRSPDES_responseDescription>"));
    }

    @Test
    public void answersTimeoutWhenTheLocalPortNeverAnswers() throws Exception {
        // The socket is bound but never accepts, yet the system still completes the connection in
        // its backlog, so the service connects and then waits until its read times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The request has no fields and carries the silent port as its local port, so the
            // service calls that port instead of the host.
            final HashMap<String, String> answer = new FTSSMSService().execute(
                    new ServerEPJAVARequest(new HashMap<String, String>(), silent.getLocalPort())).getMappedData();
            assertEquals(".DPC9992", answer.get("message/header/I13MSTA"));
            assertEquals(".DPC9992", answer.get("message/body/WSRSPCOD_responseCode"));
            assertEquals("Read timed out", answer.get("message/header/HDRRE3"));
        }
    }

    @Test
    public void answersNoResponseWhenTheLocalPortClosesWithoutReply() throws Exception {
        try (ServerSocket closing = new ServerSocket(0)) {
            // Accepts one connection, reads header lines up to the blank line that ends the
            // request head, then closes without writing; any exception is ignored.
            new Thread(() -> {
                try (Socket peer = closing.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                } catch (final Exception e) {
                }
            }).start();
            final HashMap<String, String> answer = new FTSSMSService().execute(
                    new ServerEPJAVARequest(new HashMap<String, String>(), closing.getLocalPort())).getMappedData();
            assertEquals(".DPC9992", answer.get("message/header/I13MSTA"));
            assertEquals("No response from /DDREST/DD26113_UAEPGSDynamicSMSDetailService",
                    answer.get("message/body/WSRSPDES_responseDescription"));
        }
    }
}
