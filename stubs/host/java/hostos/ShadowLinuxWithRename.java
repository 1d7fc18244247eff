// Stand-in for the device's rename(2) behind android.system.Os.rename, which Robolectric leaves as a no-op (see below).
package hostos;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's rename(2) behind android.system.Os.rename (libcore.io.Linux), which
 * Robolectric leaves as a native that does nothing; PrivilegedService moves the game configs to their
 * backups with it. Keeps Robolectric's own ShadowLinux and adds rename as on a device: the target is
 * replaced in one step, and a failure is an ErrnoException.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxWithRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        } catch (DirectoryNotEmptyException e) {
            throw new ErrnoException("rename", OsConstants.ENOTEMPTY);
        } catch (AccessDeniedException e) {
            throw new ErrnoException("rename", OsConstants.EACCES);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
