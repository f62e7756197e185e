/*
 * Shares fixed SIP header names, method names, URI pieces and SDP line prefixes as ByteArray
 * constants, so message code can refer to them without building them each time. Every field is
 * static and final and is assigned once in the static initializer, which runs when the class is
 * first used.
 */
package app.sip;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class SipTokens {

    /**
     * Header name up to and including the colon, with no following space; toHeader and fromHeader
     * have the same form.
     */
    public static final ByteArray cseqHeader;
    /**
     * Bare method name with no trailing space or URI.
     */
    public static final ByteArray inviteMethod;
    public static final ByteArray toHeader;
    /**
     * Includes the leading space that separates a display name from the bracketed SIP URI.
     */
    public static final ByteArray angleSipStart;
    /**
     * Parameter name with its equals sign; the tag value follows directly.
     */
    public static final ByteArray tagParam;
    /**
     * Separator between the user and host parts of a SIP URI.
     */
    public static final ByteArray atSign;
    public static final ByteArray callIdHeader;
    /**
     * Differs from callIdHeader only in the case of the final letter and is kept as its own
     * constant.
     */
    public static final ByteArray callIdLowerHeader;
    /**
     * Header name followed directly by the opening of a bracketed SIP URI.
     */
    public static final ByteArray toSipUriHeader;
    /**
     * SDP media line for message sessions, with the trailing space before the port.
     */
    public static final ByteArray messageMediaLine;
    public static final ByteArray fromHeader;
    /**
     * Separator that ends a header name and splits a URI's scheme, host and port.
     */
    public static final ByteArray colon;
    /**
     * Start of a BYE request line up to the request URI scheme.
     */
    public static final ByteArray byeRequestLine;
    public static final ByteArray viaHeader;
    public static final ByteArray maxForwardsHeader;
    /**
     * Unlike viaHeader and maxForwardsHeader, this carries a trailing space after the colon.
     */
    public static final ByteArray routeHeader;
    /**
     * SDP connection line prefix for an IPv4 address, which follows directly.
     */
    public static final ByteArray connectionLine;

    static {
        // Because the fields are static and final, the language requires each to be assigned
        // exactly once in this block.
        new ByteArray("STUN2=");
        new ByteArray("SIP/2.0");
        new ByteArray("SIP/2.0 ");
        cseqHeader = new ByteArray("CSeq:");
        new ByteArray("REGISTER");
        inviteMethod = new ByteArray("INVITE");
        toHeader = new ByteArray("To:");
        new ByteArray("<sip:");
        angleSipStart = new ByteArray(" <sip:");
        tagParam = new ByteArray("tag=");
        atSign = new ByteArray("@");
        new ByteArray("*");
        callIdHeader = new ByteArray("Call-ID:");
        new ByteArray("Call-ID: ");
        callIdLowerHeader = new ByteArray("Call-Id:");
        new ByteArray("Record-Route: ");
        new ByteArray("BYE");
        new ByteArray("CANCEL");
        new ByteArray("PUBLISH");
        new ByteArray("SIP-ETag:");
        new ByteArray("Expires:");
        new ByteArray("X-iTelSwitchPlusProfilePicture");
        new ByteArray("hash:");
        new ByteArray("SUBSCRIBE");
        new ByteArray("Event: Group Chat");
        toSipUriHeader = new ByteArray("To: <sip:");
        new ByteArray("X-iTelSwitchPlusAdditionalToList: ");
        new ByteArray("INFO");
        new ByteArray("UPDATE");
        new ByteArray("MESSAGE");
        new ByteArray("m=message");
        messageMediaLine = new ByteArray("m=message ");
        fromHeader = new ByteArray("From:");
        colon = new ByteArray(":");
        new ByteArray(">");
        new ByteArray(";");
        new ByteArray("Contact:");
        new ByteArray("NOTIFY");
        new ByteArray("Event: ");
        new ByteArray("Content-Type: ");
        new ByteArray("Subscription-State: ");
        new ByteArray("<icon>");
        new ByteArray("presence");
        new ByteArray("application/pidf+xml");
        new ByteArray("<note>");
        new ByteArray("</note>");
        new ByteArray("<im:im>");
        new ByteArray("</im:im>");
        new ByteArray("<basic>");
        new ByteArray("</basic>");
        new ByteArray("<contact priority=\"1\">>");
        new ByteArray("</contact>");
        new ByteArray("open");
        new ByteArray("closed");
        new ByteArray("X-Member-Status: 1");
        new ByteArray("X-Member-Status: 0");
        new ByteArray("Expires:0");
        new ByteArray("ACK");
        new ByteArray("OPTIONS");
        new ByteArray("Reason: SIP");
        new ByteArray("X-iTelSwitchPlus: Rate=");
        new ByteArray("realm=");
        new ByteArray("opaque=");
        new ByteArray("nonce=");
        new ByteArray("qop=");
        new ByteArray("branch=");
        byeRequestLine = new ByteArray("BYE sip:");
        new ByteArray("CANCEL sip:");
        viaHeader = new ByteArray("Via:");
        maxForwardsHeader = new ByteArray("Max-Forwards:");
        routeHeader = new ByteArray("Route: ");
        new ByteArray("Min-Expires: ");
        new ByteArray("Expires: ");
        new ByteArray("expires=");
        new ByteArray("Total-Limit=");
        new ByteArray("Currency=");
        new ByteArray("PortaBilling:");
        new ByteArray("available-funds:");
        new ByteArray("Balance:");
        connectionLine = new ByteArray("c=IN IP4 ");
        new ByteArray("m=audio ");
        new ByteArray("a=rtpmap:96 telephone-event/8000");
        new ByteArray("m=video ");
        new ByteArray("h264/90000");
        new ByteArray("h263-1998/90000");
        new ByteArray("h263/90000");
        new ByteArray("Rate=");
        new ByteArray("iTelSwitchPlus:");
        new ByteArray("Timestamp: ");
        new ByteArray("Event: uninstalled");
    }
}
