/*
 * Keeps one random UUID as the device id. The first call reads it from a file in the app's files
 * directory, or generates one and writes it there if the file is missing or empty. Later calls
 * return the copy held in memory. getOrCreateUuid is synchronized, so concurrent first calls
 * cannot create two different ids.
 */
package com.MelvaLor.videoadda;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UuidStore {
    private static final String UUID_FILE_NAME = "UUID_FILE";
    private static String sUuid = null;

    public synchronized static String getOrCreateUuid(Context appContext) {
        if (TextUtils.isEmpty(sUuid)) {
            File uuidf = new File(appContext.getFilesDir(), UUID_FILE_NAME);
            if (uuidf.exists()) {
                sUuid = readUuidFile(uuidf);
            }
            // An unreadable or empty file also leads to a fresh id, which overwrites the file; if
            // that write fails, the id lasts only for this process.
            if (TextUtils.isEmpty(sUuid)) {
                sUuid = UUID.randomUUID().toString();
                writeUuidFile(uuidf, sUuid);
            }
        }
        return sUuid;
    }

    private static String readUuidFile(File uuidf) {
        String result = null;
        if (uuidf != null) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(uuidf, "r");
                byte[] byteArray = new byte[(int) file.length()];
                file.readFully(byteArray);
                // The file content is returned as it is, without trimming.
                result = new String(byteArray, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    private static void writeUuidFile(File uuidf, String uuid) {
        if (uuidf != null && !TextUtils.isEmpty(uuid)) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(uuidf);
                // The id's characters are written with no newline, so a later read gets back
                // exactly the same string.
                outputStream.write(uuid.getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }
    }

}
