package com.fh.lib_androidchatwootweb;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * One class serves two callback roles, and it is used as whichever interface it was registered
 * for. The insets callback ignores kind.
 */
public final class ChatwootCallbackAdapter implements OnApplyWindowInsetsListener, ActivityResultCallback {
    public final int kind;
    public final ChatwootActivity activity;

    public ChatwootCallbackAdapter(ChatwootActivity activity2, int i) {
        this.kind = i;
        this.activity = activity2;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            // Kind 1 goes to lambda$1$0, and every other kind value goes to lambda$1$1. The result
            // object is cast, so it must be an ActivityResult.
            case 1 /* this.kind */:
                ChatwootActivity.invoke$lambda$1$0(this.activity, (ActivityResult) obj);
                return;
            default:
                ChatwootActivity.invoke$lambda$1$1(this.activity, (ActivityResult) obj);
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        return ChatwootActivity.invoke$lambda$0(this.activity, view, windowInsets);
    }
}
