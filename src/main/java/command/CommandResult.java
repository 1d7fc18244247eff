/*
 * The result of running a command: an exit code and non-null output text. isSuccess means the exit
 * code is 0. equals, hashCode and toString cover both fields.
 */
package command;

import kotlin.jvm.internal.Intrinsics;

/**
 * 执行命令的结果
 */
public final class CommandResult {
    public final int exitCode;
    public final String output;

    public CommandResult(int exitCode, String output) {
        // A null output throws here.
        Intrinsics.checkNotNullParameter(output, "output");
        this.exitCode = exitCode;
        this.output = output;
    }

    public final boolean isSuccess() {
        // Every non-zero code, including a negative one, is a failure.
        return exitCode == 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommandResult)) {
            return false;
        }
        CommandResult other = (CommandResult) o;
        int otherExitCode = other.exitCode;
        if (exitCode != otherExitCode) {
            return false;
        }
        if (!Intrinsics.areEqual(output, other.output)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For exitCode 1 and output "", the hash is 1 * 31 + 0 = 31.
        int result = Integer.hashCode(exitCode) * 31;
        return output.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "CommandResult(exitCode=" + exitCode + ", output=" + output + ")";
    }
}
