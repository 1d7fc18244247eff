/*
 * Lists six project names, each mapped by rawValue to a fixed lowercase key, some of which contain
 * dots.
 */
package com.fh.lib_androidchatwootweb;

import kotlin.NoWhenBranchMatchedException;

import java.io.Serializable;

public enum ChatwootProjectName implements Serializable {
    DMGHGGY,
    GESHIZHUANHUAN,
    DEV_Z_PCGESHI,
    SHUDAXIA,
    YPKJ,
    Z_PCGESHI;

    public final String rawValue() {
        switch (this) {
            case DMGHGGY: return "dmghggy";
            case GESHIZHUANHUAN: return "geshizhuanhuan";
            case DEV_Z_PCGESHI: return "dev.z.pcgeshi";
            case SHUDAXIA: return "shudaxia";
            case YPKJ: return "ypkj";
            case Z_PCGESHI: return "z.pcgeshi";
            // Unreachable with the current constants. A constant added without a case here makes
            // rawValue throw NoWhenBranchMatchedException.
            default: throw new NoWhenBranchMatchedException();
        }
    }
}
