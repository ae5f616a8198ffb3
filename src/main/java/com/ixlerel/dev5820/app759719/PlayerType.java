/*
 * Names how the player gets its audio; STREAM is the only choice.
 */
package com.ixlerel.dev5820.app759719;

/**
 * How the player gets its audio. The saved choice is read by PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
