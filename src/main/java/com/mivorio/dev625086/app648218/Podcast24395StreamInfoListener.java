/*
 * Sends one remote request's stream info to the owner's showTrackInfo unchecked, with the item it
 * was made for; errors can only set lastBadHtml, never clear it.
 */
package com.mivorio.dev625086.app648218;

/**
 * Handles remote stream info for a single item and passes it on to the owner.
 */
final class Podcast24395StreamInfoListener
        implements RemoteTrackInfoTask.Listener
{

    final Podcast24395 owner;
    final AudioItem item;

    Podcast24395StreamInfoListener(Podcast24395 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String message, int errorcode)
    {
        // Only error codes -3 and -1 keep the response text. Other codes are ignored.
        if(errorcode == -3 || errorcode == -1)
            owner.lastBadHtml = message;
    }
}
