/*
 * Contract for a play state machine with RESET, PLAYING and PAUSED states, a volume level and one
 * state-change listener.
 */
package com.evlaria.vector.free01.content.delegates;

import com.evlaria.vector.free01.content.IPlayableContent;

public interface IPlayable {

  /*
   *  ---------------------------------------------------- /
   *    Types
   *  ---------------------------------------------------- /
   */

  enum PlayState {
    RESET,
    PLAYING,
    PAUSED,
  }

  interface OnPlayStateChangedListener {

    void onPlayStateChange(IPlayableContent playable, PlayState playState);

  }

  /*
   *  ---------------------------------------------------- /
   *    APIs
   *  ---------------------------------------------------- /
   */

  boolean play();

  boolean pause();

  void release();

  boolean reset();

  PlayState getPlayState();

  /**
   * ContentPlayDelegate accepts volumes from 0 to 1 inclusive and throws outside that range.
   */
  boolean changeVolume(float volume);

  float getVolume();

  void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

}
