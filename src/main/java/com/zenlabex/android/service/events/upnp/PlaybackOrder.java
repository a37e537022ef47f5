/*
 * Names the four combinations of the repeat and shuffle flags as playback orders, and converts
 * either a name or a flag pair into one of them.
 */
package com.zenlabex.android.service.events.upnp;

public enum PlaybackOrder {

	NORMAL(false, false),
	SHUFFLE(false, true),
	REPEAT_ALL(true, false),
	X_NUVO_SHUFFLE_REPEAT_ALL(true, true);


	public boolean isRepeat() {
		return repeat;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	/**
	 * Matches the constant name ignoring case; a null or unknown name falls back to NORMAL.
	 */
	public static PlaybackOrder fromName(String name) {
		PlaybackOrder result = NORMAL;
		for (PlaybackOrder order : PlaybackOrder.values()) {
			if (order.name().equalsIgnoreCase(name)) {
				result = order;
				break;
			}
		}
		return result;
	}
	
	/**
	 * The four constants cover every flag pair, so the loop always finds a match and NORMAL only
	 * seeds the search.
	 */
	public static PlaybackOrder fromFlags(boolean repeat, boolean shuffle) {
		PlaybackOrder result = NORMAL;
		for (PlaybackOrder order : PlaybackOrder.values()) {
			if (order.isRepeat() == repeat && order.isShuffle() == shuffle ) {
				result = order;
				break;
			}
		}
		return result;
	}

	PlaybackOrder(boolean repeat, boolean shuffle) {
		this.repeat = repeat;
		this.shuffle = shuffle;
	}

	private final boolean repeat;
	private final boolean shuffle;
}
