package parser.token;

import org.apache.http.HeaderElement;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Interface for parsing formatted header elements.
 **/
public interface ElementParser {

    /**
     * Parses formatted header element and returns it in parsed form. Receives
     * the whole header element in a buffer as well as a cursor instance
     * identifying the bounds of the header element within the buffer.
     */
    HeaderElement parseElement(CharArrayBuffer buf, ParserCursor cursor);

}
