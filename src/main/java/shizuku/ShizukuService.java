package shizuku;

import android.os.IInterface;

/**
 * The Shizuku server interface (moe.shizuku.server.IShizukuService) as the app calls it.
 */
public interface ShizukuService extends IInterface {
}
