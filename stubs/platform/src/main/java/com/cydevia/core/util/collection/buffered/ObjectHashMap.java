/*
 * Stand-in of the Cydevia platform: a map kept in a folder. It loads the folder's
 * content when created and writes it back, by Java serialization, in sleep().
 */
package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ObjectHashMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private final File file;

    /** Only the folder is used; the other arguments tune the platform's buffering. */
    @SuppressWarnings("unchecked")
    public ObjectHashMap(File base, int a, int b, Object c, Object d, int e, boolean f) {
        this.file = new File(base, "map.ser");
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                putAll((Map<String, Object>) in.readObject());
            } catch (IOException | ClassNotFoundException ex) {
                throw new IllegalStateException("Cannot read " + file, ex);
            }
        }
    }

    /** Writes the map to its folder. */
    public void sleep() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new HashMap<String, Object>(this));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write " + file, ex);
        }
    }
}
