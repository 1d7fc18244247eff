package app.platform;

import command.GameConfig;

public final class ConnectContinuation extends y2.c_2 {
    public m2.n_2 connector;
    public GameConfig apkFile;
    public int label;
    public ShizukuBridge installer;
    public final ShizukuBridge outer;
    public Object result;

    public ConnectContinuation(ShizukuBridge outer, y2.c_2 continuation) {
        super(continuation);
        this.outer = outer;
    }

    @Override
    public final Object h(Object obj) {
        this.result = obj;
        // Sets the top bit of label before re-entering. The other arguments are null because the
        // state lives in this object.
        this.label |= Integer.MIN_VALUE;
        return ShizukuBridge.applyGameConfig(this.outer, null, null, null, this);
    }
}
