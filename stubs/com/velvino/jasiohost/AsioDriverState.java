package com.velvino.jasiohost;

/**
 * Stand-in for the ASIO driver wrapper (no ASIO driver or sound card on these machines): the
 * states a driver passes through, in order, so that ordinals can be compared.
 */
public enum AsioDriverState {
	UNLOADED, LOADED, INITIALIZED, PREPARED, RUNNING
}
