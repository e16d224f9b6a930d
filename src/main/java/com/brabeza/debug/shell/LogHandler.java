package com.brabeza.debug.shell;

import ashy.earl.common.util.L;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Command "log": the newest lines of this process's file log (L.FileLog).
 */
public class LogHandler extends CmdHandler {
    private static final int DEFAULT_LINES = 100;
    /**
     * L.FileLog's header: six digits of the end offset and a newline.
     */
    private static final int HEADER_SIZE = 7;
    private static final String END_OF_LOG = "End of log\n\n\n\n\n\n";

    public LogHandler() {
        super("log", "Show the newest lines of the file log", "log [lines], default "
                + DEFAULT_LINES);
    }

    @Override
    protected void handleCmd(SimpleRemoteShell.RunContext context, String... args) {
        int lines = DEFAULT_LINES;
        if (args.length > 0) {
            try {
                lines = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                context.postRst("Error: bad line count " + args[0] + "\n");
                return;
            }
        }
        File file = L.FileLog.processLogFile(null);
        String text;
        try {
            text = readInOrder(file);
        } catch (IOException e) {
            context.postRst("Error: can't read " + file + ": " + e + "\n");
            return;
        }
        // Walks back over the newest lines; the last newline ends the newest one.
        int start = text.length() - 1;
        for (int count = 0; start > 0 && count < lines; count++) {
            start = text.lastIndexOf('\n', start - 1);
        }
        postSplitRstIfNeed(context, start <= 0 ? text : text.substring(start + 1), 3000);
    }

    /**
     * The file is a ring: the newest entry ends at the offset in the header, and once the ring
     * has wrapped the oldest surviving text follows the end marker.
     */
    private static String readInOrder(File file) throws IOException {
        byte[] data;
        RandomAccessFile access = new RandomAccessFile(file, "r");
        try {
            data = new byte[(int) access.length()];
            access.readFully(data);
        } finally {
            access.close();
        }
        if (data.length < HEADER_SIZE) {
            return "";
        }
        int end;
        try {
            end = Integer.parseInt(new String(data, 0, HEADER_SIZE - 1, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            end = data.length;
        }
        end = Math.max(HEADER_SIZE, Math.min(end, data.length));
        String newer = new String(data, HEADER_SIZE, end - HEADER_SIZE, StandardCharsets.UTF_8);
        int olderStart = Math.min(data.length, end + END_OF_LOG.length());
        String older = new String(data, olderStart, data.length - olderStart, StandardCharsets.UTF_8);
        // Text after the first cut line of the older part; a ring that never wrapped has none.
        int cut = older.indexOf('\n');
        older = cut < 0 ? "" : older.substring(cut + 1);
        return older + newer;
    }
}
