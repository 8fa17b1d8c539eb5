/*
 * Routes a stream lookup for one item: info goes to Radio191383.showTrackInfo, and certain error
 * codes record the string passed with them.
 */
package com.mivorio.dev130378.app278986;

final class Radio191383StationListener
  implements StationInfoTask.PlaylistListener
{
  final Radio191383 owner;
  final AudioItem item;

  Radio191383StationListener(Radio191383 radio191383, AudioItem it)
  {
    this.owner = radio191383;
    this.item=it;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
	  Radio191383.showTrackInfo(owner, item, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // The default case returns at once; -3 and -1 fall out of the switch and reach the lastBadHtml
    // assignment below.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    owner.lastBadHtml = html;
  }
}
