// Stand-in for the host platform's master-data module: objects serialized to text for page caches.
package kd.bd.mpdm.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Turns a DynamicObject into text and back. The cache type names the format; the one format is
 * "java": Java serialization, Base64-encoded.
 */
public final class ECNLocalCacheUtils {

    private ECNLocalCacheUtils() {
    }

    public static DynamicObject deSerializeFromBase64(String text, String cacheType) {
        checkType(cacheType);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (DynamicObject) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the cached object", e);
        }
    }

    public static String serializeToBase64(DynamicObject obj, String cacheType) {
        checkType(cacheType);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot cache the object", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static void checkType(String cacheType) {
        if (!"java".equals(cacheType)) {
            throw new IllegalArgumentException("Unknown cache type " + cacheType);
        }
    }
}
