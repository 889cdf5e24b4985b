/*
 * Stand-in for the phone maker's tone player, a device the host does not have: it plays
 * nothing and keeps only the states its callers test (3 uninitialised, 1 stopped, 0 playing).
 */
package com.nokia.mid.sound;

public class Sound {
	private int state = 3;

	/**
	 * Ignores the data; state stays 3 until init, while the device class is ready after
	 * construction.
	 */
	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
		state = 1;
	}

	public void setGain(int gain) {
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}
}
