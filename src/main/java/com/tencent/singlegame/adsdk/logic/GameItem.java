package com.tencent.singlegame.adsdk.logic;

/**
 * One of the float dialog's three games.
 */
public class GameItem {
	/**
	 * All four fields are public and set only by the constructor; nothing here checks them for
	 * null.
	 */
	public String mGameName;
	public String mImgUrl;
	public String mTitle;
	public String mDesc;

	/**
	 * The last two are left empty by the ad list's parser and not kept: the dialog takes the
	 * game's download from the game info list.
	 */
	public GameItem(String gameName, String imgUrl, String title, String desc, String downloadUrl, String packageName) {
		mGameName = gameName;
		mImgUrl = imgUrl;
		mTitle = title;
		mDesc = desc;
	}
}
