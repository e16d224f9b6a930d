/*
 * Serves a line-based debug console on the loopback interface. start opens the server socket once,
 * and an accept thread spawns one session thread per connection. Each session reads lines, splits
 * each one into a command name and arguments, and answers help and exit itself. For other names it
 * looks up a registered CmdHandler and runs it on the main thread while the session thread waits.
 * Output goes through a per-connection RunContext, which remembers whether the last write ended a
 * line so that the prompt starts on its own line. registPhcyCmd, help and sessions share the
 * handler map, so each access locks it.
 */
package com.brabeza.debug.shell;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;

import ashy.earl.common.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A debug console on a local TCP port (system property debug.remoteshell.port, default 5959).
 * The protocol is lines of text: the client sends a command and its arguments separated by
 * spaces, the shell answers with the command's output and then the prompt "> ". "help" lists the
 * commands, "exit" closes the connection.
 */
public class SimpleRemoteShell {
    private static final String TAG = "RemoteShell";
    public static final String PROP_PORT = "debug.remoteshell.port";
    private static final int DEFAULT_PORT = 5959;
    private static final String PROMPT = "> ";

    /**
     * volatile so that the unlocked first check in get sees a fully constructed instance.
     */
    private static volatile SimpleRemoteShell sSelf;

    /**
     * Insertion-ordered, so help lists commands in the order they were registered. Registering a
     * name again replaces its handler but keeps its place.
     */
    private final LinkedHashMap<String, CmdHandler> mHandlers = new LinkedHashMap<String, CmdHandler>();
    /**
     * Bound to the main looper, so every command runs on the main thread whichever session
     * received it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServerSocket mServer;

    public static SimpleRemoteShell get() {
        if (sSelf != null) {
            return sSelf;
        }
        // The class lock is taken only while sSelf is still null, and the second check stops two
        // racing callers from each creating a shell.
        synchronized (SimpleRemoteShell.class) {
            if (sSelf == null) {
                sSelf = new SimpleRemoteShell();
            }
        }
        return sSelf;
    }

    /**
     * Listens on the loopback address; later calls do nothing.
     */
    public synchronized void start() {
        if (mServer != null) {
            return;
        }
        int port = SystemProperties.getInt(PROP_PORT, DEFAULT_PORT);
        try {
            // Bound to the loopback address, so only this device can connect, with a requested
            // backlog of 4 pending connections.
            mServer = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            // On failure mServer stays null, so a later start call tries again.
            L.e(TAG, e, "~ can't listen on port %d", port);
            return;
        }
        final ServerSocket server = mServer;
        Thread acceptThread = new Thread("remote-shell") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        // Each connection gets its own thread, so a session that waits on input
                        // does not block accepting others.
                        new Thread(new Session(socket), "remote-shell-session").start();
                    } catch (IOException e) {
                        L.e(TAG, e, "~ accept failed");
                        // Any accept error ends the loop for good; mServer is still set, so start
                        // will not reopen it.
                        return;
                    }
                }
            }
        };
        // Daemon, so this thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void registPhcyCmd(CmdHandler handler) {
        synchronized (mHandlers) {
            mHandlers.put(handler.name, handler);
        }
    }

    private String help() {
        StringBuilder builder = new StringBuilder("help - list commands\nexit - close connection\n");
        synchronized (mHandlers) {
            for (CmdHandler handler : mHandlers.values()) {
                builder.append(handler.name).append(" - ").append(handler.description).append('\n');
                // The usage line is added only when it is non-empty.
                if (handler.usage != null && !handler.usage.isEmpty()) {
                    builder.append("    ").append(handler.usage).append('\n');
                }
            }
        }
        return builder.toString();
    }

    /**
     * Where a command writes its output: the connection that sent it.
     */
    public static class RunContext {
        private final OutputStream mOut;
        /**
         * Starts true so that the first prompt is not preceded by an empty line.
         */
        private boolean mLineEnded = true;

        RunContext(OutputStream out) {
            mOut = out;
        }

        /**
         * Synchronized so that writes from the session thread and from a command on the main
         * thread do not interleave. Write errors are logged and dropped, so a command keeps
         * running after the client has gone.
         */
        public synchronized void postRst(String rst) {
            if (rst == null || rst.isEmpty()) {
                return;
            }
            try {
                mOut.write(rst.getBytes(StandardCharsets.UTF_8));
                mOut.flush();
                // Remembers whether the output stopped mid-line, for postPrompt.
                mLineEnded = rst.endsWith("\n");
            } catch (IOException e) {
                L.e(TAG, e, "~ postRst failed");
            }
        }

        /**
         * Ends the output of one command with a new line, if needed, and the prompt.
         */
        synchronized void postPrompt() {
            // For example, output "ok" leaves mLineEnded false, so the client sees "ok", a
            // newline, then "> "; output "ok" plus newline is followed directly by "> ".
            postRst(mLineEnded ? PROMPT : "\n" + PROMPT);
            // postRst has just set this to false because the prompt has no newline. It is set back
            // to true because the client's command line ends in a newline, so the next output
            // starts on a fresh line.
            mLineEnded = true;
        }
    }

    private class Session implements Runnable {
        private final Socket mSocket;

        Session(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                RunContext context = new RunContext(mSocket.getOutputStream());
                // The first prompt is sent before any line is read.
                context.postPrompt();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming first keeps leading spaces from producing an empty first word. A
                    // blank line still yields one empty word, which is skipped below but still
                    // gets a prompt.
                    String[] words = line.trim().split("\\s+");
                    String name = words[0];
                    if ("exit".equals(name)) {
                        break;
                    }
                    if ("help".equals(name)) {
                        context.postRst(help());
                    } else if (!name.isEmpty()) {
                        // The words after the name become the arguments; for "log 50", args is the
                        // one word "50".
                        String[] args = new String[words.length - 1];
                        System.arraycopy(words, 1, args, 0, args.length);
                        runCmd(context, name, args);
                    }
                    context.postPrompt();
                }
            } catch (IOException e) {
                L.e(TAG, e, "~ session failed");
            } finally {
                try {
                    // Closing the socket ends the connection for the client, whether the session
                    // stopped on exit, end of input or an error.
                    mSocket.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Runs the command on the main thread and waits until it has returned.
         */
        private void runCmd(final RunContext context, String name, final String[] args) {
            final CmdHandler handler;
            synchronized (mHandlers) {
                // Looked up under the map lock because registPhcyCmd may run on another thread.
                handler = mHandlers.get(name);
            }
            if (handler == null) {
                context.postRst("Unknown command: " + name + ", try help\n");
                return;
            }
            // The latch holds the session thread until the main-thread runnable finishes. That way
            // the prompt comes after the command's output, and commands from one session never
            // overlap.
            final CountDownLatch done = new CountDownLatch(1);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.handleCmd(context, args);
                    } catch (Throwable e) {
                        // A throwing command sends its stack trace to the client instead of
                        // crashing the main thread.
                        context.postRst(Log.getStackTraceString(e));
                    } finally {
                        // Counted down in finally so that a throwing command still releases the
                        // waiting session.
                        done.countDown();
                    }
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and the flag is restored; the command may still
                // be running when the prompt is sent.
                Thread.currentThread().interrupt();
            }
        }
    }
}
