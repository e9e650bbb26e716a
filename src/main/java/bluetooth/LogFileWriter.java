package bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes BleLog's lines to a file on the log thread.
 */
public class LogFileWriter {
    public final Handler handler;

    public LogFileWriter(WriteHandler handler) {
        this.handler = handler;
    }

    // Hands the line to the log thread, so the caller never waits on the disk.
    public void writeLog(String content) {
        handler.sendMessage(handler.obtainMessage(0, content));
    }

    /**
     * Appends each line to path/fileName. A file that would grow past maxFileSize is first moved
     * to fileName + ".1" (replacing the older one), and a new file is started.
     */
    public static class WriteHandler extends Handler {
        public final String path;
        public final String fileName;
        public final int maxFileSize;

        public WriteHandler(Looper looper, String path, String fileName, int maxFileSize) {
            super(looper);
            this.path = path;
            this.fileName = fileName;
            this.maxFileSize = maxFileSize;
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] bytes = ((String) msg.obj).getBytes(StandardCharsets.UTF_8);
            File folder = new File(path);
            // Made for every line, so a folder removed in the meantime comes back.
            folder.mkdirs();
            File file = new File(folder, fileName);
            // A missing file has length 0. Because an empty file is never rotated, a line larger
            // than maxFileSize still goes into it.
            if (file.length() > 0 && file.length() + bytes.length > maxFileSize) {
                File old = new File(folder, fileName + ".1");
                old.delete();
                file.renameTo(old);
            }
            // Opened in append mode and closed again after each line.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            } catch (IOException e) {
                Log.e("LogFileWriter", "write " + file, e);
            }
        }
    }
}
