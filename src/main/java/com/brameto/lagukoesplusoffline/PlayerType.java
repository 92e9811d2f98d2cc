package com.brameto.lagukoesplusoffline;

/** How the audio service plays a track; its ordinal goes in the PLAYER_TYPE extra. */
public enum PlayerType {
	STREAM
}
