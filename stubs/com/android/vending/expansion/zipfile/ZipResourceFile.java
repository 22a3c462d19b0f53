/*
 * Stand-in for ZipResourceFile of Google's APK-expansion zip library, which Maven Central does not
 * serve: the members that ValidateZipFileTask uses, over java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        private final String mZipFileName;
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        /** -1 when the archive does not give it. */
        public final long mCRC32;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final ZipFile mZipFile;
    private final ZipEntryRO[] mEntries;

    /**
     * Opens a single archive; the library's class also has addPatchFile to add more archives,
     * which this stub lacks.
     */
    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                entries.add(new ZipEntryRO(zipFileName, entry));
            }
        }
        mEntries = entries.toArray(new ZipEntryRO[0]);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    /** The entry's uncompressed data, or null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
