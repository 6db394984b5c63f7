package netscape.server.applet;

/**
 * Stand-in for the Netscape server's URIUtil, which no registry serves: only the call that the
 * servlet makes.
 */
public class URIUtil {

    /**
     * Decodes the %XX escapes of a URI part; everything else, '+' included, is kept as it is.
     */
    public static String urlUnescape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1
                    && Character.digit(s.charAt(i + 2), 16) != -1) {
                c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            }
            out.append(c);
        }
        return out.toString();
    }
}
