package pay;

import androidx.core.view.AccessibilityDelegateCompat;

/**
 * Declares no members of its own; all behaviour comes from AccessibilityDelegateCompat.
 */
public final class PayButtonView extends AccessibilityDelegateCompat {}
