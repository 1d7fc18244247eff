package app.platform;

import java.io.FileNotFoundException;

public final class PrepareApkContinuation extends y2.c_2 {
    public int label;
    public ShizukuBridge installer;
    public final ShizukuBridge outer;
    public Object result;

    public PrepareApkContinuation(ShizukuBridge outer, y2.c_2 continuation) {
        super(continuation);
        this.outer = outer;
    }

    @Override
    public final Object h(Object obj) throws FileNotFoundException {
        this.result = obj;
        // Sets the top bit of label before re-entering installBundledApk; the state lives in this
        // object.
        this.label |= Integer.MIN_VALUE;
        return ShizukuBridge.installBundledApk(this.outer, this);
    }
}
