/*
 * Tests an endpoint that turns its query fields into an event. Through the in-process host over
 * HTTP it checks the /AA reply and the event queued in IrisHost.EVENTS: its service-name prefix,
 * the decoded and XML-escaped fields, a fixed subRequestType and all forty TLBF fields. A direct
 * call then points the service at a port with nothing listening and checks that the
 * ConnectException is reported in the header fields.
 */
package com.braledex.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.braledex.crossroads.iris.servers.IrisHost;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;

public class SDSDynamicSMSServiceTest {

    private static IrisHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new IrisHost(0);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void postsTheFieldsAsAnEventAndAccepts() throws Exception {
        IrisHost.EVENTS.clear();
        final String reply;
        // Fees+%26+%3Ccharges%3E decodes to "Fees & <charges>". The host drops __prefer=xml before
        // the endpoint sees the fields, because its key starts with "__".
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + host.getPort()
                + "/ZVREST/ZV_SDSDynamicSMSService?TLBID_tellerID=T042&TLBREM1_rEMARKS=Fees+%26+%3Ccharges%3E"
                + "&TLBF01_singleFl1=AED%2B250&TLBF12_singleFl12=%2B971500&CNREQTYP_requestType=STMT&__prefer=xml")
                .openStream(), "UTF-8")) {
            reply = in.useDelimiter("\\A").next();
        }
        assertTrue(reply, reply.contains("<I13MSTA_messageStatus>/AA</I13MSTA_messageStatus>"));
        final String event = IrisHost.EVENTS.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event reached /eventsproc.nio", event);
        // The host builds each event as the X-DSP-ServiceName header, a space, then the posted
        // body.
        assertTrue(event, event.startsWith("ZV_SDSDynamicSMSService <message>"));
        for (final String element : new String[] {"<TLBID_tellerID>T042<",
            "<TLBREM1_rEMARKS>Fees &amp; &lt;charges&gt;</TLBREM1_rEMARKS>", "<CNREQTYP_requestType>STMT<",
            "<ISREQTYP_subRequestType>EVTJAVAEP<", "<TLBF01_singleFl1>AED 250<", "<TLBF12_singleFl12>+971500<"}) {
            assertTrue(element + " in " + event, event.contains(element));
        }
        // Every TLBF01 to TLBF40 element must be present, including ones the query never sent. The
        // code has two digits but the long name does not: for j = 7 the element is
        // <TLBF07_singleFl7>.
        for (int j = 1; j <= 40; j++) {
            assertTrue("TLBF" + j, event.contains(String.format("<TLBF%02d_singleFl%d>", j, j)));
        }
        // The host skips keys starting with "__", so "prefer" must appear nowhere in the event.
        assertEquals("prefer is an option of the host", -1, event.indexOf("prefer"));
    }

    @Test
    public void declinesWithTheExceptionWhenNothingListens() throws Exception {
        final int port;
        // Binding a ServerSocket to port 0 and closing it at once leaves a port that was just
        // free, so the connection is refused unless another process takes that port first.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final HashMap<String, String> answer = new SDSDynamicSMSService()
                .execute(new ServerEPJAVARequest(new HashMap<String, String>(), port)).getMappedData();
        assertEquals(".DPC9998", answer.get("message/header/I13MSTA"));
        assertTrue(answer.get("message/header/HDRRE3"), answer.get("message/header/HDRRE3").contains("ConnectException"));
        // Only a "(" is required in HDRRE4 and HDRRE5, not their exact text.
        assertTrue(answer.get("message/header/HDRRE4").contains("("));
        assertTrue(answer.get("message/header/HDRRE5").contains("("));
    }
}
