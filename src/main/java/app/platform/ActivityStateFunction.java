/*
 * A Kotlin-style function reference bound to one receiver, which invoke() dispatches on kind.
 * Kinds 0 to 3 read the MainActivity's privacy consent as a boxed Boolean. Any other kind calls
 * onBackPressed on an OnBackPressedDispatcher and returns Unit. AlipayHandler and
 * CustomerServiceChannel hold one as their consent function and cast its result to Boolean.
 */
package app.platform;

import androidx.activity.OnBackPressedDispatcher;

import com.renbera.jqhzjsq.MainActivity;

public final class ActivityStateFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    /**
     * Chooses the branch in invoke(); it is fixed at construction.
     */
    public final int kind;

    /**
     * 绑定接收者的函数引用，kind 决定调用哪个方法
     */
    public ActivityStateFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        // The superclass stores the receiver, which invoke() later reads and casts.
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Returned only by the back-press branches.
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // The receiver must be a MainActivity for kinds 0 to 3 and an OnBackPressedDispatcher for the others; a
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                {
                    MainActivity activity = (MainActivity) receiver;
                    // The boolean result is autoboxed because invoke() returns Object.
                    return activity.isPrivacyConsentAgreed();
                }
            case 1:
                {
                    MainActivity activity = (MainActivity) receiver;
                    return activity.isPrivacyConsentAgreed();
                }
            case 2:
                {
                    MainActivity activity = (MainActivity) receiver;
                    return activity.isPrivacyConsentAgreed();
                }
            case 3:
                {
                    MainActivity activity = (MainActivity) receiver;
                    return activity.isPrivacyConsentAgreed();
                }
            case 4:
                ((OnBackPressedDispatcher) receiver).onBackPressed();
                return unit;
            default:
                ((OnBackPressedDispatcher) receiver).onBackPressed();
                return unit;
        }
    }
}
