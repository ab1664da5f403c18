package plugin.debug.mockserver;

/**
 * Removes Java-style comments (// to the end of the line, and block comments) from protocol
 * text, leaving string and character literals untouched.
 */
public class DelCommentsInJava {

    public static String delComments(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            char next = i + 1 < n ? text.charAt(i + 1) : 0;
            if (c == '"' || c == '\'') {
                // Copy the literal up to its closing quote, keeping escaped characters.
                out.append(c);
                i++;
                while (i < n && text.charAt(i) != c) {
                    if (text.charAt(i) == '\\' && i + 1 < n) {
                        out.append(text.charAt(i++));
                    }
                    out.append(text.charAt(i++));
                }
                if (i < n) {
                    out.append(c);
                    i++;
                }
            } else if (c == '/' && next == '/') {
                // Keep the line break so lines stay apart.
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end == -1 ? n : end + 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
