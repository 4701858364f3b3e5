/*
 * Checks helper rules under plain unit tests with no agent started. Conf files may be missing and
 * are rewritten in place. Encrypted secrets open only with their own key. URI segments holding ids
 * are normalized. Server addresses are reduced to host:port. The URI normalizer's on/off state is
 * static, so the test that turns it off turns it back on in a finally block.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the file, secret, name and address helpers that the agent's jobs rest on. */
class FoundationRulesTest {

    @Test
    void confFilesAreOptionalAndRefilledInPlace(@TempDir Path dir) throws Exception {
        File missing = dir.resolve("missing.conf").toFile();
        // A missing file yields empty properties and an empty string instead of an exception.
        assertTrue(Utils.getContentAsProps(missing).isEmpty());
        assertEquals("", FileUtil.getInstance().readCharacterFile(missing));

        File conf = dir.resolve("apminsight.conf").toFile();
        Files.writeString(conf.toPath(), "# comment one\n a = 1\n\nb:2\n! bang comment\nc=3\nz=last\n");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("b", "x y");
        values.put("c", "new");
        values.put("d", "C:\\logs");
        values.put("e", "");
        FileUtil.refillPropertiesFile(conf, values, false);
        // The trace is as follows. Existing keys b and c are rewritten on their own lines, each
        // keeping its ':' or '=' separator. Comments, the blank line, " a = 1" and z stay as they
        // were. The new key d is appended with its backslash doubled, as properties escaping
        // needs. The empty e is left out because the flag is false.
        assertEquals("# comment one\n a = 1\n\nb:x y\n! bang comment\nc=new\nz=last\nd=C:\\\\logs\n", Files.readString(conf.toPath()));
        Properties props = Utils.getContentAsProps(conf);
        assertEquals("x y", props.getProperty("b"));
        assertEquals("C:\\logs", props.getProperty("d"));
        assertNull(props.getProperty("e"), "an empty value is appended only when asked");

        // With the flag true, the empty value e is appended, so it reads back as "" and not null.
        FileUtil.refillPropertiesFile(conf, values, true);
        assertEquals("", Utils.getContentAsProps(conf).getProperty("e"));
        // Refilling a missing file creates it with the given values.
        FileUtil.refillPropertiesFile(missing, values, false);
        assertEquals("x y", Utils.getContentAsProps(missing).getProperty("b"));
    }

    @Test
    void secretsDecryptOnlyWithTheKeyTheyWereEncryptedWith() throws Exception {
        // A null key is accepted for both encryption and decryption.
        String licence = SecurityUtil.encryptString("licence", null, null);
        assertTrue(SecurityUtil.isEncrypted(licence));
        assertEquals("licence", SecurityUtil.decryptString(licence, null, null));
        assertEquals("pw", SecurityUtil.decryptString(SecurityUtil.encryptString("pw", "licence", null), "licence", null));
        // The config keeps a value that fails to decrypt as plain text.
        assertThrows(GeneralSecurityException.class, () -> SecurityUtil.decryptString("plain-key", null, null));
        // A value encrypted with k1 fails to decrypt with k2.
        assertThrows(GeneralSecurityException.class, () -> SecurityUtil.decryptString(SecurityUtil.encryptString("pw", "k1", null), "k2", null));
    }

    @Test
    void uriSegmentsHoldingIdsAreNormalized() {
        // A numeric segment becomes {n}, a UUID becomes {uuid}, and the 24-digit hex segment
        // becomes {hex} with its trailing slash kept. The 16-digit hex segment is left as is.
        assertEquals("/users/{n}/orders", SequenceURINormalizer.normalizeURI("/users/42/orders"));
        assertEquals("/item/{uuid}", SequenceURINormalizer.normalizeURI("/item/123e4567-e89b-12d3-a456-426614174000"));
        assertEquals("/obj/{hex}/", SequenceURINormalizer.normalizeURI("/obj/5f1d7a3e9c2b4d6e8f0a1b2c/"));
        assertEquals("/api/v2/deadbeefcafebabe", SequenceURINormalizer.normalizeURI("/api/v2/deadbeefcafebabe"));
        // Normalization is global state. The finally block turns it back on so later tests still
        // see normalized names.
        SequenceURINormalizer.initialize(false);
        try {
            assertEquals("/users/42", SequenceURINormalizer.normalizeURI("/users/42"));
        } finally {
            SequenceURINormalizer.initialize(true);
        }
    }

    @Test
    void serverAddressesTakeTheFormHostPort() {
        String local = HostNameUtil.getLocalhostName();
        assertEquals("redis.example.com:6379", InetAddressUtil.standardizeServerAddress("Redis.Example.com:6379"));
        assertEquals("db.example.com:27017", InetAddressUtil.standardizeServerAddress("db.example.com/10.0.0.5:27017"));
        assertEquals("10.0.0.5:27017", InetAddressUtil.standardizeServerAddress("/10.0.0.5:27017"));
        assertEquals("svc.local:443", InetAddressUtil.standardizeServerAddress("dns:///svc.local:443"));
        assertEquals("api.example.com:8080", InetAddressUtil.standardizeServerAddress("http://api.example.com:8080/path"));
        assertEquals(local + ":6379", InetAddressUtil.standardizeServerAddress("localhost/127.0.0.1:6379"));
        assertEquals(local + ":6379", InetAddressUtil.standardizeServerAddress("[::1]:6379"));
        assertNull(InetAddressUtil.standardizeServerAddress(null));
    }
}
