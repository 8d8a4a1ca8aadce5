/*
 * The instance doubles as the carrier. encode copies the eight OkHttp cookie fields into itself,
 * Java-serializes itself, and hex-encodes the bytes as two lowercase digits each. decode reverses
 * the hex, deserializes a fresh instance, and rebuilds an OkHttp cookie from its fields. A failure
 * during serialization or deserialization is logged and gives null.
 */
package com.solvilix.base.http.cookiestore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import logging.Logger;

import okhttp3.Cookie;

/**
 * Turns a cookie into the hex string of its serialized fields, and back.
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored strings readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = "SerializableHttpCookie";

    private String name;
    private String value;
    private String domain;
    private String path;
    private long expiresAt;
    private boolean secure;
    private boolean httpOnly;
    private boolean hostOnly;

    /**
     * Writes into this instance's own fields before serializing, so one instance should not encode
     * on two threads at once.
     */
    public String encode(SBCookie cookie) {
        Cookie c = cookie.getCookie();
        name = c.name();
        value = c.value();
        domain = c.domain();
        path = c.path();
        expiresAt = c.expiresAt();
        secure = c.secure();
        httpOnly = c.httpOnly();
        hostOnly = c.hostOnly();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            // The mask turns a negative byte such as -1 into 255, printed as "ff" rather than
            // sign-extended.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public SBCookie decode(String encoded) {
        // An odd length cannot be made of whole hex pairs.
        if (encoded == null || encoded.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // For example, "ff" parses to 255, which the byte cast stores as -1.
            bytes[i] = (byte) Integer.parseInt(encoded.substring(i * 2, i * 2 + 2), 16);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            SerializableHttpCookie s = (SerializableHttpCookie) in.readObject();
            // Fields come from the deserialized object s, not from this instance.
            Cookie.Builder builder = new Cookie.Builder().name(s.name).value(s.value)
                    .path(s.path).expiresAt(s.expiresAt);
            // A host-only cookie is rebuilt with hostOnlyDomain so it keeps matching only its
            // exact host, not subdomains.
            builder = s.hostOnly ? builder.hostOnlyDomain(s.domain) : builder.domain(s.domain);
            if (s.secure) {
                builder.secure();
            }
            if (s.httpOnly) {
                builder.httpOnly();
            }
            return new SBCookie(builder.build());
        } catch (Exception e) {
            // A wrong class, a corrupt stream, or fields the cookie builder rejects all end here.
            Logger.error(TAG, e);
            return null;
        }
    }
}
