/*
 * Base for simple text parsers. setText copies the input into a reusable char buffer, then calls
 * onPrepare and onParse. Subclasses implement these by advancing position through buffer with
 * helpers such as consume. The buffer may be longer than the text, so reading is bounded by
 * textLength, not buffer.length.
 */
package app.text;

public abstract class TextScanner {
    protected char[] buffer;
    protected int position;
    protected int textLength;

    protected TextScanner() {
        buffer = new char[0];
    }

    protected boolean isDigit(char c) {
        return c <= '9' && '0' <= c;
    }

    protected void ensureCapacity(int capacity) {
        if (buffer.length < capacity) {
            // Old contents are not copied because setText overwrites the buffer from index 0 right
            // after.
            buffer = new char[Math.max(capacity, buffer.length * 2)];
        }
    }

    public void setText(String text) {
        if (text == null) return;

        ensureCapacity(text.length());
        textLength = text.length();
        text.getChars(0, textLength, buffer, 0);
        onPrepare();
        onParse();
    }

    protected boolean consume(String content) {
        int length = content.length();
        if (position + length > textLength)
            return false;

        for (int index = 0; index < length; index++) {
            if (toLowerChar(content.charAt(index)) != toLowerChar(buffer[position + index])) {
                return false;
            }
        }

        position += length;
        return true;
    }

    protected abstract void onParse();

    protected abstract void onPrepare();

    protected boolean isWhitespace(char c) {
        return (c == '\r') || (c == '\t') || (c == ' ') || (c == '\n');
    }

    protected char toLowerChar(char c) {
        return (c >= 'A') && (c <= 'Z') ? (char) (c + 32) : c;
    }
}
