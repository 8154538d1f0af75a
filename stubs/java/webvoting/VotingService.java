package webvoting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the remote voting web service, which can't be reached from here: a small SOAP
 * service on this machine with one operation, RegisterRemote(remoteId, studentId). It remembers
 * which student holds which remote and answers "Status=Registered Code=0" for a new pair,
 * "Status=Duplicate Code=6" for the same pair again and "Status=InUse Code=7" when another student
 * holds the remote. Start: java -cp target/classes webvoting.VotingService [port] (default 8099).
 */
public class VotingService {
	private static final String NS = "urn:webvoting";
	private static final String PATH = "/webservice/webvoting.asmx";

	/**
	 * Registrations live only in this map, keyed by the upper-cased remote id, and are gone once
	 * the process stops.
	 */
	private final Map<String, String> _holders = new HashMap<String, String>();

	public static HttpServer start(int port) throws IOException {
		// The server binds to the loopback address only, so unlike the remote service it answers
		// callers on this machine alone. A port of 0 lets the system pick a free port, which the
		// caller reads from the returned server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		VotingService service = new VotingService();
		server.createContext(PATH, exchange -> service.handle(exchange, server.getAddress().getPort()));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Voting service stand-in at http://localhost:" + server.getAddress().getPort() + PATH);
	}

	private void handle(HttpExchange exchange, int port) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			reply(exchange, 200, wsdl("http://localhost:" + port + PATH));
			return;
		}
		String remoteId, studentId;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			remoteId = text(request, "remoteId");
			studentId = text(request, "studentId");
		} catch (Exception e) {
			reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
			return;
		}
		reply(exchange, 200, envelope("<RegisterRemoteResponse xmlns=\"" + NS + "\"><RegisterRemoteResult>"
				+ escape(register(remoteId, studentId)) + "</RegisterRemoteResult></RegisterRemoteResponse>"));
	}

	private synchronized String register(String remoteId, String studentId) {
		String holder = _holders.putIfAbsent(remoteId.toUpperCase(), studentId);
		if (holder == null)
			return "Status=Registered Code=0";
		return holder.equals(studentId) ? "Status=Duplicate Code=6" : "Status=InUse Code=7";
	}

	private static String text(Document request, String name) {
		NodeList nodes = request.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0)
			throw new IllegalArgumentException("RegisterRemote needs " + name);
		return nodes.item(0).getTextContent().trim();
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String wsdl(String address) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\">"
				+ "<types><xsd:schema targetNamespace=\"" + NS + "\" elementFormDefault=\"qualified\">"
				+ "<xsd:element name=\"RegisterRemote\"><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name=\"remoteId\" type=\"xsd:string\"/><xsd:element name=\"studentId\" type=\"xsd:string\"/>"
				+ "</xsd:sequence></xsd:complexType></xsd:element>"
				+ "<xsd:element name=\"RegisterRemoteResponse\"><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name=\"RegisterRemoteResult\" type=\"xsd:string\"/>"
				+ "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>"
				+ "<message name=\"RegisterRemoteSoapIn\"><part name=\"parameters\" element=\"tns:RegisterRemote\"/></message>"
				+ "<message name=\"RegisterRemoteSoapOut\"><part name=\"parameters\" element=\"tns:RegisterRemoteResponse\"/></message>"
				+ "<portType name=\"WebVotingSoap\"><operation name=\"RegisterRemote\">"
				+ "<input message=\"tns:RegisterRemoteSoapIn\"/><output message=\"tns:RegisterRemoteSoapOut\"/></operation></portType>"
				+ "<binding name=\"WebVotingSoap\" type=\"tns:WebVotingSoap\">"
				+ "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>"
				+ "<operation name=\"RegisterRemote\"><soap:operation soapAction=\"" + NS + "/RegisterRemote\" style=\"document\"/>"
				+ "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>"
				+ "<service name=\"WebVoting\"><port name=\"WebVotingSoap\" binding=\"tns:WebVotingSoap\">"
				+ "<soap:address location=\"" + address + "\"/></port></service></definitions>";
	}
}
