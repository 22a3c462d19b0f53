/*
 * Runs ValidateZipFileTask end to end under Robolectric and checks its verdict on several
 * archives. A two-entry stored archive is written to a temporary folder, and a listener records
 * each progress percentage and every boolean outcome. An intact archive must pass with progress
 * ending at 100, while a flipped data byte, an entry that cannot be inflated, or a path that does
 * not exist must fail.
 */
package com.qualcomm.unityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ValidateZipFileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Cleared by onPreExecute, so after a run it holds only that run's percentages.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs the task's background work on the calling thread, so execute has finished it before
        // returning.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private boolean validate(String path) {
        new ValidateZipFileTask(new ValidateZipFileTask.Listener() {
            public void onPreExecute() {
                progress.clear();
            }

            public void onComplete(boolean valid) {
                results.add(valid);
            }

            public void onProgress(int percent) {
                progress.add(percent);
            }
        }).execute(path);
        // Callbacks posted to the main thread, such as onComplete, run only once the paused looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If onComplete never ran, results is empty, and the index -1 throws and fails the test.
        return results.remove(results.size() - 1);
    }

    /** An expansion file: its entries stored, as the downloader's are. */
    private File expansionFile() throws Exception {
        File zip = folder.newFile("main.10100085.com.qualcomm.unityplayer.obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String text : new String[] {"first entry's data", "second entry's data"}) {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(text.split(" ")[0] + ".bin");
                // Stored entries need size and CRC set before putNextEntry, and they leave the
                // text verbatim in the file, where the corruption test finds it.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return zip;
    }

    @Test
    public void anIntactFileIsValidAndProgressReaches100() throws Exception {
        assertTrue(validate(expansionFile().getPath()));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void aCorruptedEntryOrAMissingFileIsInvalid() throws Exception {
        File zip = expansionFile();
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset of the second
        // entry's first data byte; flipping its low bit breaks that entry's CRC.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("second entry's data")] ^= 1;
        Files.write(zip.toPath(), bytes);
        assertFalse(validate(zip.getPath()));

        // An entry whose data cannot be inflated: its first block has the reserved type.
        File unreadable = folder.newFile("unreadable.obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unreadable))) {
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(new byte[1000]);
        }
        bytes = Files.readAllBytes(unreadable.toPath());
        // With no extra field, offset 30 plus the 8-byte name is the first compressed byte; 0xFF
        // sets its low bits to a final block of type 3.
        bytes[30 + "data.bin".length()] = (byte) 0xFF;
        Files.write(unreadable.toPath(), bytes);
        assertFalse(validate(unreadable.getPath()));

        assertFalse(validate(new File(folder.getRoot(), "absent.obb").getPath()));
    }
}
