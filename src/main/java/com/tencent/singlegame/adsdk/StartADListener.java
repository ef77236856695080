package com.tencent.singlegame.adsdk;

/**
 * Told when the start ad is shown and when it is closed.
 */
public interface StartADListener {
	public void onStartADShow();

	public void onStartADClose();
}
