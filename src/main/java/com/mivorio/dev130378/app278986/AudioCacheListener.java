package com.mivorio.dev130378.app278986;

/** Radio37061's name for the cache calls of PlayerController. */
public interface AudioCacheListener extends PlayerController {
}
