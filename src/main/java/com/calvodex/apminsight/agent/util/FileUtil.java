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
import java.util.LinkedHashMap;
import java.util.Map;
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
     * Rewrites a properties file as text, line by line, so comments, blank lines and the order of
     * the lines are kept (as JavaAgentConfig.removeNonNativeConfigs does):
     * - every property line whose key is in values gets the new value after its separator;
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
        StringBuilder out = new StringBuilder(original.length() + 64);
        String[] lines = original.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // The key ends at the first '=' or ':', the two separators Properties accepts.
            int sep = -1;
            for (int j = 0; j < line.length() && sep < 0; j++) {
                if (line.charAt(j) == '=' || line.charAt(j) == ':') {
                    sep = j;
                }
            }
            if (!trimmed.startsWith("#") && !trimmed.startsWith("!") && sep > 0 && pending.containsKey(line.substring(0, sep).trim())) {
                String value = pending.remove(line.substring(0, sep).trim());
                line = line.substring(0, sep + 1) + escapeValue(value) + (line.endsWith("\r") ? "\r" : "");
            }
            out.append(line);
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (appendMissingKeys || entry.getValue().length() > 0) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append(System.lineSeparator());
                }
                out.append(entry.getKey()).append('=').append(escapeValue(entry.getValue())).append(System.lineSeparator());
            }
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

    // Properties.load reads a backslash as an escape, so a path such as C:\apm keeps its own.
    private static String escapeValue(String value) {
        return value.replace("\\", "\\\\");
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
}
