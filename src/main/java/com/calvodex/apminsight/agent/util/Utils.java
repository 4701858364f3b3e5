package com.calvodex.apminsight.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Reading and writing properties files.
 */
public final class Utils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Utils() {
    }

    /**
     * The properties held in the file. A missing file gives empty Properties, because several conf
     * files are optional.
     * @throws IOException when the file exists but cannot be read
     */
    public static Properties getContentAsProps(File file) throws IOException {
        Properties props = new Properties();
        getContentAsProps(file, props);
        return props;
    }

    /**
     * Loads the properties of the file into props, where they replace entries with the same key.
     * A missing file leaves props unchanged.
     */
    public static Properties getContentAsProps(File file, Properties props) throws IOException {
        if (file == null || !file.isFile()) {
            return props;
        }
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    /**
     * Writes the properties to the file at path, replacing its content.
     */
    public static void writePropsAsFile(Properties props, String path) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Appends content as a line at the end of the file, which is created when missing. A line
     * break is put first when the file does not end with one.
     */
    public static void appendContentToFile(File file, String content) throws IOException {
        boolean needsLineBreak = false;
        if (file.isFile() && file.length() > 0) {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(raf.length() - 1);
                int last = raf.read();
                needsLineBreak = last != '\n' && last != '\r';
            } finally {
                raf.close();
            }
        }
        OutputStream out = new FileOutputStream(file, true);
        try {
            StringBuilder sb = new StringBuilder();
            if (needsLineBreak) {
                sb.append(System.lineSeparator());
            }
            sb.append(content).append(System.lineSeparator());
            out.write(sb.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }
}
