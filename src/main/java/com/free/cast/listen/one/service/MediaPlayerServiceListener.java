/*
 * Callbacks for media player service start, completion, error and seek-complete events.
 */
package com.free.cast.listen.one.service;

public interface MediaPlayerServiceListener {
    public void onMediaPlayerServiceStart();

    public void onMediaPlayerServiceCompletion();

    public void onMediaPlayerServiceError();

    public void onMediaPlayerServiceSeekComplete();
}
