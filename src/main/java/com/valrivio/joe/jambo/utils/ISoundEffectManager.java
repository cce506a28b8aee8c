package com.valrivio.joe.jambo.utils;

/**
 * Plays the game's sound effects.
 */

public interface ISoundEffectManager {

  /**
   * Each constant names one effect that playSound can be asked to play.
   */
  enum SoundType {
    BUTTON_TAP,
    SWIPE,
    HIDE_ITEM
  }

  void playSound(SoundType soundType);
}
