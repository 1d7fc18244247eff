package com.fh.lib_androidchatwootweb;

public final class ChatwootBridgeTask implements Runnable {
    public final int kind;
    public final ChatwootActivity activity;
    public final Object argument;

    public ChatwootBridgeTask(ChatwootActivity activity2, Object obj, int i) {
        this.kind = i;
        this.activity = activity2;
        this.argument = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 to 3 expect a String argument, and any other kind expects a LoadRequest. The
        // argument is cast when the task runs, so a mismatch fails then, not when the task is
        // built.
        switch (this.kind) {
            case 0 /* this.kind */:
                ChatwootActivity.ChatwootJavascriptBridge.runEvent$lambda$2(this.activity, (String) this.argument);
                return;
            case 1 /* this.kind */:
                ChatwootActivity.ChatwootJavascriptBridge.runImagePreview(this.activity, (String) this.argument);
                return;
            case 2 /* this.kind */:
                ChatwootActivity.ChatwootJavascriptBridge.runDownload(this.activity, (String) this.argument);
                return;
            case 3 /* this.kind */:
                ChatwootActivity.onReadyTimeout$lambda$0(this.activity, (String) this.argument);
                return;
            default:
                ChatwootActivity.scheduleAutoRetry$lambda$0(this.activity, (ChatwootActivity.LoadRequest) this.argument);
                return;
        }
    }
}
