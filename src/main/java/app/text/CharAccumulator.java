/*
 * Growable char buffer that collects characters one at a time and turns them into a String on
 * demand.
 */
package app.text;

public class CharAccumulator {
    protected String cachedString;
    protected char[] chars;
    protected int length;

    public CharAccumulator() {
        this(16);
    }

    public CharAccumulator(int capacity) {
        chars = new char[capacity];
    }

    public void append(char c) {
        ensureCapacity(length + 1);
        //save to length and add 1
        chars[length++] = c;
        cachedString = null;
    }

    public void clear() {
        cachedString = null;
        length = 0;
    }

    protected void ensureCapacity(int capacity) {
        if (chars.length < capacity) {
            // Grows to at least double the old size, so appending n characters copies the array
            // only about log2(n) times; e.g. capacity 16 becomes 32 when the 17th char arrives.
            char[] newChars = new char[Math.max(capacity, chars.length * 2)];
            System.arraycopy(chars, 0, newChars, 0, length);
            chars = newChars;
        }
    }

    public int length() {
        return length;
    }

    public String toString() {
        // An empty accumulator yields null rather than an empty string.
        if (length <= 0) {
            return null;
        }

        if (cachedString != null) {
            return cachedString;
        }

        //from 0 to length
        cachedString = new String(chars, 0, length);
        return cachedString;
    }
}
