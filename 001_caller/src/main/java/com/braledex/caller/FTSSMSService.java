package com.braledex.caller;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps no fields and initialize and shutdown do nothing, so every execute call works only on its
 * own locals.
 */
public class FTSSMSService extends ServerEPJAVAAbstract {

    @Override
    public void initialize() throws Exception {
    }

    @Override
    public ServerEPJAVAResponse execute(final ServerEPJAVARequest cr) throws Exception {
        return this.processHashMap(cr);
    }

    /**
     * Returns the caller's mapped data plus reply headers and result fields. Only
     * SocketTimeoutException is turned into an error status here; any other exception, such as a
     * missing XML child, propagates out of execute.
     */
    private ServerEPJAVAResponse processHashMap(final ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hmap_init = new HashMap<String, String>();
        long now = 0;
        long timeout = 0;

        HTTPMessage oreqs = null;
        ResponseObject oresp = null;
        XMLParser xmlp = null;
        ArrayList<XMLParser> aresp = new ArrayList<XMLParser>();

        HashMap<String, String> hmap_final = new HashMap<String, String>();

        int localPort = 0;

        // Number of chained calls; each step index picks one case of the switch below.
        int nodes = 2;
        boolean excep = false;
        // Slot 0 holds the timeout message and slots 1 and 2 the first two stack frames, later
        // copied to HDRRE3 to HDRRE5.
        final String[] aexcep = new String[3];

        String msta = null;
        String respcode = null;
        String respdesc = null;

        // With no request, the map starts empty and localPort stays 0.
        if (cr != null) {
            hmap_init = cr.getMappedData();
            localPort = cr.getLocalPort();
        } else {
            hmap_init = new HashMap<String, String>();
        }

        try {
            for (int i = 0; i < nodes; i++) {
                now = System.currentTimeMillis();
                // Each call gets its own window of 5000 ms from the moment its request is built.
                timeout = now + 5000;
                switch (i) {
                    case 0:
                        // A missing fileId reaches the query as the text "null", because
                        // encodeQueryValue passes it through String.valueOf.
                        oreqs = this.getRESTRequest(new StringBuilder(
                                        "/DDREST/DD26113_UAEPGSDynamicSMSDetailService?").append("FILNAME_outputfilename=").
                                append(encodeQueryValue(hmap_init.get("message/body/WSFILEID_fileId"))).append("&__prefer=xml").toString(),
                                now, timeout);
                        break;
                    // Runs only when the first reply's status started with "/", so aresp.get(0)
                    // exists; each subBody child value becomes one TLBF query field.
                    case 1:
                        // Second call is fed from the subBody of the first response.
                        oreqs = this.getRESTRequest(new StringBuilder(
                                        "/ZVREST/ZV_SDSDynamicSMSService?").append("CNREQTYP_requestType=").
                                append(encodeQueryValue(hmap_init.get("message/body/WSREQTYP_requestType"))).
                                append("&TLBF21_singleFl21=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("CBUREF_cbuaereference").getValue())).
                                append("&TLBF02_singleFl2=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("REQBNK_requestbankcode").getValue())).
                                append("&TLBF22_singleFl22=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("REQNAM_requestbankname").getValue())).
                                append("&TLBF03_singleFl3=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ACCTNO_accountnumber").getValue())).
                                append("&TLBF23_singleFl23=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ACTYPE_accounttype").getValue())).
                                append("&TLBF04_singleFl4=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("CIFNUM_cif").getValue())).
                                append("&TLBF24_singleFl24=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("SNAME_shortname").getValue())).
                                append("&TLBF25_singleFl25=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ACNAME_accountname").getValue())).
                                append("&TLBF26_singleFl26=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ACNAME2_accountname").getValue())).
                                append("&TLBF27_singleFl27=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("IBANNO_ibannumber").getValue())).
                                append("&TLBF28_singleFl28=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("IDNUM_idno").getValue())).
                                append("&TLBF29_singleFl29=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("IDTYP_idtype").getValue())).
                                append("&TLBF30_singleFl30=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("IDVLD_idvalidity").getValue())).
                                append("&TLBF05_singleFl5=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("STARTDT_stmtstartdate").getValue())).
                                append("&TLBF06_singleFl6=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("STARTD7_stmtstartdate").getValue())).
                                append("&TLBF07_singleFl7=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ENDDT6_stmtenddate").getValue())).
                                append("&TLBF08_singleFl8=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("ENDDT7_stmtenddate").getValue())).
                                append("&TLBF09_singleFl9=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("CNSDATE_custconsentobtainedondateyymmdd").getValue())).
                                append("&TLBF10_singleFl10=").append(encodeQueryValue(aresp.get(0).getRootElement().getChild("body").
                                getChild("subBody").getChild("CNSDAT7_custconsentobtainedondateyyyydd").getValue())).
                                append("&__prefer=xml").toString(), now, timeout);
                        break;
                }

                // A null result means no reply came back, and it is treated like a timeout below.
                oresp = this.sendAndReceiveHTTP(oreqs, localPort);

                if (oresp != null) {
                    xmlp = new XMLParser(oresp.getData());
                    aresp.add(xmlp);
                    // The status decides whether the chain goes on; after the loop msta and xmlp
                    // still refer to the last reply parsed.
                    msta = xmlp.getRootElement().getChild("header").getChild("I13MSTA_messageStatus").getValue();
                    // A status not starting with "/" stops the chain, so a failed first call means
                    // the second is never sent.
                    if (!msta.startsWith("/")) {
                        break;
                    }
                } else {
                    // Raising this exception routes a missing reply into the same error path as a
                    // real socket timeout.
                    throw new SocketTimeoutException("No response from " + oreqs.getURI());
                }
            }
        } catch (final SocketTimeoutException e) {
            excep = true;
            aexcep[0] = e.getMessage();
            final StackTraceElement[] ste = e.getStackTrace();
            // i fills slots 1 and 2 while j reads frames 0 and 1, so a three-slot array takes the
            // message and two frames.
            for (int i = 1, j = 0; i < aexcep.length; i++, j++) {
                aexcep[i] = ste[j].toString();
            }
        }

        // Error status .DPC9992 reports the exception message as both description and HDRRE3.
        if (excep) {
            msta = ".DPC9992";
            respcode = msta;
            respdesc = aexcep[0];
            hmap_final.put("message/header/HDRRE3", aexcep[0]);
            hmap_final.put("message/header/HDRRE4", aexcep[1]);
            hmap_final.put("message/header/HDRRE5", aexcep[2]);
        } else {
            // A failing reply keeps its own header code and error text, read from the last reply
            // parsed, and the status is replaced by .DPC9998.
            if (!msta.startsWith("/")) {
                msta = ".DPC9998";
                respcode = xmlp.getRootElement().getChild("header").getChild("HDRCD1_responseCode1").getValue();
                respdesc = xmlp.getRootElement().getChild("header").getChild("HDRRE1_responseError1").getValue();
            } else {
                msta = "/AA";
                respcode = msta;
                respdesc = "Success";
            }

        }

        // Header keys are cut at their first underscore, so a path such as "a/b/X_y" is stored as
        // "a/b/X"; when both replies carry the same header, the second value wins.
        for (final XMLParser resp : aresp) {
            final ArrayList<XMLElement> aheader = resp.getRootElement().getChild("header").getChildren();
            for (final XMLElement header : aheader) {
                hmap_init.put(header.getPath().substring(0,
                        header.getPath().indexOf("_")), header.getValue());
            }
        }
        // Copied after the HDRRE entries, so input or header keys with those names replace them,
        // while the puts that follow replace any input or header value.
        hmap_final.putAll(hmap_init);

        //  Return values.
        hmap_final.put("message/header/I13MSTA", msta);

        // The result code and description are always written, whichever of the three branches set
        // them.
        hmap_final.put("message/body/WSRSPCOD_responseCode", respcode);
        hmap_final.put("message/body/WSRSPDES_responseDescription", respdesc);

        return new ServerEPJAVAResponse(hmap_final, false);
    }

    private static String encodeQueryValue(final String value) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into "+" and escapes "&" and "=", so a value cannot split the
        // query string.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Builds a raw GET request head and parses it back into an HTTPMessage, so the client gets the
     * URI, parameters and headers in parsed form.
     */
    private final HTTPMessage getRESTRequest(final String ep,
            final long now, final long timeout) throws Exception {
        String remoteip = "127.0.0.1";
        String remoteport = "0";

        final StringBuilder sb_head = new StringBuilder();

        // A leading "/" is stripped because "GET /" is already written, and any remaining spaces
        // become "+".
        sb_head.append(new StringBuilder("GET /").append(ep.startsWith("/")
                ? ep.substring(1).replaceAll(" ", "+") : ep.replaceAll(" ", "+")).
                append(" HTTP/1.1").append("\r\n").toString());
        sb_head.append("Host: localhost\r\n");
        sb_head.append("Connection: keep-alive\r\n");
        // The thread id in X-Requested-With goes into the parsed header map, and
        // sendAndReceiveHTTP forwards it.
        sb_head.append(new StringBuilder("X-Requested-With: JavaEP [").
                append(Long.toString(Thread.currentThread().getId())).
                append("] ").append("\r\n").toString());

        final HTTPParser parser = new HTTPParser(
                StringTools.toByteArray(sb_head.toString()), null);

        final HashMap<String, String> hhttp = parser.getValues();

        // now and timeout from the loop go into the message, and the original head bytes are
        // passed along with the parsed fields.
        return new HTTPMessage(parser.getHost(),
                parser.isKeepAlive(), parser.getUserAgent(), parser.getURI(),
                parser.getVersion(), parser.getMethod(), parser.getAcceptEncoding(),
                parser.getContentType(), parser.getContentTypeAdditional(),
                parser.getContentEncoding(), parser.getRange(),
                parser.getParameters(), now, timeout,
                remoteip, remoteport, null, null,
                parser.getRequestedWith(), parser.getMaxAllowedPerRequest(),
                parser.getSenderInfo(), parser.getCorrelationID(),
                parser.getMessageId(), parser.getMessageSequence(),
                parser.getReturnQueue(), parser.getDSPParameters(),
                hhttp, null, StringTools.toByteArray(sb_head.toString()), null);
    }

    /**
     * Sends the message to the local port and returns the reply as a ResponseObject, or null when
     * the client returns no message.
     */
    private final ResponseObject sendAndReceiveHTTP(
            final HTTPMessage ohttp, final int localPort) throws Exception {
        ResponseObject ro = null;
        HTTPClient client = null;

        final HashMap<String, String> hparm = new HashMap<String, String>();

        final String uri_ = ohttp.getParameters();

        // Rebuilds a parameter map from the raw query: pairs split on "&", then each pair on "=".
        if (uri_ != null && uri_.length() > 0) {
            final ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
            final PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
            final ArrayList<String> afields_ = paired.getFields();
            final ArrayList<String> avalues_ = paired.getValues();
            for (int n = 0; n < afields_.size(); n++) {
                String key = afields_.get(n);
                final String val = avalues_.get(n);
                // A leftover "&" or "?" at the start of a name is dropped so keys match the plain
                // field names.
                if (key.startsWith("&")) {
                    key = key.substring(1);
                } else if (key.startsWith("?")) {
                    key = key.substring(1);
                }
                hparm.put(key, val);
            }
        }

        final HashMap<String, String> hhead = new HashMap<String, String>();

        // Only X-Requested-With is copied from the original headers; the others set below depend
        // on whether a body is present.
        hhead.put("X-Requested-With", ohttp.getHeader("X-Requested-With"));

        try {
            String method = "GET";
            // Requests from getRESTRequest carry no body, so they stay GET; a non-empty body
            // switches to POST with its length and content type.
            if (ohttp.getData() != null && ohttp.getData().length > 0) {
                method = "POST";
                hhead.put("Content-Length", Integer.toString(ohttp.getData().length));
                hhead.put("Content-Type", ohttp.getContentType());
            }

            // Always targets the local host; localPort is 0 when execute received no request.
            client = new HTTPClient("127.0.0.1", localPort, false, 2000, 3000);

            final HTTPMessage oresp = client.writeAndRead(ohttp.getHost(),
                    ohttp.getURI(), hparm, hhead, method, ohttp.getData(), true, true);

            if (oresp != null) {
                // Converts the HTTP reply into the ResponseObject whose data processHashMap parses
                // as XML.
                ro = ResponseHelper.getResponseObjectFiles(oresp, null, false, false, oresp.getData());
            }
        } catch (final Exception ex) {
            throw ex;
        } finally {
            // The client is closed even when writeAndRead throws, and a failure while closing is
            // ignored so it cannot hide the first exception.
            if (client != null) {
                try {
                    client.close();
                } catch (final Exception e) {
                }
                client = null;
            }
        }

        // Null here makes processHashMap raise a SocketTimeoutException naming the request URI.
        return ro;
    }

    @Override
    public void shutdown() throws Exception {
    }

}
