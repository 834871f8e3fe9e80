package com.dalvitro.sdk.printer.desktop;

import java.io.IOException;

final class ShellUtils {

    private ShellUtils() {}

    /** Runs a command, discarding its output; true when it exits with status 0. */
    static boolean execute(String... cmd) {
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
