package com.zendelio.music.smratdev;

/**
 * How the audio service plays a track; its ordinal is the PLAYER_TYPE extra (0, STREAM).
 */
public enum PlayerType {
    STREAM
}
