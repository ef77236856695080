package com.tencent.singlegame.adsdk.dialog;

/**
 * Told when an ad dialog has been dismissed.
 */
public interface IAdViewCloseListener {
	/**
	 * Takes no arguments, so a listener shared by several dialogs cannot tell which one closed.
	 */
	public void onAdDialogDismiss();
}
