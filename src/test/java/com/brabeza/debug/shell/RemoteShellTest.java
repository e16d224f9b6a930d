/*
 * Starts SimpleRemoteShell on a free port with LogHandler registered, and drives it over a
 * loopback socket. It checks the greeting prompt, "log 1" returning the newest file log line, the
 * help text, and the error replies for an unknown command and a bad line count. answer() is the
 * shared reader that MagicShellStartTest also uses. It reads until the "> " prompt and idles the
 * main looper whenever a read times out, so work queued there can run.
 */
package com.brabeza.debug.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ashy.earl.common.app.App;
import ashy.earl.common.util.L;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteShellTest {

    @Test
    public void logCommandIsAnsweredOverTheSocket() throws Exception {
        // App is set up with the application before the file log is used.
        App.appOnCreate(RuntimeEnvironment.getApplication());
        L.FileLog fileLog = new L.FileLog();
        fileLog.i("shell", null, "first entry");
        fileLog.i("shell", null, "second entry");
        // Polls up to 100 times, 50 ms apart, until the file exists and holds the second entry.
        File file = L.FileLog.processLogFile(null);
        for (int i = 0; i < 100 && !(file.exists()
                && new String(Files.readAllBytes(file.toPath())).contains("second entry")); i++) {
            Thread.sleep(50);
        }
        int port;
        // The socket only reserves a free number and is closed at once; the shell reads the port
        // from the system property.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ShadowSystemProperties.override(SimpleRemoteShell.PROP_PORT, String.valueOf(port));
        SimpleRemoteShell.get().registPhcyCmd(new LogHandler());
        SimpleRemoteShell.get().start();

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The 50 ms timeout lets answer() switch between reading the socket and idling the
            // looper.
            socket.setSoTimeout(50);
            assertEquals("> ", answer(socket, null));
            String log = answer(socket, "log 1");
            // "log 1" gives only the newest line: a leading token, level I, the shell tag and the
            // message, followed by the prompt.
            assertTrue(log, log.matches("- \\S+ I .*shell: second entry\n> "));
            assertTrue(answer(socket, "help").contains("log - Show the newest lines of the file log\n"));
            assertEquals("Unknown command: nope, try help\n> ", answer(socket, "nope"));
            // A line count that is not a number is answered with an error line and a new prompt.
            assertEquals("Error: bad line count x\n> ", answer(socket, "log x"));
        }
    }

    /**
     * Sends the line and reads up to the next prompt, running the main looper meanwhile (also for
     * MagicShellStartTest and the start, DeviceRun).
     */
    public static String answer(Socket socket, String line) throws Exception {
        if (line != null) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        InputStream in = socket.getInputStream();
        StringBuilder answer = new StringBuilder();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + 5000;
        // Stops at the prompt, at end of stream, or after 5 s, and returns whatever arrived, so
        // callers fail on the text rather than hanging.
        while (!answer.toString().endsWith("> ") && System.currentTimeMillis() < end) {
            try {
                int read = in.read(buf);
                if (read < 0) {
                    break;
                }
                answer.append(new String(buf, 0, read, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                // A timeout means nothing has arrived yet; idling the main looper runs anything
                // queued there before the next read.
                ShadowLooper.idleMainLooper();
            }
        }
        return answer.toString();
    }
}
