package com.bririvia.sherine;

/**
 * Forwards fetch results for the item captured at construction to the activity.
 */
final class Audioplayer_1586101870_1a4a0b4ccf$16 implements Callbacks.ResultListener
{
	final Audioplayer_1586101870_1a4a0b4ccf outer;
	final AudioItem item;

	Audioplayer_1586101870_1a4a0b4ccf$16(Audioplayer_1586101870_1a4a0b4ccf paramAudioplayerActivity, AudioItem paramPlayableItem)
	{
		outer = paramAudioplayerActivity;
		item = paramPlayableItem;
	}

	@Override
	public final void onResult(FetchResult paramFetchResult)
	{
		outer.handleFetchResult(item, paramFetchResult);
	}

	@Override
	public final void onStatus(String paramString, int resultCode)
	{
		// Only result codes -3 and -1 record the message; all other codes are dropped.
		if ((resultCode == -3) || (resultCode == -1))
			outer.lastErrorMessage = paramString;
	}
}
