package xml;

/**
 * Reads values out of the XML texts the servers send, by their markers.
 */
public class XmlUtils {

    /**
     * @return the text between the first open marker and the close marker after it, or null
     * when either is absent
     */
    public static String getBetween(String text, String open, String close) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf(open);
        if (start < 0) {
            return null;
        }
        start += open.length();
        // Close is searched for only after the open marker. Example:
        // getBetween("<a>1</a><a>2</a>", "<a>", "</a>") gives "1".
        int end = text.indexOf(close, start);
        if (end < 0) {
            return null;
        }
        return text.substring(start, end);
    }

    /**
     * @return the value written after key up to the separator, or null when either is absent
     */
    public static String extractValue(String text, String key, String separator) {
        // Same as getBetween: key is the open marker and separator the close one.
        return getBetween(text, key, separator);
    }
}
