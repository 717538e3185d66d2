/*
 * Tracks a three-state play status for a playable content item without calling into the content
 * itself. play, pause and reset return true only when they change the state, and only then notify
 * the single listener, passing the content given at construction. Volume is held separately and
 * checked against the range 0 to 1.
 */
package com.evlaria.vector.free01.content.delegates;

import com.evlaria.vector.free01.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

  private final IPlayableContent _playable;

  private PlayState _state = PlayState.RESET;
  private float _volume = 1.0f;
  private OnPlayStateChangedListener _listener;

  public ContentPlayDelegate(IPlayableContent playable) {
    _playable = playable;
  }

  @Override
  public boolean play() {
    boolean playChanged = false;
    if (_state != PlayState.PLAYING) {
      _state = PlayState.PLAYING;
      playChanged = true;
      if (_listener != null) {
        _listener.onPlayStateChange(_playable, PlayState.PLAYING);
      }
    }

    return playChanged;
  }

  @Override
  public boolean pause() {
    boolean pauseChanged = false;
    // Pause applies only from PLAYING; from RESET or PAUSED it returns false without notifying the
    // listener.
    if (_state == PlayState.PLAYING){
      _state = PlayState.PAUSED;
      pauseChanged = true;
      if (_listener != null) {
        _listener.onPlayStateChange(_playable, PlayState.PAUSED);
      }
    }
    return pauseChanged;
  }

  @Override
  public void release() {
    if (_state == PlayState.PLAYING) {
    }
  }

  @Override
  public boolean reset() {
    boolean resetChanged = false;
    // Resets from PLAYING or PAUSED; calling it again returns false.
    if (_state != PlayState.RESET) {
      _state = PlayState.RESET;
      resetChanged = true;
      if (_listener != null) {
        _listener.onPlayStateChange(_playable, PlayState.RESET);
      }
    }

    return resetChanged;
  }

  @Override
  public PlayState getPlayState() {
    return _state;
  }

  @Override
  public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
    // Replaces any earlier listener; null stops notifications, since every dispatch checks for it.
    _listener = listener;
  }

  @Override
  public boolean changeVolume(float volume) {
    if (volume < 0.0f || volume > 1.0f) {
      throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
    }

    boolean volumeChanged = false;
    // Uses exact float comparison: changeVolume(0.5f) twice returns true then false, and 1.5f
    // throws before anything changes.
    if (_volume != volume) {
      _volume = volume;
      volumeChanged = true;
    }

    return volumeChanged;
  }

  @Override
  public float getVolume() {
    return _volume;
  }

}
