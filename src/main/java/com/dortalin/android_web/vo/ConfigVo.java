/*
 * Public settings holder: URLs, a version, an address and port, and type strings.
 */
package com.dortalin.android_web.vo;

public class ConfigVo {
	public String nativeUrl;
	public String baseUrl;
	public int version;
	
	public String ip;
	public int port;
	public String ptype;
	public String ctype;
	public String updateUrl;
	
}
