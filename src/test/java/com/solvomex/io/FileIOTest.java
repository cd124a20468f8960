package com.solvomex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileIOTest {
	/**
	 * One temporary directory serves the whole class; it is deleted at exit only if it is empty by
	 * then.
	 */
	private static final File STORAGE = storage();
	private FileIO io;
	private File root;

	@Before
	public void setUp() {
		// a device's storage stays where it is; Robolectric would give each test a new one
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		root = new File(Environment.getExternalStorageDirectory(), "kutest");
		root.mkdirs();
		io = new FileIO();
		// Paths given to io below are relative to this root.
		io.setDirRoot(root.getPath());
	}

	@After
	public void tearDown() {
		// The storage is shared by all tests, so each test removes its tree.
		io.delDirFile(root.getPath());
	}

	private static File storage() {
		try {
			File dir = Files.createTempDirectory("kuad-sdcard").toFile();
			dir.deleteOnExit();
			return dir;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void writeReplacesAndReadsBack() {
		assertTrue(io.write("d/a.bin", new byte[] {1, 2, 3}));
		// A second write replaces the file, not appends to it.
		assertTrue(io.write("d/a.bin", new byte[] {4, 5}));
		assertArrayEquals(new byte[] {4, 5}, io.read("d/a.bin"));
		assertTrue(new File(root, "d/a.bin").isFile());
	}

	@Test
	public void textIsWrittenInTheGivenEncoding() throws Exception {
		assertTrue(io.write("t.txt", "名字", "UTF-16LE"));
		assertArrayEquals("名字".getBytes("UTF-16LE"), io.read("t.txt"));
	}

	@Test
	public void bothAppendsKeepWhatWasThere() {
		assertTrue(io.continuesWrite("log/a.txt", "one"));
		assertTrue(io.continuesWrite("log/a.txt", "two"));
		assertEquals("onetwo", new String(io.read("log/a.txt")));
		assertTrue(io.continuesWriteBackup("b.txt", "x".getBytes()));
		assertTrue(io.continuesWriteBackup("b.txt", "y".getBytes()));
		assertEquals("xy", new String(io.read("b.txt")));
	}

	@Test
	public void readUTFNOBONStripsOnlyTheBom() {
		// EF BB BF is the UTF-8 byte order mark; only those three leading bytes are dropped.
		io.write("bom.txt", new byte[] {-17, -69, -65, 'a', 'b'});
		io.write("plain.txt", "ab".getBytes());
		assertEquals("ab", new String(io.readUTFNOBON("bom.txt")));
		assertEquals("ab", new String(io.readUTFNOBON("plain.txt")));
	}

	@Test
	public void copyMoveRenameExistsAndSize() {
		io.write("src.bin", new byte[1500]);
		assertTrue(io.copyFile("src.bin", "copy.bin"));
		assertTrue(io.exists("src.bin"));
		// 1500 bytes give a fileSize of 1. It stays 1 after the failed copy below, which leaves
		// the target untouched.
		assertEquals(1, io.fileSize("copy.bin"));
		assertFalse(io.copyFile("missing.bin", "copy.bin"));
		assertEquals(1, io.fileSize("copy.bin"));
		assertTrue(io.move("copy.bin", "sub/moved.bin"));
		assertFalse(io.exists("copy.bin"));
		assertTrue(io.exists("sub/moved.bin"));
		// rename keeps the directory and changes only the last name, so sub/moved.bin becomes
		// sub/renamed.bin.
		assertTrue(io.rename("sub/moved.bin", "renamed.bin"));
		assertTrue(io.exists("sub/renamed.bin"));
		assertFalse(io.exists("sub/moved.bin"));
	}

	@Test
	public void rootOutsideStorageIsJoinedOnce() throws Exception {
		// A root outside external storage is used as is, both through setDirRoot and the
		// constructor.
		File outside = Files.createTempDirectory("kuad-data").toFile();
		FileIO set = new FileIO();
		set.setDirRoot(outside.getPath());
		assertTrue(set.write("a.txt", "a".getBytes()));
		assertTrue(set.copyFile("a.txt", "c.txt"));
		assertEquals("a", new String(set.read("c.txt")));
		FileIO given = new FileIO(outside.getPath());
		assertTrue(given.write("b.txt", "b".getBytes()));
		String[] names = outside.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), Arrays.asList(names));
		// A full path, even with a trailing slash, is not joined to the root again.
		assertTrue(set.delDirFile(outside.getPath() + "/"));
	}

	@Test
	public void getDirFileNameFiltersBySuffix() {
		io.write("list/a.txt", "a".getBytes());
		io.write("list/b.log", "b".getBytes());
		io.write("list/c.png", "c".getBytes());
		// Takes one suffix or several. A missing directory gives an empty array, not null.
		String[] txt = io.getDirFileName("list", ".txt");
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(txt));
		String[] two = io.getDirFileName("list", new String[] {".txt", ".log"});
		Arrays.sort(two);
		assertEquals(Arrays.asList("a.txt", "b.log"), Arrays.asList(two));
		assertEquals(3, io.getDirFileName("list").length);
		assertEquals(0, io.getDirFileName("missing").length);
	}

	@Test
	public void delDirFileRemovesATree() {
		io.write("tree/a/b/c.txt", "c".getBytes());
		io.write("tree/d.txt", "d".getBytes());
		assertTrue(io.delDirFile("tree"));
		assertFalse(io.exists("tree"));
		// Deleting what is already gone returns false.
		assertFalse(io.delDirFile("tree"));
	}

	@Test
	public void setDataFilePermissionReachesTheWholeTree() throws Exception {
		io.write("perm/a.txt", "a".getBytes());
		io.write("perm/sub/b.txt", "b".getBytes());
		// 700 is read as octal digits, giving rwx for the owner only on every file and folder
		// below.
		io.setDataFilePermission(new File(root, "perm").getPath(), 700);
		// chmod runs in the background: wait for it with a deadline
		long deadline = System.currentTimeMillis() + 10000;
		for (String name : new String[] {"perm", "perm/a.txt", "perm/sub", "perm/sub/b.txt"}) {
			File file = new File(root, name);
			// All paths share one deadline.
			while (!"rwx------".equals(mode(file)) && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(name, "rwx------", mode(file));
		}
	}

	private static String mode(File file) throws IOException {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}
}
