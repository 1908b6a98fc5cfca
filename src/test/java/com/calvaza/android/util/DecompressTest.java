/*
 * Checks Decompress.UnZipFile on archives built on the fly. It empties the destination before
 * extracting, creates parent folders for nested files and folders for directory entries, and skips
 * entries that would land outside the destination. For a missing archive it returns false and
 * leaves the destination as it was. The zip helper stores each entry's name as its content, so
 * reading an extracted file shows which entry produced it.
 */
package com.calvaza.android.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One entry per name, holding the name; names ending in "/" are folders. */
    private File zip(String... names) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries carry no data; only files get their name written.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void unZipFileWipesFolderAndExtractsNestedEntries() throws Exception {
        File dst = new File(tmp.getRoot(), "out");
        // Pre-existing folders and files show that the destination is wiped, not merged.
        new File(dst, "old/sub").mkdirs();
        new File(dst, "old.txt").createNewFile();
        File zip = zip("top.txt", "a/b/c.txt", "empty/");

        assertTrue(new Decompress(zip.getPath(), dst.getPath()).UnZipFile());
        assertFalse(new File(dst, "old.txt").exists());
        assertFalse(new File(dst, "old").exists());
        assertEquals("top.txt", read(new File(dst, "top.txt")));
        // no directory entries for a/ and a/b/: they are created for the file
        assertEquals("a/b/c.txt", read(new File(dst, "a/b/c.txt")));
        assertTrue(new File(dst, "empty").isDirectory());
    }

    @Test
    public void unZipFileSkipsEntriesOutsideAndFailsForMissingZip() throws Exception {
        File dst = new File(tmp.getRoot(), "out");
        // ../evil.txt resolves beside the destination, and ../out2/x.txt into a sibling whose path
        // begins with the destination's path as plain text.
        File zip = zip("../evil.txt", "../out2/x.txt", "ok.txt");

        assertTrue(new Decompress(zip.getPath(), dst.getPath()).UnZipFile());
        assertEquals("ok.txt", read(new File(dst, "ok.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // a sibling sharing the destination's name as prefix is outside too
        assertFalse(new File(tmp.getRoot(), "out2").exists());

        File missing = new File(tmp.getRoot(), "missing.zip");
        // dst still holds ok.txt from the extraction above, so the read that follows shows a
        // failed open leaves it in place.
        assertFalse(new Decompress(missing.getPath(), dst.getPath()).UnZipFile());
        assertEquals("ok.txt", read(new File(dst, "ok.txt"))); // kept
    }
}
