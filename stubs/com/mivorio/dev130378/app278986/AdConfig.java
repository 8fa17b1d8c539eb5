/*
 * Stand-in for the ad service's settings (see AdManager): only the ad position the RSS detail
 * screen names.
 */
package com.mivorio.dev130378.app278986;

public class AdConfig {

    public enum AdPosition {
        CONTENT
    }
}
