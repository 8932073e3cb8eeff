package fi.wt.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

/**
 * Small helpers for Java and Kotlin callers.
 */
public final class JavaCompat {

    private JavaCompat() {
    }

    /**
     * SHA-256 of the UTF-8 bytes of s, as lowercase hex.
     */
    public static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The last maxLines lines of the file, oldest first. A missing or unreadable file gives the
     * lines read so far (none if it could not be opened).
     */
    public static List<String> tail(File file, int maxLines) {
        ArrayDeque<String> lines = new ArrayDeque<>(maxLines);
        if (!file.exists()) return new ArrayList<>(lines);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (lines.size() == maxLines) lines.pollFirst();
                lines.addLast(line);
            }
        } catch (IOException e) {
            Ln.e(e, "Could not read %s", file);
        }
        return new ArrayList<>(lines);
    }
}
