/*
 * Holds an IAP response body as bytes together with a charset name, and exposes it as a length, a
 * stream and decoded text. String content is encoded once, at construction.
 */
package com.skplanet.payplanet.dodo;

import com.skplanet.dodo.IapResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BytesIapResponse implements IapResponse {
    /**
     * decodeConstant reads only entries 4 to 7.
     */
    private static final byte[] encodingKeyBytes = {69, -100, -115, 77, 36, 96, -49, 17};
    private byte[] content;
    private String charset;


    public BytesIapResponse(byte[] content, String charset) {
        // The array is stored as given, so later changes by the caller show through every getter.
        this.content = content;
        this.charset = charset;
    } 

    public BytesIapResponse(String content) {
        // Uses the 5-character charset name built by decodeConstant.
        this(content, decodeConstant().intern());
    }

    public BytesIapResponse(String content, String charset) {

        try {
            this.content = content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform default bytes, while the given
            // name is still stored.
            this.content = content.getBytes();
        }

        this.charset = charset;
    }

    @Override
    public long getContentLength() {
        return this.content.length;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call returns a fresh stream over the same array, so the body can be read more than
        // once.
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public String getContentToString() {
        try {
            return new String(this.content, this.charset);

        } catch (UnsupportedEncodingException e) {
            return new String(this.content);
        }
    }

    @Override
    public String getContentEncoding() {
        return this.charset;
    }

    // Rebuilds the obfuscated default charset name.
    private static String decodeConstant() {
        // Starts from byte 117 and adds table[4..7] - 23 in turn to make five bytes; new
        // String(buf, 0) maps each byte to a char with a zero high byte.
        byte[] table = BytesIapResponse.encodingKeyBytes;
        byte[] buf = new byte[5];
        byte _v = 117;
        int start = 3;
        int offset = 0;

        for (; ; ) {
            buf[offset] = _v;

            if (offset == 4) {
                return new String(buf, 0);
            }

            offset++;
            start++;
            _v = (byte) (_v + (table[start] - 23));
        }
    }
}
