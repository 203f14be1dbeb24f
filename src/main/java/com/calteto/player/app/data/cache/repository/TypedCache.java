/*
 * Keeps lists keyed by an int type in a memory map and mirrors each one in a file named cache_
 * plus the type, for example cache_3, in the folder the supplier gives. putList and insert write
 * through to disk, getList reads the file only when memory holds no list, and release drops memory
 * so the next read comes from disk. A type registered with a list Type is stored as JSON; any
 * other type uses Java serialization.
 */
package com.calteto.player.app.data.cache.repository;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Lists kept per int type, in memory and as one file each in a folder. A type registered with a
 * Gson type is stored as JSON; one registered by key alone is stored by Java serialization.
 */
public class TypedCache {
    /**
     * The supplier is asked again on every file access, so a null folder turns off disk reads and
     * writes without an error.
     */
    private final Supplier<File> directory;
    private final Map<Integer, Type> types = new HashMap<>();
    private final Map<Integer, ArrayList<?>> lists = new HashMap<>();
    private final Gson gson = new Gson();

    public TypedCache(Supplier<File> directory) {
        this.directory = directory;
    }

    public synchronized void registerType(int type, Type listType) {
        types.put(type, listType);
    }

    public synchronized void registerKey(int type) {
        types.put(type, null);
    }

    public synchronized void putList(int type, ArrayList<?> list) {
        // The caller's list itself is kept, so later changes to it show in memory but reach the
        // file only on the next putList or insert.
        lists.put(type, list);
        save(type, list);
    }

    /**
     * The memory copy, read from disk when there is none.
     */
    public synchronized ArrayList<?> getList(int type) {
        // A type with nothing stored is looked up on disk on every call, since a failed load
        // leaves null in the map.
        if (lists.get(type) == null) {
            loadFromDisk(type);
        }
        return lists.get(type);
    }

    public synchronized boolean isCached(int type) {
        File file = file(type);
        return file != null && file.exists();
    }

    /**
     * Replaces the memory copy with the stored one, or with none when nothing is stored.
     */
    public synchronized void loadFromDisk(int type) {
        File file = file(type);
        ArrayList<?> list = null;
        if (file != null && file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // A file must be read in the format its type was registered with when it was
                // written; a mismatch or a broken file is printed and leaves null.
                if (types.get(type) != null) {
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        list = gson.fromJson(reader, types.get(type));
                    }
                } else {
                    list = (ArrayList<?>) new ObjectInputStream(in).readObject();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lists.put(type, list);
    }

    @SuppressWarnings("unchecked")
    public synchronized void insert(int type, int index, Object item) {
        ArrayList<Object> list = (ArrayList<Object>) getList(type);
        if (list == null) {
            list = new ArrayList<>();
        }
        // ArrayList.add throws IndexOutOfBoundsException for an index above the size; with [a, b],
        // inserting c at 0 gives [c, a, b] and rewrites the whole file.
        list.add(index, item);
        putList(type, list);
    }

    public synchronized boolean contains(int type, Object item) {
        ArrayList<?> list = getList(type);
        return list != null && list.contains(item);
    }

    public synchronized void clear(int type) {
        lists.remove(type);
        File file = file(type);
        if (file != null) {
            file.delete();
        }
    }

    public synchronized void release() {
        lists.clear();
    }

    private File file(int type) {
        File folder = directory.get();
        return folder != null ? new File(folder, "cache_" + type) : null;
    }

    private void save(int type, ArrayList<?> list) {
        File file = file(type);
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (types.get(type) != null) {
                try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                    gson.toJson(list, types.get(type), writer);
                }
            } else {
                ObjectOutputStream objects = new ObjectOutputStream(out);
                objects.writeObject(list);
                objects.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
