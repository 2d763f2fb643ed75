/*
 * Deep-copies an object by writing it with Java serialization into a byte array and reading it
 * back.
 */
package kd.bos.ext.ssc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象深拷贝工具类，对象需可序列化
 */
public class ObjectCloneUtil {

    public static Object cloneObject(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            // Every object reachable from obj must be Serializable; otherwise this write fails.
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The copy is read back into fresh objects. An IOException or a missing class on either
        // pass is rethrown as IllegalStateException.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
