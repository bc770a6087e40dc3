package textutil;

/**
 * Walks the parts of a text between delimiters; unlike StringTokenizer it also gives the empty
 * parts (a leading "/" gives "" first).
 */
public class StringSplitter {
    private final String text;
    private final String delim;
    private int pos = 0;
    private boolean done;

    public StringSplitter(String text, String delim) {
        this.text = text;
        this.delim = delim;
    }

    public boolean hasMoreTokens() {
        return !done;
    }

    public String nextToken() {
        int end = text.indexOf(delim, pos);
        String token;
        if (end < 0) {
            token = text.substring(pos);
            done = true;
        } else {
            token = text.substring(pos, end);
            pos = end + delim.length();
        }
        return token;
    }
}
