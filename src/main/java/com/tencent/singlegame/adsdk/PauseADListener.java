package com.tencent.singlegame.adsdk;

/**
 * Told when the pause ad is shown and when it is closed.
 */
public interface PauseADListener {
	public void onPauseADShow();

	public void onPauseADClose();
}
