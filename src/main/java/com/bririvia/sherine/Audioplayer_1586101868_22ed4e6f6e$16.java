package com.bririvia.sherine;

/**
 * Passes the fetch result for the captured item on to the outer player.
 */
final class Audioplayer_1586101868_22ed4e6f6e$16
    implements Callbacks.ResultListener
{
    final Audioplayer_1586101868_22ed4e6f6e outer;
    final AudioItem item;

    Audioplayer_1586101868_22ed4e6f6e$16(Audioplayer_1586101868_22ed4e6f6e paramAudioplayer, AudioItem paramAudioItem)
    {
        this.outer = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1586101868_22ed4e6f6e.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message, in lastMessage; other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                this.outer.lastMessage = message;
                return;
        }
    }
}
