/*
 * Turns an object into Base64 text of its Java-serialized bytes and back, and deSerializedBytes
 * undoes toByteSerialized. A null object gives null, and null or empty text gives null. Any
 * failure surfaces as IllegalStateException.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Java serialization carried as Base64 text (the form the page cache holds).
 */
public class ObjectSerialUtil {
    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes, and thereby flushes, the stream before toByteArray is read
        // below, so the bytes are complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Every object reachable from obj must be Serializable; otherwise
            // NotSerializableException, an IOException, is wrapped below.
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + obj.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is caught
        // together with the stream errors.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot deserialize the cached object", e);
        }
    }
}
