/*
 * Builds and scans byte text in place: the append methods grow arr as needed, and indexOf and
 * getStrValueUptoSlashR search the first length bytes. One buffer is meant for reuse: reset clears
 * it without freeing arr, and value targets are appended to rather than overwritten.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer for building and reading SIP and SDP text without copying it into
 * strings.
 */
public class ByteArray {
    /**
     * Only the first length bytes are valid; arr may be larger.
     */
    public byte[] arr;
    public int length;

    public ByteArray() {
        arr = new byte[256];
    }

    /**
     * The array fits exactly, so the first append here always grows it.
     */
    public ByteArray(String text) {
        arr = text.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public ByteArray(byte[] bytes, int length) {
        // Copies the bytes, so later changes to the source do not show here.
        arr = Arrays.copyOf(bytes, length);
        this.length = length;
    }

    public void reset() {
        // Keeps the array, so the next appends reuse its capacity.
        length = 0;
    }

    public ByteArray append(byte[] bytes, int offset, int count) {
        if (length + count > arr.length) {
            // Doubles, or grows to the exact need when doubling is not enough: at size 256 with
            // length 250, adding 20 gives 512. A zero-size array always takes the exact need.
            arr = Arrays.copyOf(arr, Math.max(arr.length * 2, length + count));
        }
        System.arraycopy(bytes, offset, arr, length, count);
        length += count;
        return this;
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, 0, other.length);
    }

    public ByteArray append(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return append(bytes, 0, bytes.length);
    }

    /** The first position at or after from where token starts, or -1. */
    public int indexOf(ByteArray token, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= length - token.length; i++) {
            for (int j = 0; j < token.length; j++) {
                if (arr[i + j] != token.arr[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Appends to value what follows the first key in this buffer, without leading spaces, up to
     * the end of its line (\r or \n) and at most maxLength bytes. Returns false where the key is
     * absent.
     */
    public boolean getStrValueUptoSlashR(ByteArray key, ByteArray value, int maxLength) {
        int start = indexOf(key, 0);
        if (start < 0) {
            return false;
        }
        // Skips the key, then any spaces after it.
        start += key.length;
        while (start < length && arr[start] == ' ') {
            start++;
        }
        int end = start;
        while (end < length && end - start < maxLength && arr[end] != '\r' && arr[end] != '\n') {
            end++;
        }
        // Appends rather than replaces, so callers reset value first; "Call-ID:  abc\r\n" with key
        // "Call-ID:" appends "abc".
        value.append(arr, start, end - start);
        return true;
    }

    public boolean getStrValueUptoSlashR(String key, ByteArray value, int maxLength) {
        return getStrValueUptoSlashR(new ByteArray(key), value, maxLength);
    }

    @Override
    public String toString() {
        return new String(arr, 0, length, StandardCharsets.UTF_8);
    }
}
