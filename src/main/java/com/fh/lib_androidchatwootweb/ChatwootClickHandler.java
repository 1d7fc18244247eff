package com.fh.lib_androidchatwootweb;

import android.view.View;

public final class ChatwootClickHandler implements View.OnClickListener {
    public final int kind;
    public final ChatwootActivity activity;

    public ChatwootClickHandler(ChatwootActivity activity2, int i) {
        this.kind = i;
        this.activity = activity2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            // Kind 0 is retry, and every other value closes, so an unexpected kind still ends in
            // close.
            case 0 /* this.kind */:
                ChatwootActivity.onRetryClicked$lambda$0(this.activity, v);
                return;
            default:
                ChatwootActivity.onCloseClicked$lambda$1(this.activity, v);
                return;
        }
    }
}
