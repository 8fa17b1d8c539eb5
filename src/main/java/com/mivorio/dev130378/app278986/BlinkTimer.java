package com.mivorio.dev130378.app278986;

/** Radio114711's name for BlinkController. */
public class BlinkTimer extends BlinkController {

    /**
     * Adds nothing to BlinkController; only the class name differs.
     */
    public BlinkTimer(Runnable tick) {
        super(tick);
    }
}
