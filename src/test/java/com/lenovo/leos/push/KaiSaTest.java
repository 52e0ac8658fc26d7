/*
 * Round-trips data through KaiSaOutputStream and KaiSaInputStream with a string key in three
 * forms: a string to hex text and back, bytes written to a file through a stream and read back,
 * and whole files through the path-based encrypt and decrypt helpers. Each form checks that the
 * stored data differs from the input and that the same key restores it exactly, and the string and
 * file-path forms also check that another key does not. Runs as plain JUnit, with no Android
 * runtime.
 */
package com.lenovo.leos.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KaiSaTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void bytesStringsAndFilesRoundTripWithTheKey() throws Exception {
        // Mixing ASCII with Chinese characters makes the UTF-8 byte count differ from the
        // character count.
        String text = "push content 推送 0123";
        String hex = KaiSaOutputStream.encrypt(text, "secret-key");
        assertEquals(text, KaiSaInputStream.decrypt(hex, "secret-key"));
        assertFalse(text.equals(KaiSaInputStream.decrypt(hex, "other-key")));

        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        File sealed = dir.newFile();
        try (KaiSaOutputStream out = new KaiSaOutputStream(sealed, "secret-key")) {
            // A copy is written, so plain stays unchanged for the comparisons below even if write
            // changes its argument in place.
            out.write(plain.clone(), 0, plain.length);
        }
        assertFalse(Arrays.equals(plain, Files.readAllBytes(sealed.toPath())));
        byte[] back = new byte[plain.length];
        try (KaiSaInputStream in = new KaiSaInputStream(sealed, "secret-key")) {
            // A single read has to return every byte: the count must equal the input length.
            assertEquals(plain.length, in.read(back, 0, back.length));
        }
        assertArrayEquals(plain, back);

        File source = dir.newFile(), encrypted = dir.newFile(), decrypted = dir.newFile();
        Files.write(source.toPath(), plain);
        assertTrue(KaiSaOutputStream.encrypt(source.getPath(), encrypted.getPath(), "secret-key"));
        assertFalse(Arrays.equals(plain, Files.readAllBytes(encrypted.toPath())));
        assertTrue(KaiSaInputStream.decrypt(encrypted.getPath(), decrypted.getPath(), "secret-key"));
        assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
        // Decrypting with the wrong key still returns true, so the boolean does not reveal a wrong
        // key; only the content shows it.
        assertTrue(KaiSaInputStream.decrypt(encrypted.getPath(), decrypted.getPath(), "other-key"));
        assertFalse(Arrays.equals(plain, Files.readAllBytes(decrypted.toPath())));
        try (KaiSaInputStream in = new KaiSaInputStream(encrypted, "secret-key")) {
            // read() returns an int from 0 to 255 while plain[0] is a signed byte, so this
            // equality holds as written only for a first byte below 128, as with 'p' here.
            assertEquals(plain[0], in.read());
        }
    }
}
