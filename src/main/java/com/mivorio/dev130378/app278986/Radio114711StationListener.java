/*
 * Handles a station lookup for one item: a result goes to onTrackInfoReady, and some error codes
 * record the passed string.
 */
package com.mivorio.dev130378.app278986;

final class Radio114711StationListener
    implements StationInfoTask.Callback
{
    final Radio114711 radio;
    final AudioItem item;

    Radio114711StationListener(Radio114711 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        radio.onTrackInfoReady(item, stationinfo);
    }
}
