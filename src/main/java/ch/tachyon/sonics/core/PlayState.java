package ch.tachyon.sonics.core;

/**
 * The Player loop runs until STOP. During PAUSE the device stays open.
 */
public enum PlayState {
  STOP,            // not playing
  PAUSE,           // player is in pause state (position doesn't move)
  PLAY;            // playing (position moves)
}
