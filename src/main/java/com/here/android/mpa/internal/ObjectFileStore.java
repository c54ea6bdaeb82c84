/*
 * Stores Java-serialized objects as files in an app-private directory called "Archive" and reads
 * them back. save writes at once on the caller's thread; saveRepeatedly puts off the write by one
 * second on a new Timer and cancels a write that is still waiting, so a burst of calls ends in one
 * write of the last object. Both write paths end in the synchronized writeObject, which shares
 * this instance's monitor with save and saveRepeatedly, so a timer-thread write and a direct save
 * never overlap. load deserializes a named file and gives null on any failure, and load itself is
 * not synchronized.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ObjectFileStore {

    /**
     * Created on demand by getDir in the constructor; every file name passed to save,
     * saveRepeatedly and load is resolved inside it.
     */
    private File directory;
    /**
     * Timer holding the last delayed write. It is replaced on each saveRepeatedly call and is not
     * cleared after its task runs, so it may point to a timer that has already cancelled itself;
     * cancelling that timer again does nothing.
     */
    private Timer timer;

    public ObjectFileStore(final Context context) {
        // Context.getDir creates the directory if it is missing, and MODE_PRIVATE limits access to
        // this app.
        this.directory = context.getDir("Archive", Context.MODE_PRIVATE);
    }

    /**
     * The boolean from writeObject is dropped, so a failed write shows only in the log.
     */
    public synchronized void save(final Object object, final String fileName) {
        writeObject(object, fileName);
    }

    /**
     * Example: calls at 0 s and 0.5 s cancel the first timer, and only the second object is
     * written, at about 1.5 s.
     */
    public synchronized void saveRepeatedly(final Object object, final String fileName) {
        // replace any pending write with a new one; the write cancels its own timer after it runs
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The task cancels this local reference rather than the field, so it stops its own timer
        // even after a later call has put a different Timer in the field.
        final Timer scheduled = new Timer();
        timer = scheduled;
        // The 1000 ms period has no effect in practice because the task cancels its timer after
        // the first run, so each schedule writes once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                writeObject(object, fileName);
                scheduled.cancel();
            }
        }, 1000, 1000);
    }

    /**
     * Returns null when the file is missing, the stored class is unknown or reading fails, and
     * also when a null was stored; callers cannot tell these cases apart.
     */
    public Object load(final String fileName) {
        Object object = null;
        FileInputStream fileInputstream = null;
        ObjectInputStream objectInputstream = null;
        try {
            fileInputstream = new FileInputStream(new File(directory, fileName));
            objectInputstream = new ObjectInputStream(fileInputstream);
            object = objectInputstream.readObject();
        } catch (ClassNotFoundException e) {
            Log.e(getClass().getName(),
                  "ClassNotFoundException : while deserializing object. | " +
                          e.getMessage());
        } catch (FileNotFoundException e) {
            // A missing file is logged at debug level, while every other failure is logged as an
            // error.
            Log.d(getClass().getName(),
                  "FileNotFoundException : while deserializing object. | " +
                          e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getName(),
                  "IOException : while deserializing object. | " +
                          e.getMessage());
        } finally {
            // ObjectInputStream.close also closes the file stream; the second close handles the
            // case where the ObjectInputStream constructor failed on the stream header and only
            // the file stream was open.
            try {
                if (objectInputstream != null) {
                    objectInputstream.close();
                }
                if (fileInputstream != null) {
                    fileInputstream.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getName(),
                      "IOException : While closing stream. | " + e.getMessage());
            }
        }
        return object;
    }

    /**
     * Overwrites the file from the start, so a failed write can leave a partial file that load
     * then returns as null. Returns true only when serialization finished, and a deeply nested
     * object graph that overflows the stack counts as a failure.
     */
    private synchronized boolean writeObject(final Object object, final String fileName) {
        boolean writeStatus = false;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputstream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(directory, fileName));
            // The ObjectOutputStream constructor writes the stream header at once, so the file is
            // already truncated and has a header before the object is written.
            objectOutputstream = new ObjectOutputStream(fileOutputStream);
            // Every object reachable from the argument must be Serializable; otherwise
            // NotSerializableException, an IOException, is caught below.
            objectOutputstream.writeObject(object);
            writeStatus = true;
        } catch (FileNotFoundException e) {
            Log.e(getClass().getName(),
                  "FileNotFoundException : While serializing the object. | " +
                          e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getName(),
                  "IOException : While serializing the object. | " +
                          e.getMessage());
        } catch (StackOverflowError e) {
            Log.e(getClass().getName(),
                  "StackOverflowError : While serializing the object. | " +
                          e.getMessage());
        } catch (Exception e) {
            // Also catches runtime exceptions, so none escapes into a TimerTask, where an uncaught
            // exception would end the Timer's thread.
            Log.e(getClass().getName(),
                  "Exception : While serializing the object. | " +
                          e.getMessage());
        } finally {
            try {
                // Closing the object stream flushes any buffered bytes to the file and then closes
                // the file stream under it.
                if (objectOutputstream != null) {
                    objectOutputstream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getName(),
                      "IOException : While closing stream. | " + e.getMessage());
            }
        }

        return writeStatus;
    }
}
