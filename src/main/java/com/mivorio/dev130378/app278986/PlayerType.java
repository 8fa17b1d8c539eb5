package com.mivorio.dev130378.app278986;

/** The player mode chosen in the preferences. */
public enum PlayerType {
    /**
     * The only constant, so any PlayerType read anywhere is always STREAM.
     */
    STREAM
}
