/*
 * Tests the map SDK's file helpers in a JUnit temporary folder. They cover writing bytes to a path
 * or File in append or replace mode, copying and opening streams, making directories even where a
 * plain file stands, and deleting a directory tree. Results come back as return values: byte
 * counts for writes and copies, and null streams or false flags for bad input.
 */
package com.tencent.tencentmap.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bytesAreWrittenAppendedOrReplacedAndReadBack() throws Exception {
        File target = new File(folder.getRoot(), "tile.bin");
        // writeBytes returns the count written: 3, then 2 appended to give 1 to 5, then 1 that
        // replaces the whole file.
        assertEquals(3, FileUtils.writeBytes(new byte[]{1, 2, 3}, target.getPath(), false));
        assertEquals(2, FileUtils.writeBytes(new byte[]{4, 5}, target, true));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(target.toPath()));
        assertEquals(1, FileUtils.writeBytes(new byte[]{9}, target, false));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(target.toPath()));

        // Zero comes back when nothing is written: for an empty array, a directory as target, or
        // an empty path.
        assertEquals(0, FileUtils.writeBytes(new byte[0], target, true));
        assertEquals(0, FileUtils.writeBytes(new byte[]{1}, folder.getRoot(), true));
        assertEquals(0, FileUtils.writeBytes(new byte[]{1}, "", true));

        InputStream in = FileUtils.openInputStream(target.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyStream returns the byte count, or -1 for a null input; the 8000-byte case checks
        // that a longer stream is copied in full.
        assertEquals(1, FileUtils.copyStream(in, out));
        FileUtils.closeQuietly(in);
        FileUtils.closeQuietly(null);
        assertArrayEquals(new byte[]{9}, out.toByteArray());
        assertEquals(-1, FileUtils.copyStream(null, out));
        assertEquals(8000, FileUtils.copyStream(new ByteArrayInputStream(new byte[8000]), new ByteArrayOutputStream()));

        // openInputStream returns null rather than throwing for a directory, a missing file or an
        // empty path.
        assertNull(FileUtils.openInputStream(folder.getRoot().getPath()));
        assertNull(FileUtils.openInputStream(new File(folder.getRoot(), "missing").getPath()));
        assertNull(FileUtils.openInputStream(""));
    }

    @Test
    public void directoriesAreMadeOverAFileAndDeletedWithTheirTree() throws Exception {
        File blocker = folder.newFile("maps");
        String deep = new File(blocker, "cache/tiles").getPath();
        // blocker is a plain file that ensureDirectory is expected to replace with a directory.
        // Nested paths are then created under it, a repeat call still returns true, and null gives
        // false.
        assertTrue(FileUtils.ensureDirectory(blocker.getPath()));
        assertTrue(blocker.isDirectory());
        assertTrue(FileUtils.ensureDirectory(deep));
        assertTrue(FileUtils.ensureDirectory(deep));
        assertFalse(FileUtils.ensureDirectory(null));
        FileUtils.writeBytes(new byte[]{1}, new File(deep, "a.png"), false);
        FileUtils.writeBytes(new byte[]{1}, new File(blocker, "b.png"), false);

        // Deleting removes files at every depth; an absent directory counts as success and an
        // empty path as failure.
        assertTrue(FileUtils.deleteDirectory(blocker.getPath()));
        assertFalse(blocker.exists());
        assertTrue(FileUtils.deleteDirectory(blocker.getPath()));
        assertFalse(FileUtils.deleteDirectory(""));
    }
}
