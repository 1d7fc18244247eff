package pay;

import L.G;

/**
 * Declares no members of its own; all behaviour comes from G.
 */
public final class PayStatusView extends G {}
