/*
 * Static helpers for tokenizing header text held in a CharArrayBuffer, with a ParserCursor marking
 * the current position and upper bound. skipWhitespace and parseToken move the cursor in place, so
 * a caller reads successive pieces by passing the same cursor again. Delimiters are a BitSet of
 * character codes, which newBitSet can build.
 */
package parser.token;

import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

import java.util.BitSet;

/**
 * Internal helper class used for dealing with tokens and delimiters.
 *
 **/
public final class ParserUtils {

	
    public ParserUtils() {
        super();
    }

    /**
     * Each argument is a character code to mark; newBitSet(';', ',') gives parseToken both
     * separators.
     */
    public static BitSet newBitSet(int... b) {
        final BitSet bitSet = new BitSet();
        for (final int element : b) {
            bitSet.set(element);
        }
        return bitSet;
    }

	/**
	 * Only space, tab, CR and LF count as whitespace; any other character is part of a token.
	 */
	public static boolean isWhitespace(final char ch) {
		return ch == ' ' || ch == '\t'  || ch == '\r' || ch == '\n';
	}

    /**
     * Stops at the first non-whitespace character or at the upper bound, so the cursor never moves
     * past the bound.
     */
    public static void skipWhitespace(final CharArrayBuffer buf, final ParserCursor cur) {
        int pos = cur.getPos();
        for (int i = pos; i < cur.getUpperBound(); i++) {
            final char current = buf.charAt(i);
            if (isWhitespace(current)) {
                pos++;
            } else {
                break;
            }
        }
        cur.updatePos(pos);
    }

    /**
     * Reads a token up to the next delimiter, collapsing runs of whitespace
     * between words into a single space.
     */
    public static String parseToken(final CharArrayBuffer buf, final ParserCursor cur, 
            final BitSet delimiters) {
        // Example: "a  b;c" with ';' as delimiter yields "a b" and leaves the cursor on ';', which
        // is not consumed. Leading or trailing whitespace adds nothing, because a space is only
        // added before a later word once dst holds text. With null delimiters the token runs to
        // the upper bound.
        final StringBuilder dst = new StringBuilder();
        boolean whitespace = false;
        while (!cur.atEnd()) {
            final char current = buf.charAt(cur.getPos());
            if (delimiters != null && delimiters.get(current)) {
                break;
            } else if (isWhitespace(current)) {
                skipWhitespace(buf, cur);
                whitespace = true;
            } else {
                if (whitespace && dst.length() > 0) {
                    dst.append(' ');
                }
                // end becomes the first index not copied, so the cursor stops on the whitespace or
                // delimiter that ended the word.
                int end = cur.getPos();
                for (int i = cur.getPos(); i < cur.getUpperBound(); i++) {
                    final char current1 = buf.charAt(i);
                    if ((delimiters != null && delimiters.get(current1))
                       || isWhitespace(current1)) {
                        break;
                    } else {
                        end++;
                    }
                    dst.append(current1);
                }
                cur.updatePos(end);
            }
        }
        return dst.toString();
    }

    

}
