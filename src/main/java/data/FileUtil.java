package data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

/**
 * Small text files in the app's private files directory.
 */
public class FileUtil {

    /**
     * Replaces the file's content. Nothing is written when there is no context (the caller may
     * not have an activity yet) or no content.
     */
    public static void writeFile(Context ctx, String name, String content) {
        if (ctx == null || content == null) return;
        try {
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name));
            out.write(content.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's content, or null when it does not exist or cannot be read.
     */
    public static String getFileValue(String name, Context ctx) {
        if (ctx == null) return null;
        File f = new File(ctx.getFilesDir(), name);
        if (!f.exists()) return null;
        try {
            return read(new FileInputStream(f));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(String name, Context ctx) {
        if (ctx == null) return;
        new File(ctx.getFilesDir(), name).delete();
    }

    /** The stream's whole content as UTF-8 text; the stream is closed. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        int len;
        while ((len = in.read(b)) >= 0)
            buf.write(b, 0, len);
        in.close();
        return buf.toString("UTF-8");
    }
}
