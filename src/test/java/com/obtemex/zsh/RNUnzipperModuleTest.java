/*
 * Tests RNUnzipperModule under Robolectric and reaches it through RNUnzipperPackage, checking its
 * name, its constants and how unzip settles its Promise. Each test writes archives into a
 * temporary folder with zip and runs unzip through settle. It then inspects the first Promise
 * call: resolve with a null value on success, or reject whose first argument is an error code.
 * assertRejects uses settle to check one code per bad input.
 */
package com.obtemex.zsh;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RNUnzipperModuleTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    // The module is reached as an app reaches it: through the package that the app adds.
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final List<NativeModule> modules = new RNUnzipperPackage().createNativeModules(context);
    /**
     * The cast and get(0) rely on the package returning exactly one module, which the first test
     * asserts.
     */
    private final RNUnzipperModule module = (RNUnzipperModule) modules.get(0);

    @Test
    public void packageRegistersModuleWithConstants() {
        assertEquals(1, modules.size());
        assertTrue(new RNUnzipperPackage().createViewManagers(context).isEmpty());
        assertEquals("RNUnzipper", module.getName());
        // Map equality means getConstants must hold exactly these three keys, so an added key also
        // fails the test.
        assertEquals(Map.of("name", "RNUnzipper", "version", "1.0.0", "platform", "android"), module.getConstants());
    }

    @Test
    public void unzipExtractsFilesAndFoldersIntoNewDestination() throws Exception {
        final byte[] top = "top".getBytes();
        // Ten thousand bytes make an entry far larger than the others, so its full content must
        // survive extraction.
        final byte[] big = randomBytes(10000);
        // The folder "folder/nested" has no entry of its own, so unzip must create missing parent
        // folders for big.bin.
        final File zip = zip("a.zip", "top.txt", top, "folder/", null, "folder/nested/big.bin", big);
        // Neither "new" nor "out" exists yet, so unzip has to create several folder levels for the
        // destination.
        final File dest = new File(tmp.getRoot(), "new/out");

        final InvocationOnMock call = settle(zip.getPath(), dest.getPath());

        assertEquals("resolve", call.getMethod().getName());
        assertNull(call.getArgument(0));
        assertArrayEquals(top, Files.readAllBytes(new File(dest, "top.txt").toPath()));
        assertTrue(new File(dest, "folder").isDirectory());
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "folder/nested/big.bin").toPath()));
    }

    @Test
    public void unzipSkipsEntriesThatEscapeDestination() throws Exception {
        final byte[] x = "x".getBytes();
        // "../outside.txt" would land in the temporary root and "/abs.txt" names an absolute path;
        // safe.txt checks that the other entries still extract.
        final File zip = zip("evil.zip", "../outside.txt", x, "/abs.txt", x, "safe.txt", x);
        final File dest = new File(tmp.getRoot(), "dest");

        // Escaping entries are skipped, not treated as errors, so the call still resolves.
        assertEquals("resolve", settle(zip.getPath(), dest.getPath()).getMethod().getName());
        assertTrue(new File(dest, "safe.txt").isFile());
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        assertFalse(new File(dest, "abs.txt").exists());
    }

    @Test
    public void unzipRejectsBadInput() throws Exception {
        final String zip = zip("ok.zip", "a.txt", "a".getBytes()).getPath();
        final String dest = new File(tmp.getRoot(), "dest").getPath();
        final String text = tmp.newFile("plain.txt").getPath();
        // Random bytes barely compress, so the entry fills most of the archive and cutting the
        // file to half its length leaves it ending partway through the entry data.
        final File cut = zip("cut.zip", "big.bin", randomBytes(20000));
        try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
            file.setLength(file.length() / 2);
        }

        // A source of only spaces counts as missing, just like an empty destination.
        assertRejects("INVALID_PARAMS", "  ", dest);
        assertRejects("INVALID_PARAMS", zip, "");
        // A missing file gives FILE_NOT_FOUND whatever its extension, so existence is checked
        // before format.
        assertRejects("FILE_NOT_FOUND", new File(tmp.getRoot(), "missing.zip").getPath(), dest);
        assertRejects("FILE_NOT_FOUND", new File(tmp.getRoot(), "missing.txt").getPath(), dest);
        assertRejects("INVALID_FORMAT", text, dest);
        // The destination sits under a regular file, so its folder cannot be created.
        assertRejects("CREATE_DIR_FAILED", zip, new File(text, "out").getPath());
        // The cut archive gives UNZIP_FAILED, unlike the plain text file, which gives
        // INVALID_FORMAT.
        assertRejects("UNZIP_FAILED", cut.getPath(), dest);
    }

    // Calls unzip and waits for the first call on its Promise, which settles on a thread of its own.
    private InvocationOnMock settle(final String srcPath, final String destPath) throws InterruptedException {
        final BlockingQueue<InvocationOnMock> calls = new LinkedBlockingQueue<>();
        // The mock answers every call on the Promise by queueing it, so resolve and reject are
        // both caught.
        module.unzip(srcPath, destPath, mock(Promise.class, invocation -> {
            calls.add(invocation);
            return null;
        }));
        // Waits at most ten seconds; a null result means no call came, and any call after the
        // first is ignored.
        final InvocationOnMock call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("The Promise was not settled", call);
        return call;
    }

    private void assertRejects(final String code, final String srcPath, final String destPath) throws Exception {
        final InvocationOnMock call = settle(srcPath, destPath);
        assertEquals("reject", call.getMethod().getName());
        assertEquals(code, call.getArgument(0));
    }

    // Writes an archive of name and content pairs; a null content makes a folder entry.
    private File zip(final String name, final Object... entries) throws IOException {
        final File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and content pairs, so an odd count throws on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                if (entries[i + 1] != null) {
                    out.write((byte[]) entries[i + 1]);
                }
            }
        }
        return file;
    }

    private static byte[] randomBytes(final int size) {
        final byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run, so a failure repeats.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
