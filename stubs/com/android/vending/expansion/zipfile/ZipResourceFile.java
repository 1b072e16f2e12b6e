// Stand-in for the expansion-file library's ZipResourceFile (no published package provides it):
// reads entries of a real zip archive.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final File file;
    private final ZipFile zip;

    /**
     * Reads one archive only, where the library's class also accepts patch files (addPatchFile)
     * whose entries replace those of the main file.
     */
    public ZipResourceFile(String path) throws IOException {
        file = new File(path);
        zip = new ZipFile(file);
    }

    /** The entry's data, or null when the archive has no such entry. */
    public InputStream getInputStream(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : zip.getInputStream(entry);
    }

    /** A descriptor over an uncompressed (stored) entry, or null when there is none. */
    public AssetFileDescriptor getAssetFileDescriptor(String name) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.getMethod() != ZipEntry.STORED) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The local header is found by scanning for the entry's signature and name.
            long offset = findLocalHeader(raf, name);
            if (offset < 0) {
                return null;
            }
            raf.seek(offset + 26);
            int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, offset + 30 + nameLength + extraLength, entry.getSize());
        } catch (IOException e) {
            return null;
        }
    }

    private static long findLocalHeader(RandomAccessFile raf, String name) throws IOException {
        byte[] wanted = name.getBytes("UTF-8");
        long position = 0;
        while (position + 30 <= raf.length()) {
            raf.seek(position);
            if (Integer.reverseBytes(raf.readInt()) != 0x04034b50) {
                return -1;
            }
            raf.seek(position + 18);
            long compressed = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
            raf.seek(position + 26);
            int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            byte[] entryName = new byte[nameLength];
            raf.readFully(entryName);
            if (java.util.Arrays.equals(entryName, wanted)) {
                return position;
            }
            position += 30 + nameLength + extraLength + compressed;
        }
        return -1;
    }
}
