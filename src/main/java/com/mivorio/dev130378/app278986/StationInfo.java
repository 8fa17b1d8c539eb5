package com.mivorio.dev130378.app278986;

/** A station's status as its 7.html page gives it; the type the station listeners take. */
public class StationInfo extends StreamInfo {
}
