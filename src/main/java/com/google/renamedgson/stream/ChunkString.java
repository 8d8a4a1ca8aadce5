package com.google.renamedgson.stream;

/**
 * A string builder for log lines, bounded to the capacity it is made with: text appended past the
 * capacity is dropped. {@link #burnAfterReading()} hands back the text and empties the builder, so
 * one instance can build the next line.
 */
public final class ChunkString {

    private final int capacity;
    private final StringBuilder text;

    public ChunkString(int capacity) {
        this.capacity = capacity;
        this.text = new StringBuilder(capacity);
    }

    public ChunkString append(CharSequence s, int start, int end) {
        int room = capacity - text.length();
        if (room > 0 && s != null) {
            text.append(s, start, Math.min(end, start + room));
        }
        return this;
    }

    public ChunkString append(Object o) {
        String s = String.valueOf(o);
        return append(s, 0, s.length());
    }

    public ChunkString append(char c) {
        if (text.length() < capacity) {
            text.append(c);
        }
        return this;
    }

    public String burnAfterReading() {
        String s = text.toString();
        text.setLength(0);
        return s;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
