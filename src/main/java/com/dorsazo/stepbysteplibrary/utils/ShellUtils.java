/*
 * Runs shell commands by starting one sh or su process, writing each command as a line to its
 * stdin followed by exit, and optionally collecting stdout and stderr text. The returned
 * CommandResult holds the shell's exit code, or -1 when no commands were given or the run failed
 * before waitFor returned. In every case where a process was started, its streams are closed and
 * the process is destroyed.
 */
package com.dorsazo.stepbysteplibrary.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtils {

    public static final String COMMAND_SU = "su";
    public static final String COMMAND_SH = "sh";
    public static final String COMMAND_EXIT = "exit\n";
    public static final String COMMAND_LINE_END = "\n";

    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        return execCommand(new String[]{command}, isRoot, isNeedResultMsg);
    }

    /**
     * Null entries are skipped. An array holding only nulls still starts a shell that just exits.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        DataOutputStream os = null;
        try {
            // su runs the commands as root. sh runs them with the app's own rights.
            process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command == null) {
                    continue;
                }

                // The trailing newline makes the shell execute each command. The final exit ends
                // the shell once all commands have run, which lets both output streams reach their
                // end.
                os.write(command.getBytes());
                os.writeBytes(COMMAND_LINE_END);
                os.flush();
            }
            os.writeBytes(COMMAND_EXIT);
            os.flush();
            // Without this flag, both message fields of the result are null.
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // stderr is read beside stdout, so neither pipe fills up and stops the shell.
                final BufferedReader errorReader = errorResult;
                final StringBuilder errorText = errorMsg;
                Thread errorThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String s;
                            while ((s = errorReader.readLine()) != null) {
                                // stderr lines are joined with no separator, unlike stdout lines,
                                // which each keep a trailing newline.
                                errorText.append(s);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                errorThread.start();
                String s;
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s).append(COMMAND_LINE_END);
                }
                // Joining ensures errorMsg is complete before it is turned into a string below.
                errorThread.join();
            }
            // The shell's exit code, i.e. the status of the last command it ran. Waited for after
            // its output is read, which the shell may need to finish.
            result = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any failure, including an interruption while joining or waiting, leaves result at -1
            // and keeps whatever text was read so far.
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                // After a normal exit this has no further effect. After an error it stops a shell
                // that may still be running.
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }

    public static class CommandResult {

        /**
         * Shell exit code, or -1 when none was obtained.
         */
        public int result;

        /**
         * stdout lines, each ending in a newline. Null unless output was requested.
         */
        public String successMsg;

        /**
         * stderr lines concatenated. Null unless output was requested.
         */
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

}
