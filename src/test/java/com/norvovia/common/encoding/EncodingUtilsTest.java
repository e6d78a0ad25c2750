/*
 * Checks with JUnit 4 that EncodingUtils converts text to and from UTF-8 across byte arrays,
 * strings, streams, readers, writers and files. One test covers each helper method, then further
 * tests pin the rules those helpers rest on: unencodable or malformed input becomes a replacement
 * character, a file that cannot be opened is logged and named in the thrown exception, and an
 * existing file is truncated. File tests work inside the TemporaryFolder rule, and most tests
 * compare against TEXT, whose multi-byte characters make a non-UTF-8 encoding show up as a byte or
 * character mismatch.
 */
package com.norvovia.common.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodingUtilsTest {

    /**
     * In UTF-8, ü, ß and é take two bytes each and € takes three, so the byte length differs from
     * the character count.
     */
    private static final String TEXT = "Grüße, café €";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Jobs, one test each

    @Test
    public void getBytesEncodesAsUtf8AndReplacesWhatCannotBeEncoded() throws Exception {
        // "café" has 4 characters, but é encodes to two bytes, giving 5.
        assertEquals(5, EncodingUtils.getBytes("café").length);
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), EncodingUtils.getBytes(TEXT));
        // A lone high surrogate has no UTF-8 form, so the expected output keeps 'a' and puts the
        // byte '?' in its place.
        assertArrayEquals(new byte[] {'a', '?'}, EncodingUtils.getBytes("a\uD800"));
    }

    @Test
    public void getStringDecodesUtf8Bytes() throws Exception {
        assertEquals(TEXT, EncodingUtils.getString(TEXT.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void getStringOfStreamDecodesWholeBufferAndLeavesItOpen() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write("Grü".getBytes(StandardCharsets.UTF_8));
        assertEquals("Grü", EncodingUtils.getString(baos));
        // The second call must return "Grüße", not just "ße", so getString decodes the whole
        // buffer each time and the stream still accepts writes after the first call.
        baos.write("ße".getBytes(StandardCharsets.UTF_8));
        assertEquals("Grüße", EncodingUtils.getString(baos));
    }

    @Test
    public void getBufferedReaderOfStringGivesLinesBack() throws Exception {
        BufferedReader br = EncodingUtils.getBufferedReader("Grüße\ncafé €");
        assertEquals("Grüße", br.readLine());
        assertEquals("café €", br.readLine());
        assertNull(br.readLine());
    }

    @Test
    public void getBufferedReaderForFileReadsUtf8() throws Exception {
        File file = tmp.newFile("in.txt");
        Files.write(file.toPath(), (TEXT + "\n").getBytes(StandardCharsets.UTF_8));
        try (BufferedReader br = EncodingUtils.getBufferedReaderForFile(file.getPath())) {
            assertEquals(TEXT, br.readLine());
        }
    }

    @Test
    public void getBufferedWriterForFileCreatesUtf8File() throws Exception {
        // The file is not created beforehand, so the writer itself must create it.
        File file = new File(tmp.getRoot(), "out.txt");
        try (BufferedWriter w = EncodingUtils.getBufferedWriterForFile(file.getPath())) {
            w.write(TEXT);
        }
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void getByteArrayInputStreamStreamsUtf8Bytes() throws Exception {
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8),
                EncodingUtils.getByteArrayInputStream(TEXT).readAllBytes());
    }

    @Test
    public void getInputStreamReaderDecodesUtf8() throws Exception {
        InputStreamReader r = EncodingUtils.getInputStreamReader(
                new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)));
        // 64 chars is more than TEXT's 13, and the test expects a single read to return the whole
        // text.
        char[] buf = new char[64];
        assertEquals(TEXT, new String(buf, 0, r.read(buf)));
    }

    @Test
    public void getBufferedReaderOfStreamReadsLinesAndClosesStream() throws Exception {
        boolean[] closed = {false};
        // The overridden close only records the call, so the test can see whether closing the
        // reader reaches the underlying stream.
        ByteArrayInputStream is = new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        BufferedReader br = EncodingUtils.getBufferedReader(is);
        assertEquals(TEXT, br.readLine());
        br.close();
        assertTrue(closed[0]);
    }

    // Rules and error paths the jobs rest on

    @Test
    public void missingFileToReadOrFolderToWriteIsLoggedAndNamedInException() throws Exception {
        StringWriter log = new StringWriter();
        // SimpleLayout writes "LEVEL - message", which is the shape the log assertions below
        // search for.
        Logger.getLogger(EncodingUtils.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        String missing = new File(tmp.getRoot(), "missing.txt").getPath();
        // The parent folder does not exist, so opening this path for writing fails even though the
        // file name is valid.
        String noFolder = new File(tmp.getRoot(), "no-such-folder/out.txt").getPath();
        try {
            EncodingUtils.getBufferedReaderForFile(missing);
            fail("reading a missing file must fail");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains(missing));
        }
        try {
            EncodingUtils.getBufferedWriterForFile(noFolder);
            fail("writing into a missing folder must fail");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains(noFolder));
        }
        assertTrue(log.toString().contains("ERROR - EncodingUtils.getBufferedReaderForFile(): File '" + missing));
        assertTrue(log.toString().contains("ERROR - EncodingUtils.getBufferedWriterForFile(): File '" + noFolder));
    }

    @Test
    public void malformedBytesDecodeToReplacementCharacter() throws Exception {
        // 0xC3 starts a two-byte sequence, but 'b' is not a continuation byte, so only 0xC3
        // becomes U+FFFD and 'b' is still decoded.
        assertEquals("a\uFFFDb", EncodingUtils.getString(new byte[] {'a', (byte) 0xC3, 'b'}));
    }

    @Test
    public void writerTruncatesExistingFile() throws Exception {
        File file = tmp.newFile("old.txt");
        Files.write(file.toPath(), "a much longer earlier content".getBytes(StandardCharsets.UTF_8));
        try (BufferedWriter w = EncodingUtils.getBufferedWriterForFile(file.getPath())) {
            w.write("é");
        }
        // The earlier 29-character content must be gone entirely, leaving only the two bytes of é.
        assertEquals("é", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
