package com.fh.lib_androidchatwootweb;

import android.net.Uri;

public final class ChatwootRunnableTask implements Runnable {
    public final int kind;
    public final ChatwootActivity activity;
    public final Object payload;
    public final Object extra;

    public ChatwootRunnableTask(ChatwootActivity activity2, Object obj, Object obj2, int i) {
        this.kind = i;
        this.activity = activity2;
        this.payload = obj;
        this.extra = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // For kind 0, payload must be a DownloadRequest and extra a Uri. Any other kind needs
            // a String payload. A wrong type throws ClassCastException only when run.
            case 0 /* this.kind */:
                ChatwootActivity.downloadStream$lambda$11(this.activity, (ChatwootActivity.DownloadRequest) this.payload, (Uri) this.extra);
                return;
            default:
                ChatwootActivity$loadChatwootContent$1.invoke$loadContent(this.activity, (String) this.payload, this.extra);
                return;
        }
    }
}
