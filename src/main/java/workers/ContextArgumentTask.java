package workers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.renbera.jqhzjsq.MainActivity;

import java.io.ByteArrayOutputStream;

import io.flutter.plugin.common.MethodChannel;

/**
 * Background work for the apps channel with a package argument; kind 1 answers getApplicationIcon:
 * the installed package's icon as PNG bytes, or null when it is not installed. The reply is sent on
 * the main thread.
 */
public final class ContextArgumentTask implements Runnable {
    public final int kind;
    public final MainActivity context;
    public final String packageName;
    public final MethodChannel.Result result;

    public ContextArgumentTask(MainActivity context, String packageName, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.context = context;
        this.packageName = packageName;
        this.result = result;
    }

    @Override
    public final void run() {
        byte[] png;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            Drawable icon = packageManager.getApplicationIcon(info);
            // Any drawable kind (bitmap, adaptive, vector) is drawn into a bitmap of its own size.
            int width = Math.max(icon.getIntrinsicWidth(), 1);
            int height = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            png = out.toByteArray();
        } catch (Exception e) {
            // Not installed (NameNotFoundException) or an icon that cannot be read.
            png = null;
        }
        byte[] answer = png;
        new Handler(Looper.getMainLooper()).post(() -> result.success(answer));
    }
}
