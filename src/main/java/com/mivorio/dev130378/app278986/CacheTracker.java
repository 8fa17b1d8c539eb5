package com.mivorio.dev130378.app278986;

/** Radio191383's name for the cache calls of PlayerController. */
public interface CacheTracker extends PlayerController {
}
