package com.dortalin.android_web.vo;

public class NoticeVo {
	private static int nextId = 1;
	/**
	 * Counts up from 1, so each notice has its own id and none replaces another.
	 */
	public int id = nextId++;
	public int smallIcon;
	public String contentTitle;
	public String contentText;
	public String tickerText;
}
