package com.calvodex.apminsight.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: text files, properties files rewritten in place, copies, moves and zip extraction.
 */
public final class FileUtil {

    private static final FileUtil INSTANCE = new FileUtil();

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // Properties files are read and written as ISO-8859-1, the charset Properties.load(InputStream)
    // uses, so every byte of a rewritten file survives unchanged.
    private static final Charset PROPERTIES_CHARSET = Charset.forName("ISO-8859-1");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The whole text of the file (UTF-8), line breaks included.
     */
    public String readCharacterFile(File file) throws IOException {
        // A missing file reads as empty, like a missing properties file (Utils.getContentAsProps).
        if (!file.exists()) {
            return "";
        }
        return new String(readBytes(file), UTF_8);
    }

    /**
     * Replaces the whole content of the file with the text (UTF-8). The file is created if missing.
     */
    public void writeCharacterFile(File file, String content) throws IOException {
        writeBytes(file, content.getBytes(UTF_8));
    }

    /**
     * Rewrites a properties file as text, so comments, blank lines and the order of the lines are
     * kept:
     * - every line whose key is in values gets the new value (the key and separator as written);
     * - a key of values that has no line in the file is appended at the end. With
     *   appendMissingKeys true every such key is appended, as when an old configuration is carried
     *   into a new file; with false only those with a non-empty value are, since the caller names
     *   just the keys it wants set.
     * A missing file is created holding the entries to append. The file is written only when its
     * content changes.
     */
    public static void refillPropertiesFile(File file, Map<?, ?> values, boolean appendMissingKeys) throws IOException {
        Map<String, String> pending = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                pending.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        String original = file.exists() ? new String(readBytes(file), PROPERTIES_CHARSET) : "";
        String lineSeparator = original.contains("\r\n") ? "\r\n" : System.lineSeparator();

        List<String> lines = splitLines(original);
        StringBuilder out = new StringBuilder(original.length() + 64);
        Set<String> replaced = new LinkedHashSet<String>();
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i);
            int firstChar = firstNonWhitespace(line);
            if (firstChar < 0 || line.charAt(firstChar) == '#' || line.charAt(firstChar) == '!') {
                out.append(line);
                i++;
                continue;
            }
            // A property spans further lines while a line ends with an odd number of backslashes.
            int last = i;
            while (endsWithContinuation(lines.get(last)) && last + 1 < lines.size()) {
                last++;
            }
            int keyEnd = keyEnd(line, firstChar);
            String key = unescape(line.substring(firstChar, keyEnd));
            if (pending.containsKey(key)) {
                out.append(valuePrefix(line, keyEnd)).append(escapeValue(pending.get(key)));
                replaced.add(key);
                // The line break of the property's last line is kept.
                out.append(lineBreakOf(lines.get(last)));
            } else {
                for (int j = i; j <= last; j++) {
                    out.append(lines.get(j));
                }
            }
            i = last + 1;
        }

        StringBuilder appended = new StringBuilder();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (replaced.contains(entry.getKey())) {
                continue;
            }
            if (appendMissingKeys || entry.getValue().length() > 0) {
                appended.append(escapeKey(entry.getKey())).append('=').append(escapeValue(entry.getValue()))
                        .append(lineSeparator);
            }
        }
        if (appended.length() > 0) {
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n' && out.charAt(out.length() - 1) != '\r') {
                out.append(lineSeparator);
            }
            out.append(appended);
        }

        String content = out.toString();
        if (file.exists() && content.equals(original)) {
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        writeBytes(file, content.getBytes(PROPERTIES_CHARSET));
    }

    /**
     * Makes the file readable and writable by its owner, so the agent can read the conf and write
     * back encrypted values. A missing file is left alone.
     * @throws SecurityException when a security manager denies the change
     */
    public static void changePermissions(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    public static void changePermissions(String path) {
        if (path != null) {
            changePermissions(new File(path));
        }
    }

    /**
     * Copies src to dest, directories recursively. With overwrite false an existing dest is kept
     * and nothing is copied.
     */
    public static void fileCopy(File src, File dest, boolean overwrite) throws IOException {
        if (!src.exists()) {
            throw new IOException("Source file does not exist: " + src.getAbsolutePath());
        }
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Unable to create directory " + dest.getAbsolutePath());
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    fileCopy(child, new File(dest, child.getName()), overwrite);
                }
            }
            return;
        }
        if (dest.exists() && !overwrite) {
            return;
        }
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves src to destDir/name, replacing a file already there.
     */
    public static void copyAndDelete(File src, File destDir, String name) throws IOException {
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("Unable to create directory " + destDir.getAbsolutePath());
        }
        File dest = new File(destDir, name);
        fileCopy(src, dest, true);
        if (!src.delete()) {
            throw new IOException("Copied but unable to delete " + src.getAbsolutePath());
        }
    }

    /**
     * Deletes everything inside the directory, sub-directories included; the directory itself
     * stays.
     * @throws IOException when an entry cannot be deleted
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                cleanDirectory(child);
            }
            if (!child.delete() && child.exists()) {
                throw new IOException("Unable to delete " + child.getAbsolutePath());
            }
        }
    }

    /**
     * Extracts the zip into destDir, which is created when missing. When every entry sits under
     * one top-level folder, that folder is dropped, so the files land directly in destDir.
     * @throws IOException also for an entry that would land outside destDir
     */
    public static void unzip(File zip, File destDir) throws IOException {
        String prefix = commonTopFolder(zip);
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("Unable to create directory " + destDir.getAbsolutePath());
        }
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (prefix != null) {
                    name = name.substring(prefix.length());
                }
                if (name.isEmpty()) {
                    continue;
                }
                File target = new File(destDir, name);
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    // "folder/" when every entry of the zip is inside that one folder, else null.
    private static String commonTopFolder(File zip) throws IOException {
        String top = null;
        boolean hasEntry = false;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                if (slash <= 0) {
                    return null;
                }
                String folder = name.substring(0, slash + 1);
                if (top == null) {
                    top = folder;
                } else if (!top.equals(folder)) {
                    return null;
                }
                hasEntry = true;
            }
        } finally {
            zin.close();
        }
        return hasEntry ? top : null;
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    // Lines with their line breaks ("\n", "\r\n" or "\r") attached.
    private static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<String>();
        int start = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
                    i++;
                }
                lines.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < len) {
            lines.add(text.substring(start));
        }
        return lines;
    }

    private static String lineBreakOf(String line) {
        if (line.endsWith("\r\n")) {
            return "\r\n";
        }
        if (line.endsWith("\n")) {
            return "\n";
        }
        return line.endsWith("\r") ? "\r" : "";
    }

    private static String stripLineBreak(String line) {
        return line.substring(0, line.length() - lineBreakOf(line).length());
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    private static int firstNonWhitespace(String line) {
        String text = stripLineBreak(line);
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean endsWithContinuation(String line) {
        String text = stripLineBreak(line);
        int backslashes = 0;
        for (int i = text.length() - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    // Index just past the key: the first unescaped '=', ':' or whitespace.
    private static int keyEnd(String line, int start) {
        String text = stripLineBreak(line);
        int i = start;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '=' || c == ':' || isWhitespace(c)) {
                break;
            }
            i++;
        }
        return Math.min(i, text.length());
    }

    // The line up to where its value starts (past whitespace, at most one '=' or ':', and
    // whitespace). A key with nothing after it gets "=" added.
    private static String valuePrefix(String line, int keyEnd) {
        String text = stripLineBreak(line);
        int i = keyEnd;
        while (i < text.length() && isWhitespace(text.charAt(i))) {
            i++;
        }
        if (i < text.length() && (text.charAt(i) == '=' || text.charAt(i) == ':')) {
            i++;
            while (i < text.length() && isWhitespace(text.charAt(i))) {
                i++;
            }
        } else if (i == keyEnd) {
            return text.substring(0, keyEnd) + "=";
        }
        return text.substring(0, i);
    }

    // Resolves the escapes of a key as Properties.load does.
    private static String unescape(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                sb.append(c);
                continue;
            }
            char n = raw.charAt(++i);
            switch (n) {
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < raw.length()) {
                        try {
                            sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                            // kept as written below
                        }
                    }
                    sb.append(n);
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    private static String escapeKey(String key) {
        return escape(key, true);
    }

    private static String escapeValue(String value) {
        return escape(value, false);
    }

    // Escapes as Properties.store does, except that '=', ':', '#' and '!' inside a value are left
    // readable (Properties.load accepts them there).
    private static String escape(String text, boolean isKey) {
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                case ' ':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(' ');
                    break;
                case '=': case ':': case '#': case '!':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
                                .append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
