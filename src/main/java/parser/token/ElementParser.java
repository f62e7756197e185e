package parser.token;

import com.elvalio.http.util.CharArrayBuffer;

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
