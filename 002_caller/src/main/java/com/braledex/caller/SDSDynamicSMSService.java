/*
 * Turns an endpoint request's mapped fields into an XML message, posts it over HTTP to a loopback
 * port taken from the request, and answers with the original fields plus a status code.
 * processHashMap builds the body. getRESTRequest wraps it in an HTTPMessage by parsing a
 * hand-built header block. sendAndReceiveHTTP then sends it with HTTPClient and closes the client.
 * The send result and any caught exception decide between the accept and decline status. On
 * decline, the exception text and the top stack frames go into three header fields.
 */
package com.braledex.caller;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class SDSDynamicSMSService extends ServerEPJAVAAbstract {

	public void initialize() throws Exception {

	}

	/**
	 * Every request goes to processHashMap; initialize and shutdown do nothing.
	 */
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		return processHashMap(cr);
	}

	/*
	 * EDIT THIS IF YOU WANT TO PROCESS A SERVER EP REQUEST
	 */
	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
		// now and timeout are reset on each pass, with timeout set five seconds after now.
		long now = 0, timeout = 0;
		boolean isConnect = false;
		// nodes fixes the loop to a single pass, so only case 0 runs and one message is sent.
		int localPort = 0, nodes = 1;
		HTTPMessage oreqs = null;
		String msta = null;
		HashMap<String, String> hresp = new HashMap<String, String>();
		boolean exc = false;
		String[] respDes = new String[3];
		HashMap<String, String> hmap_init = null;
		// With a null request the port stays 0 and an empty map is used, so every element below
		// holds the text null.
		if (cr != null) {
			hmap_init = cr.getMappedData();
			localPort = cr.getLocalPort();
		} else {
			hmap_init = new HashMap<String, String>();
		}

		try {
			for (int i = 0; i < nodes; i++) {
				now = System.currentTimeMillis();
				timeout = now + 5000;
				switch (i) {
				case 0:
					StringBuilder sb = new StringBuilder();
					sb.append("<message>");

					sb.append("<header></header>");
					sb.append("<body>");
					// Keys are slash paths into the incoming message; escapeXml turns a missing
					// key into the literal text null, because String.valueOf yields "null" for a
					// null string.
					sb.append("<TLBID_tellerID>" + escapeXml(hmap_init.get("message/body/TLBID_tellerID"))
							+ "</TLBID_tellerID>");
					sb.append("<TLBTCD_transactionCode>"
							+ escapeXml(hmap_init.get("message/body/TLBTCD_transactionCode"))
							+ "</TLBTCD_transactionCode>");
					sb.append("<TLBTDT_transactionDate>"
							+ escapeXml(hmap_init.get("message/body/TLBTDT_transactionDate"))
							+ "</TLBTDT_transactionDate>");
					sb.append("<TLBCUD_controlunit>"
							+ escapeXml(hmap_init.get("message/body/TLBCUD_controlunit"))
							+ "</TLBCUD_controlunit>");
					sb.append("<TLBREM1_rEMARKS>"
							+ escapeXml(hmap_init.get("message/body/TLBREM1_rEMARKS"))
							+ "</TLBREM1_rEMARKS>");
					sb.append("<T6CRDNO_cardNumber>"
							+ escapeXml(hmap_init.get("message/body/T6CRDNO_cardNumber"))
							+ "</T6CRDNO_cardNumber>");
					sb.append("<D8REQTYP_requestType>"
							+ escapeXml(hmap_init.get("message/body/D8REQTYP_requestType"))
							+ "</D8REQTYP_requestType>");
					sb.append("<CNREQTYP_requestType>"
							+ escapeXml(hmap_init.get("message/body/CNREQTYP_requestType"))
							+ "</CNREQTYP_requestType>");
					// The sub-request type is fixed here rather than read from the input.
					sb.append("<ISREQTYP_subRequestType>EVTJAVAEP"
							+ "</ISREQTYP_subRequestType>");

					String tlbf = null;
					String hvalue = null;
					// Builds forty single-field elements, and j below 10 gets a zero pad: j=7
					// gives TLBF07_singleFl7, and j=12 gives TLBF12_singleFl12.
					for (int j = 1; j <= 40; j++) {
						if (j < 10)
							tlbf = "TLBF0";
						else
							tlbf = "TLBF";
						hvalue = hmap_init.get("message/body/" + tlbf + j + "_singleFl" + j);
						// Plus signs become spaces only when the first one sits past index 0:
						// "A+B" becomes "A B", while "+A+B" is kept as is.
						if (hvalue != null && hvalue.indexOf("+") > 0)
							hvalue = hvalue.replace("+", " ");
						sb.append("<" + tlbf + j + "_singleFl" + j + ">" + escapeXml(hvalue) +
								"</" + tlbf + j + "_singleFl" + j + ">");
					}

					sb.append("</body>");
					sb.append("</message>");
					// getRESTRequest strips the leading slash, so the request line reads POST
					// /eventsproc.nio.
					oreqs = this.getRESTRequest("/eventsproc.nio",
							StringTools.toByteArray(sb.toString()), "text/xml;charset=UTF-8", now,
							timeout);
					break;
				}
				// Runs after the switch on each pass, so it sends the oreqs built in that pass.
				isConnect = this.sendAndReceiveHTTP(oreqs, localPort);
			}

		} catch (Exception e) {
			exc = true;
			respDes[0] = e.toString();
			// remaining slots get the top stack trace frames
			StackTraceElement[] ste = e.getStackTrace();
			// Slots 1 and 2 take stack frames 0 and 1.
			for (int k = 1, l = 0; k < respDes.length; k++, l++) {
				respDes[k] = ste[l].toString();
			}
		}

		// The response echoes every input field, and the header puts below override any field with
		// the same key.
		hresp.putAll(hmap_init);

		// Accept needs both a true result from sendAndReceiveHTTP and no caught exception.
		if (isConnect && !exc) {
			msta = "/AA";// accept
		} else {
			msta = ".DPC9998";// Decline

			hresp.put("message/header/HDRRE3", respDes[0]);
			hresp.put("message/header/HDRRE4", respDes[1]);
			hresp.put("message/header/HDRRE5", respDes[2]);
		}

		hresp.put("message/header/I13MSTA", msta);
		return new ServerEPJAVAResponse(hresp, false);
	}

	/*
	 * FORM REST REQUESTS
	 * use HTTP Message and fill with appropriate content
	 */
	private final HTTPMessage getRESTRequest(String ep, byte[] body, String type, long now,
			long timeout) throws Exception {
		// The remote address and port are fixed loopback values stored on the message.
		String remoteip = "127.0.0.1", remoteport = "0";
		StringBuilder sb_head = new StringBuilder();
		sb_head.append("POST /" + (ep.startsWith("/") ? ep.substring(1) : ep) + " HTTP/1.1" + "\r\n");
		sb_head.append("Host: localhost" + "\r\n");
		sb_head.append("Content-Length: " + body.length + "\r\n");
		sb_head.append("Content-Type: " + type + "\r\n");
		sb_head.append("Connection: keep-alive" + "\r\n");
		// The thread id tags the request, and sendAndReceiveHTTP copies this header to the
		// outgoing call.
		sb_head.append("X-Requested-With: JavaEP [" + Long.toString(Thread.currentThread().getId()) + "] " + "\r\n");

		// Parsing the header text supplies the host, URI, method, content type and other
		// HTTPMessage fields; the same header bytes and the body are also stored on the message.
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);

		HashMap<String, String> hhttp = parser.getValues();
		return new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(),
						parser.getURI(), parser.getVersion(), parser.getMethod(),
						parser.getAcceptEncoding(), parser.getContentType(),
						parser.getContentTypeAdditional(), parser.getContentEncoding(),
						parser.getRange(), parser.getParameters(), now, timeout, remoteip, remoteport,
						null, null, parser
								.getRequestedWith(), parser.getMaxAllowedPerRequest(), parser
								.getSenderInfo(), parser.getCorrelationID(), parser.getMessageId(),
						parser.getMessageSequence(), parser.getReturnQueue(), parser
								.getDSPParameters(), hhttp, null, StringTools
								.toByteArray(sb_head.toString()), body);
	}

	private final boolean sendAndReceiveHTTP(HTTPMessage ohttp, int localPort) throws Exception {
		boolean isConnect = false;
		HTTPClient client = null;
		HashMap<String, String> hparm = new HashMap<String, String>();
		// Any query parameters are split on & and =, and a leading & or ? is removed from each
		// key.
		String uri_ = ohttp.getParameters();
		if (uri_ != null && uri_.length() > 0) {
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields(), avalues_ = paired.getValues();
			String key = null, val = null;
			for (int n = 0; n < afields_.size(); n++) {
				key = afields_.get(n);
				val = avalues_.get(n);
				if (key.startsWith("&"))
					key = key.substring(1);
				else if (key.startsWith("?"))
					key = key.substring(1);
				hparm.put(key, val);
			}
		}
		HashMap<String, String> hhead = new HashMap<String, String>();
		hhead.put("X-Requested-With", ohttp.getHeader("X-Requested-With"));
		try {
			String method = "GET";
			// A POST with length, type, agent and service headers is used only when a body exists;
			// otherwise a bare GET is sent.
			if (ohttp.getData() != null && ohttp.getData().length > 0) {
				method = "POST";
				hhead.put("Content-Length", Integer.toString(ohttp.getData().length));
				hhead.put("Content-Type", ohttp.getContentType());
				hhead.put("User-Agent", "SilverlakeDSP/1.0");
				hhead.put("X-DSP-ServiceName", "ZV_SDSDynamicSMSService");
			}
			client = new HTTPClient("127.0.0.1", localPort,
                    false, 2000, 3000);
			HTTPMessage oresp =
					client.writeAndRead(ohttp.getHost(), ohttp.getURI(), hparm, hhead, method, ohttp
							.getData(), false, true);

			// isConnect becomes true only when writeAndRead returns null, so a non-null reply
			// leaves it false.
			if (oresp == null)
				isConnect = true;

		} catch (Exception ex) {
			// Exceptions reach the caller after finally closes the client, and processHashMap
			// turns them into a decline.
			throw ex;
		} finally {
			if (client != null) {
				// Close failures are swallowed so they cannot replace the result or the original
				// exception.
				try {
					client.close();
				} catch (Exception e) {
				}
				client = null;
			}
		}
		return isConnect;
	}

	private static String escapeXml(String value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void shutdown() throws Exception {
	}

}
