/*
 * The result of reading a file: an exit code, the raw bytes or null, and output text. isSuccess
 * needs exit code 0 and non-null content. The constructor takes a defaults bitmask that replaces
 * chosen arguments with their default values.
 */
package command;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class FileReadResult {
    public final int exitCode;
    public final byte[] content; // 原始二进制内容
    public final String output;

    /**
     * defaults 的位表示对应参数取默认值：2 → content 为 null，4 → output 为空串
     */
    public FileReadResult(int exitCode, int defaults, String output, byte[] content) {
        // With defaults 6, both bits are set, so content becomes null and output becomes "".
        if ((defaults & 2) != 0) {
            content = null;
        }
        if ((defaults & 4) != 0) {
            output = "";
        }
        // The check runs after the defaults, so a null output passes only when bit 4 is set.
        Intrinsics.checkNotNullParameter(output, "output");
        this.exitCode = exitCode;
        this.content = content;
        this.output = output;
    }

    public final boolean isSuccess() {
        // Exit code 0 with null content still counts as a failure.
        return exitCode == 0 && content != null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileReadResult)) {
            return false;
        }
        FileReadResult other = (FileReadResult) o;
        int otherExitCode = other.exitCode;
        if (this.exitCode != otherExitCode) {
            return false;
        }
        if (!Intrinsics.areEqual(content, other.content)) {
            return false;
        }
        if (!Intrinsics.areEqual(output, other.output)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(exitCode) * 31;
        byte[] content = this.content;
        // For exitCode 0, null content and output "", the hash is (0 + 0) * 31 + 0 = 0.
        int withContent = (result + (content == null ? 0 : Arrays.hashCode(content))) * 31;
        return output.hashCode() + withContent;
    }

    @Override
    public final String toString() {
        // Arrays.toString yields "null" for null content.
        String contentText = Arrays.toString(content);
        return new StringBuilder("FileReadResult(exitCode=").append(exitCode).append(", content=")
                .append(contentText).append(", output=").append(output).append(")").toString();
    }
}
