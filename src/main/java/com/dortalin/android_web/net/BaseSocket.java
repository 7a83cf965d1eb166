/*
 * Speaks a binary request/response protocol over TCPClient connections to a server whose address
 * is saved as JSON in permanent data. Login opens a short connection, answers a seed with an MD5
 * cookie, and stores the returned random code and the user. Later requests (the long connection,
 * msg_1007 and file upload) prove identity by hashing a server value with that random code through
 * getSMD5. The long connection runs a read loop on its own thread, steered by isCreateLong, and
 * reports pushes, heartbeats and logout as local broadcasts. alarmHeartBeat uses the saved isLogin
 * flag and the last heartbeat time to decide when to log in again.
 */
package com.dortalin.android_web.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dortalin.android_web.cache.UserCache;
import com.dortalin.android_web.cache.UserVo;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.vo.RemindVo;
import com.dortalin.android_web.vo.UpLoadFileVo;

import java.io.DataInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSocket {
	/**
	 * Current long connection, replaced on each createLong call and closed by longOut or login;
	 * this class never sets it back to null.
	 */
	private TCPClient socket;
	/**
	 * Server address, reloaded by getIPHost before every connection; it keeps its previous value
	 * when no config is saved.
	 */
	private String mIp = "";
	private int mPort = 0;
	/**
	 * Long-connection state shared between caller threads and the reader thread, hence volatile: 0
	 * before the handshake, 1 after success, -1 once failed or closed, which ends the read loop.
	 */
	private volatile int isCreateLong = 0;
	private final int TIMEOUT = 10000;
	
	private static BaseSocket instance;
	public BaseSocket() {}
	/**
	 * Returns the one shared instance, creating it on the first call under the class lock; the
	 * public constructor still allows separate instances.
	 */
	public static BaseSocket getInstance() {
		if (instance == null) {
			synchronized (BaseSocket.class) {
				if (instance == null) {
					instance = new BaseSocket();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 设置socket配置
	 */
	public void setIPHost(Context context, String ip, int port) {
		try {
			// Saved as {"ip":..., "port":...} under socket_config, the exact form getIPHost parses
			// back.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("ip", ip);
			jsonObj.put("port", port);
			FileTool.savePermanentData(context, "socket_config", jsonObj.toString());
		} catch (JSONException jex) {
			jex.printStackTrace();
		}
	}
	
	/**
	 * 取socket配置
	 */
	public void getIPHost(Context context) {
		String socketConfig = FileTool.getPermanentData(context, "socket_config");
		// An empty stored value means no config, and mIp and mPort are then left unchanged.
		if (!socketConfig.equals("")) {
			try {
				JSONObject jsonObj = new JSONObject(socketConfig);
				mIp = jsonObj.getString("ip");
				mPort = jsonObj.getInt("port");
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the long connection on a new thread: command 2000 with a one-char flag, then the
	 * cached user id and length-prefixed name, then the answer to the server's challenge. It needs
	 * an earlier successful login so that the user cache and randomcode exist.
	 */
	public void createLong(Context context) {
		getIPHost(context);
		socket = new TCPClient(mIp, mPort);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (socket.connect(TIMEOUT)) {
					socket.writeShort((short) 2000);
					socket.writeChar("1".toCharArray());
					
					try {
						UserVo userVo = UserCache.getUserVo(context);
						socket.writeLong(userVo.userId);
						socket.writeInt(SocketUtils.byteLen(userVo.userName));
						socket.writeString(userVo.userName);
						
						int serverValue = socket.readInt();
						// randomcode is saved by login; if it is missing or not numeric, parseInt
						// throws, and the catch marks the connection failed.
						int randomCode = Integer.parseInt(FileTool.getPermanentData(context, "randomcode"));
						long smd5 = getSMD5(serverValue, randomCode);
						socket.writeLong(smd5);
						
						short errorCode = socket.readShort();
						// On success isLogin becomes "2", the state alarmHeartBeat treats as a
						// live connection, and the heartbeat clock starts now.
						if (errorCode == 0) {
							Log.v("MyLog", "建立长连接成功");
							isCreateLong = 1;
							FileTool.savePermanentData(context, "isLogin", "2");
							setPreLongSocketTime(context, (int)(System.currentTimeMillis()/1000));
							
							Intent succIntent = new Intent("create_long_succ");
							LocalBroadcastManager.getInstance(context).sendBroadcast(succIntent);
						} else {
							// An error reply carries an int length followed by that many bytes of
							// message.
							int msgLen = socket.readInt();
							String msg = socket.readString(msgLen);
							Log.v("MyLog", msg);
							isCreateLong = -1;
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						isCreateLong = -1;
						socket.close();
					}
					
					// Reads a command only once the two bytes of its short code are buffered, so
					// the loop keeps checking until data arrives or isCreateLong turns -1, as
					// longOut, login or command 9999 set it.
					while (isCreateLong != -1 && socket != null) {
						if (isCreateLong == 1) {
							try {
								if (socket.getInputStream().available() >= 2) {
									short command = socket.readShort();
									Log.v("MyLog", "" + command);
									// Each reminder record is read field by field in wire order;
									// the fields before remindId are read only to advance the
									// stream and are discarded.
									if (command == 2002) {//2002消息推送
										try {
											// The record count arrives as a short; for example, 2
											// sizes the array to 2, and i fills it by index.
											int remindLen = socket.readShort();
											RemindVo[] remindVoary = new RemindVo[remindLen];
											int i = 0;
											while (remindLen > 0) {
												RemindVo remindVo = new RemindVo();
												@SuppressWarnings("unused")
												long sNotificationId = socket.readLong();
												
												int fromNameLen = socket.readInt();
												@SuppressWarnings("unused")
												String FromName = socket.readString(fromNameLen);
												
												int fromIdLen = socket.readInt();
												@SuppressWarnings("unused")
												String FromId = socket.readString(fromIdLen);
												
												@SuppressWarnings("unused")
												long timeStamp = socket.readLong();
												@SuppressWarnings("unused")
												String flag = socket.readChar(1).toString();
												
												long remindId = socket.readLong();
												remindVo.setRemindId(remindId);
												int typeCodeLen = socket.readInt();
												String typeCode = socket.readString(typeCodeLen);
												remindVo.setRemindType(typeCode);
												int remindCodeLen = socket.readInt();
												String remindCode = socket.readString(remindCodeLen);
												remindVo.setRemindCode(remindCode);
												int remindTitleLen = socket.readInt();
												String remindTitle = socket.readString(remindTitleLen);
												remindVo.setRemindTitle(remindTitle);
												int moduleAdrLen = socket.readInt();
												String moduleAdr = socket.readString(moduleAdrLen);
												remindVo.setRemindModuleAdr(moduleAdr);
												int detailAdrLen = socket.readInt();
												String detailAdr = socket.readString(detailAdrLen);
												remindVo.setRemindDetailAdr(detailAdr);
												remindVoary[i] = remindVo;
												i++;
												remindLen--;
											}
										
											// Acknowledges the push with a zero short before
											// broadcasting the parsed array under notice_msg.
											socket.writeShort((short) 0);
											
											Intent intent = new Intent("notice_msg");
											intent.putExtra("notice_msg", remindVoary);
											LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (command == 2999) {
										// Heartbeat: replies 0 and refreshes the time
										// alarmHeartBeat checks against its 100-second limit.
										socket.writeShort((short) 0);
										setPreLongSocketTime(context, (int)(System.currentTimeMillis()/1000));
									} else if (command == 9999) {
										// Setting isLogin to "0" stops alarmHeartBeat from
										// reconnecting, and listeners get app_notice with
										// ["LOGOUT"].
										socket.close();// 关闭长连接
										isCreateLong = -1;
										FileTool.savePermanentData(context, "isLogin", "0");
										
										JSONArray msgTypeAry = new JSONArray();
										msgTypeAry.put("LOGOUT");
										Intent intent = new Intent("app_notice");
										intent.putExtra("msgTypeAry", msgTypeAry.toString());
										LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Setting the state before closing lets the reader loop's condition end it.
	 */
	public void longOut() {//登出
		if (socket != null) {
			isCreateLong = -1;
			socket.close();// 关闭长连接
		}
	}
	
	/**
	 * Drops any long connection, then on a new thread sends command 1000 with user id 0, the name
	 * and the time, reads a seed, and replies with getCookie's hash. On error code 0 it stores the
	 * random code later used by getSMD5 and caches the user; it does not open the long connection
	 * itself.
	 */
	public void login(Context context, String userName, String md5Password) {//1000
		if (socket != null) {// 判断当前是否在长连接下
			isCreateLong = -1;
			socket.close();// 关闭长连接
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				getIPHost(context);
				TCPClient tcpClient = new TCPClient(mIp, mPort);
				if (tcpClient.connect(TIMEOUT)) {
					tcpClient.writeShort((short) 1000);
					tcpClient.writeChar("1".toCharArray());
					
					tcpClient.writeLong(0);
					
					tcpClient.writeInt(SocketUtils.byteLen(userName));
					tcpClient.writeString(userName);
					
					// Seconds since the epoch, cast to int and then sent as a long.
					int timeCode = (int) (System.currentTimeMillis() / 1000);// 时间戳
					tcpClient.writeLong(timeCode);
					
					try {
						int seedLen = tcpClient.readInt();
						String seed = tcpClient.readString(seedLen);
						
						String Cookie = getCookie(seed, userName, md5Password);
						tcpClient.writeInt(SocketUtils.byteLen(Cookie));
						tcpClient.writeString(Cookie);
						
						short errorCode = tcpClient.readShort();
						if (errorCode == 0) {
							Log.v("MyLog", "登录成功");
							int randomCode = tcpClient.readInt();// 客户端随机码
							long userId = tcpClient.readLong();
							FileTool.savePermanentData(context, "randomcode", randomCode + "");// 登录成功保存随机码
							
							UserCache.setUserVo(context, userId, userName, md5Password);// 缓存用户
							
							Intent intent = new Intent("login_succ");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} else {
							int msgLen = tcpClient.readInt();
							String msg = tcpClient.readString(msgLen);
							Log.v("MyLog", "socket:" + msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The login connection is closed on every path, success or failure.
						tcpClient.close();
					}
				} else {
					Log.v("MyLog", "登录超时");
				}
			}
		}).start();
	}
	
	/**
	 * Performs the same identity handshake as createLong on a one-off connection with command
	 * 1007; only an error message is read back and logged, and nothing is broadcast.
	 */
	public void msg_1007(Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getIPHost(context);
				TCPClient tcpClient = new TCPClient(mIp, mPort);
				if (tcpClient.connect(TIMEOUT)) {
					tcpClient.writeShort((short) 1007);
					tcpClient.writeChar("1".toCharArray());
					
					try {
						UserVo userVo = UserCache.getUserVo(context);
						tcpClient.writeLong(userVo.userId);
						tcpClient.writeInt(SocketUtils.byteLen(userVo.userName));
						tcpClient.writeString(userVo.userName);
						
						int serverValue = tcpClient.readInt();
						int randomCode = Integer.parseInt(FileTool.getPermanentData(context, "randomcode"));
						
						long smd5 = getSMD5(serverValue, randomCode);
						tcpClient.writeLong(smd5);
						
						short errorCode = tcpClient.readShort();
						if (errorCode != 0) {
							int msgLen = tcpClient.readInt();
							String msg = tcpClient.readString(msgLen);
							Log.v("MyLog", msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						tcpClient.close();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Resumable upload: after the 1005 handshake it sends FILE_TYPE and the path, reads the
	 * server's stored path and byte count pos, skips that many bytes of inStream, and sends the
	 * rest as int-length frames of at most 4096 bytes, ending with a zero length. A final result
	 * broadcast follows unless an exception already sent errCode 2003.
	 */
	public void upLoadFile(Context context, UpLoadFileVo upLoadFileVo) {//1005上传文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				getIPHost(context);
				TCPClient tcpClient = new TCPClient(mIp, mPort);
				if (tcpClient.connect(TIMEOUT)) {
					// errorCode stays -1 unless the server's final int arrives, so a non-zero
					// reply or an unexpected flag is reported as failure 2000.
					int errorCode = -1;
					String imgPath = "";
					try {
						UserVo userVo = UserCache.getUserVo(context);
						tcpClient.writeShort((short) 1005);
						tcpClient.writeChar("1".toCharArray());
						
						tcpClient.writeLong(userVo.userId);
						tcpClient.writeInt(SocketUtils.byteLen(userVo.userName));
						tcpClient.writeString(userVo.userName);
						
						int serverValue = tcpClient.readInt();
						int randomCode = Integer.parseInt(FileTool.getPermanentData(context, "randomcode"));
						long smd5 = getSMD5(serverValue, randomCode);
						tcpClient.writeLong(smd5);
						
						tcpClient.writeInt(SocketUtils.byteLen(upLoadFileVo.FILE_TYPE));
						tcpClient.writeString(upLoadFileVo.FILE_TYPE);
						
						// Strips one leading '/'; an empty filePath makes charAt throw, which is
						// reported as 2003.
						String firstc = String.valueOf(upLoadFileVo.filePath.charAt(0));//截取"/"
						if (firstc.equals("/")) {
							upLoadFileVo.filePath = upLoadFileVo.filePath.substring(1);
						}
						tcpClient.writeInt(SocketUtils.byteLen(upLoadFileVo.filePath));
						tcpClient.writeString(upLoadFileVo.filePath);
						
						if (tcpClient.readShort() == 0) {
							short flag = tcpClient.readShort();
							if (flag == 0 || flag == 2) {
								int pathLen = tcpClient.readInt();
								imgPath = tcpClient.readString(pathLen);
								upLoadFileVo.pos = tcpClient.readLong();// 服务器文件大小
								// The bytes still available on the stream are sent as the client
								// file size.
								int cllientByteLen = upLoadFileVo.inStream.available();// 流的大小(当前客户端文件大小)
								tcpClient.writeLong(cllientByteLen);// 客户端文件大小
								
								// Skips what the server already has; for example, pos 10000 of
								// 25000 leaves 15000 bytes to send.
								upLoadFileVo.inStream.skip(upLoadFileVo.pos);// 跳过长度进度
								tcpClient.readShort();
								long byteLen = upLoadFileVo.pos;
								long byteTotal = cllientByteLen;
								while (byteLen < byteTotal) {
									long remainBytes = byteTotal - byteLen;
									// For 15000 remaining bytes the frames are 4096, 4096, 4096
									// and 2712, and readFully waits until each buffer is full.
									final int frameBytes = remainBytes > 4096 ? 4096 : (int) remainBytes;
									byte[] buff = new byte[frameBytes];
									new DataInputStream(upLoadFileVo.inStream).readFully(buff);
									byteLen += frameBytes;// 累加上传字节
									
									tcpClient.writeInt(frameBytes);
									tcpClient.writeBin(buff);
									
									// Type 1 asks for a progress broadcast after every frame,
									// carrying byteLen and byteTotal as strings.
									if (upLoadFileVo.type == 1) {
										try {
											JSONObject jsonObj = new JSONObject();
											jsonObj.put("success", "1");
											jsonObj.put("byteLen", "" + byteLen);
											jsonObj.put("byteTotal", "" + byteTotal);
											
											Intent intent = new Intent("listener");
											intent.putExtra("listenerName", "uploadFile");
											intent.putExtra("data", jsonObj.toString());
											intent.putExtra("errCode", "0");
											intent.putExtra("errMsg", "");
											LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
										} catch (JSONException jex) {
											jex.printStackTrace();
										}
									}
								}
								
								// A zero-length frame ends the data; the server's int answer
								// becomes errorCode, where 0 means success.
								tcpClient.writeInt(0);// 结束包
								errorCode = tcpClient.readInt();
							} else {
								imgPath = "";
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 2003 marks that the failure was already broadcast here, which suppresses
						// the broadcast in finally.
						errorCode = 2003;
						
						Intent intent = new Intent("listener");
						intent.putExtra("listenerName", "uploadFile");
						intent.putExtra("errCode", "2003");
						intent.putExtra("errMsg", "上传文件异常");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					} finally {
						tcpClient.close();
						
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("success", "0");
							// Turns backslashes in the server path into '/'; for example, a\b.png
							// becomes a/b.png.
							imgPath = imgPath.replaceAll("\\\\", "/");// 转换路径
							jsonObj.put("filePath", imgPath);
							
							Intent intent = new Intent("listener");
							intent.putExtra("listenerName", "uploadFile");
							if (errorCode == 0) {
								Log.v("MyLog", upLoadFileVo.filePath + "上传成功");
								intent.putExtra("data", jsonObj.toString());
								intent.putExtra("errCode", "0");
								intent.putExtra("errMsg", "上传文件成功");
							} else {
								Log.v("MyLog", "上传文件失败");
								intent.putExtra("errCode", "2000");
								intent.putExtra("errMsg", "上传文件失败");
							}
							if (errorCode != 2003) LocalBroadcastManager.getInstance(context).sendBroadcast(intent);// 异常已通知
						} catch (JSONException jex) {
							jex.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * 由serverValue和randomCode计算校验值
	 * @return
	 */
	public long getSMD5(int serverValue, int randomCode) {
		// Each int becomes 8 hex digits, and the 16-digit string is MD5-hashed; the first 16 hex
		// characters (8 bytes) of the digest are packed into a long. For example, 255 and 1 hash
		// "000000ff00000001".
		byte[] tempMs = SocketUtils.hex2byte(MD5(intToHex(serverValue) + intToHex(randomCode)).substring(0, 16));// 得到前8个字节的数组
		return SocketUtils.bytes2Long(tempMs);
	}

	public String getCookie(String seed, String userName, String md5Password) {
		return MD5(seed + userName + md5Password);
	}

	public String intToHex(int value) {
		String strHex = Integer.toHexString(value);
		String newStr = "";
		// Left-pads to 8 digits; negative values already have 8 two's-complement digits, so -1
		// gives ffffffff.
		for (int i = 0; i < (8 - strHex.length()); i++) {
			newStr += "0";
		}
		return newStr + strHex;
	}

	/**
	 * Returns the 32-character lowercase hex digest of s's platform-charset bytes, or a copy of s
	 * if MD5 is unavailable.
	 */
	public static String MD5(String s) {// md5加密
		String retStr = null;
		try {
			retStr = new String(s);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(s.getBytes());
			retStr = byteToString(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	private static final String strDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	private static String byteToString(byte[] bByte) {
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < bByte.length; i++) {
			sBuffer.append(byteToArrayString(bByte[i]));
		}
		return sBuffer.toString();
	}

	// 单个字节转换为两位16进制字符串
	private static String byteToArrayString(byte bByte) {
		// Maps the signed byte to 0..255 before splitting it into two hex digits; for example, -1
		// becomes 255, giving "ff", and 10 gives "0a".
		int iRet = bByte;
		if (iRet < 0) {
			iRet += 256;
		}
		int iD1 = iRet / 16;
		int iD2 = iRet % 16;
		return strDigits[iD1] + strDigits[iD2];
	}
	
	public static void setPreLongSocketTime(Context context, int time) {
		FileTool.savePermanentData(context, "preLongSocketTime", "" + time);
	}
	
	public static int getPreLongSocketTime(Context context) {
		// Throws if no numeric time has been saved yet.
		return Integer.parseInt(FileTool.getPermanentData(context, "preLongSocketTime"));
	}
	
	/**
	 * 闹钟触发时检查长连接状态
	 * @param context
	 */
	public static void alarmHeartBeat(Context context) {
		// isLogin "2" means the long connection is up, "1" means it needs a reconnect, and "0"
		// means logged out by command 9999. For example, a last heartbeat at 1000 and a current
		// time of 1101 gives 101 > 100, so the state drops to "1" and a login starts if the
		// network is up.
		String isLogin = FileTool.getPermanentData(context, "isLogin");//登录状态
		int netType = NetStatus.getNetworkType(context);//网络状态
		
		if (isLogin.equals("2")) {//判断是否心跳超时(超过100秒或无网络)
			if ((int)(System.currentTimeMillis()/1000) - getPreLongSocketTime(context) > 100 || netType == 0) {
				FileTool.savePermanentData(context, "isLogin", "1");
				isLogin = "1";
			}
		}
		
		if (netType != 0 && isLogin.equals("1")) {//重连
			Log.v("MyLog", "50秒登录");
			UserVo userVo = UserCache.getUserVo(context);
			// A fresh login also renews the stored randomcode.
			if (userVo != null) BaseSocket.getInstance().login(context, userVo.userName, userVo.md5Password);
		}
	}
}
