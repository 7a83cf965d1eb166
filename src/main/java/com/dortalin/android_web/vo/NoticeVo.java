package com.dortalin.android_web.vo;

public class NoticeVo {
	/**
	 * Defaults to 1, so notices left unset all share this id.
	 */
	public int id =1;
	public int smallIcon;
	public String contentTitle;
	public String contentText;
	public String tickerText;
}
