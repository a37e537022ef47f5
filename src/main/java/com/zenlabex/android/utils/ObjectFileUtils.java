/*
 * Saves and loads single serialized objects in files and prunes files from directories. readObject
 * and writeObject catch their I/O failures: a failed read returns null and a failed write deletes
 * the target file. deleteRecursively removes a whole tree, while deleteOlderThan removes only
 * stale direct children of a folder.
 */
package com.zenlabex.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class ObjectFileUtils {
    private static final String tag = LogUtils.tagFor(ObjectFileUtils.class);

    /**
     * Returns null when the file is missing or unreadable, the stream is not valid serialized
     * data, the class cannot be found, or the object is not an instance of expectedClass.
     */
    public static Object readObject(File file, Class<?> expectedClass) {
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        Object result = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            result = objectInputStream.readObject();
            if (!expectedClass.isInstance(result)) {
                result = null;
                String message = "Could not load object (wrong class): " + file;
            }
        } catch (ClassNotFoundException | OptionalDataException | FileNotFoundException | StreamCorruptedException e) {
            String message = "Could not load object: " + file;
        } catch (IOException e) {
            String message = "Could not load object: " + file;
        } finally {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed directly only when the ObjectInputStream constructor failed.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    //ignore streams that we fail to close. nothing we can really do at this point.
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    //ignore streams that we fail to close. nothing we can really do at this point.
                }
            }
        }
        return result;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a directory that still has entries.
     */
    public static void deleteRecursively(File fdd) {

        if (fdd.isDirectory()) {
            for (File child : fdd.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (fdd.exists()) {
            fdd.delete();
        }
    }

    /**
     * removes files within the folder specified by 'fdd' which are older than 'milliseconds'
     * @param fdd File representing a folder to look for
     * @param milliseconds older than 'n' milliseconds
     */
    public static void deleteOlderThan(File fdd, long milliseconds) {

        if (fdd != null && fdd.exists() && fdd.isDirectory()) {
            long threshold = System.currentTimeMillis() - milliseconds;
            // Only direct children are checked; with milliseconds of 3600000, anything last
            // modified more than an hour ago is deleted, and a stale subdirectory goes only if it
            // is empty.
            for (File child : fdd.listFiles()) {
                if (child.lastModified() < threshold)
                    child.delete();
            }
        }
    }

    public static void writeObject(File file, Object obj) {
        ObjectOutputStream objectOutputStream = null;

        try {
            // false truncates any existing file instead of appending to it.
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file, false));
            objectOutputStream.writeObject(obj);
            objectOutputStream.flush();
        } catch (FileNotFoundException e) {
            // Deleting on failure keeps a partly written file from being left behind.
            file.delete();
            String message = "Could not save object: " + file;
        } catch (IOException e) {
            file.delete();
            String message = "Could not save object: " + file;
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
