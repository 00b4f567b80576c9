package com.example.servicejar;

/**
 * The client's values, filled by ClientUtil.init and on first ask.
 */
public class AppConfig {

	public static String imei = "";
	public static String channelId = "";
	/** The active network's type, -1 when there is no network. */
	public static int networkType = -1;
	public static int versionCode = 0;
	/** The server's address, read from the asset CoreTop/res/server.js on first use. */
	public static String server = null;

	/** Tags that the game top, the detail and the soft top screens append to their user agent. */
	public static String packageTag = "sj_game";
	public static String userAgentTag = "sj_detail";
	public static String clientTag = "sj_soft";
}
