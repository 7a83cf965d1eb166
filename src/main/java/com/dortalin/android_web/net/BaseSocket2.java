/*
 * Runs a client for two servers: a login and heartbeat server, and a second server that first
 * takes the user's credentials and answers with the first server's address and the user id.
 * Addresses, the session token and its timing values are kept in FileTool storage, and results
 * reach the app as LocalBroadcastManager intents. A login starts at fenyaServer, which then calls
 * login; alarmHeartBeat sends heartbeats while the session is logged in, marks it as needing login
 * once the token looks expired, and then runs fenyaServer again. Each network call runs on its own
 * new thread and first rereads the stored address into the shared fields mIp/mPort or mfIp/mfPort.
 * Non-zero server codes go to printErrMsg, which for some codes fetches a new token or broadcasts
 * a logout.
 */
package com.dortalin.android_web.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dortalin.android_web.cache.UserCache;
import com.dortalin.android_web.cache.UserVo;
import com.dortalin.android_web.core.AppConfig;
import com.dortalin.android_web.tools.AppTool;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.vo.RemindVo;
import com.dortalin.android_web.vo.UpLoadFileVo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSocket2 {

    /**
     * Shared instance created on demand by getInstance; alarmHeartBeat reaches the heartbeat and
     * login paths through it, so udp_count is counted on this one object there.
     */
    private static BaseSocket2 instance;
    /**
     * 登录及心跳服务连接地址
     */
    private String mIp = "";
    /**
     * Filled by getIPHost from the "socket_config" entry; stays "" and 0 until a saved address has
     * been read.
     */
    private int mPort = 0;
    /**
     * 分压服务连接地址
     */
    private String mfIp = "";
    /**
     * Filled by getFYIPHost from "socketfy_config"; used by fenyaServer and upLoadFile.
     */
    private int mfPort = 0;
    /**
     * 连接超时时间
     */
    private final int TIMEOUT = 10 * 1000;
    /**
     * 两次分压请求的最小间隔
     */
    private final int UDP_TIMEOUT = 50 * 1000;
    /**
     * Number of UDP heartbeat failures still allowed: each exception in heartbeat takes one off, a
     * successful UDP reply resets it to 3, and at zero or below heartbeat hands over to
     * tcpHeartbeat. Only the UDP path resets it, so once it reaches zero every later heartbeat on
     * this instance goes over TCP.
     */
    private int udp_count;

    /**
     * Tests for null before and again inside the class lock, so the lock is only taken while no
     * instance has been made yet.
     */
    public static BaseSocket2 getInstance() {
        // 双重检查
        if (instance == null) {
            synchronized (BaseSocket2.class) {
                if (instance == null) {
                    instance = new BaseSocket2();
                }
            }
        }
        return instance;
    }

    /**
     * Starts with three allowed UDP failures before heartbeats switch to TCP.
     */
    public BaseSocket2() {
        this.udp_count = 3;
    }

    /**
     * 保存分压服务器连接地址
     *
     * @param context
     * @param ip
     * @param port
     */
    public void setFYIPHost(Context context, String ip, int port) {
        // Only persists the address as JSON with keys "fip" and "fport"; mfIp and mfPort change
        // only on the next getFYIPHost. On a JSONException the stack trace is printed and nothing
        // is saved.
        try {
            JSONObject json = new JSONObject();
            json.put("fip", ip);
            json.put("fport", port);
            FileTool.savePermanentData(context, "socketfy_config", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分压服务器连接信息
     *
     * @param context
     */
    public boolean getFYIPHost(Context context) {
        // Returns false only when the stored value equals the empty string. It still returns true
        // when the stored text fails to parse, and in that case mfIp and mfPort keep whatever they
        // held before.
        String fyHost = FileTool.getPermanentData(context, "socketfy_config");
        if (!fyHost.equals("")) {
            try {
                JSONObject json = new JSONObject(fyHost);
                mfIp = json.getString("fip");
                mfPort = json.getInt("fport");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存ip地址用，本地保存
     *
     * @param context
     * @param ip
     * @param port
     */
    public void setIPHost(Context context, String ip, int port) {
        // Stores the address as JSON with keys "ip" and "port"; fenyaServer calls this with the
        // address the server returns, before starting login, which reads it back.
        try {
            JSONObject json = new JSONObject();
            json.put("ip", ip);
            json.put("port", port);
            FileTool.savePermanentData(context, "socket_config", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取登录及心跳服务连接地址
     */
    public void getIPHost(Context context) {
        // Every call to the login server goes through this first, so an address saved by another
        // thread is picked up. An empty entry or bad JSON leaves mIp and mPort unchanged.
        String socketHost = FileTool.getPermanentData(context, "socket_config");
        if (!socketHost.equals("")) {
            try {
                JSONObject json = new JSONObject(socketHost);
                mIp = json.getString("ip");
                mPort = json.getInt("port");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分压
     */
    public void fenyaServer(final Context context, final String userName, final String md5Password, final String listenerName) {
        // "fenyaTime" holds the time of the last successful exchange in milliseconds; empty counts
        // as 0, which makes the gap larger than 50 s and sends the request. Example: saved
        // 1,000,000 and now 1,030,000 gives a gap of 30,000, which is not above 50,000, so it goes
        // straight to login with the address and user already stored. logout writes "0", so the
        // next call sends the request.
        String fyTime = FileTool.getPermanentData(context, "fenyaTime");
        long myFyTime = fyTime.isEmpty() ? 0 : Long.parseLong(fyTime);
        long gapTime = System.currentTimeMillis() - myFyTime;
        if (gapTime > UDP_TIMEOUT) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFYIPHost(context);
                    // Element 1 of the client type is always sent and element 0 only when
                    // non-empty, so the array needs at least two entries.
                    String[] clientType = AppConfig.getPClientType(context);
                    TCPClient tcp = new TCPClient(mfIp, mfPort);
                    if (tcp.connect(TIMEOUT)) {
                        // Request: short command 6001, then user name and password each preceded
                        // by an int length from SocketUtils.byteLen, then the client type
                        // characters.
                        tcp.writeShort((short) 6001);
                        tcp.writeInt(SocketUtils.byteLen(userName));
                        tcp.writeString(userName);
                        tcp.writeInt(SocketUtils.byteLen(md5Password));
                        tcp.writeString(md5Password);
                        tcp.writeChar(clientType[1].toCharArray());
                        if (!clientType[0].isEmpty()) {
                            tcp.writeChar(clientType[0].toCharArray());
                        }
                        try {
                            //返回结果
                            short result = tcp.readShort();
                            // Zero means success; the reply then carries an int length, the IP
                            // text, a short port and a long user id, read in that order.
                            if (result == 0) {
                                //保存现在的时间戳
                                FileTool.savePermanentData(context, "fenyaTime", System.currentTimeMillis() + "");
                                int ipLen = tcp.readInt();
                                //IP
                                String ip = tcp.readString(ipLen);
                                int port = tcp.readShort();
                                //用户
                                long userId = tcp.readLong();
                                // The address and user must be stored first because login reads
                                // both back from storage on its own thread.
                                setIPHost(context, ip, port);
                                UserCache.setUserVo(context, userId, userName, md5Password);
                                login(context, listenerName);
                            } else {
                                // printErrMsg can start a token refresh or a logout broadcast;
                                // afterwards the listener gets result "NO" with errCode "0".
                                printErrMsg(context, result);
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("result", "NO");
                                    Intent intent = new Intent("listener");
                                    intent.putExtra("listenerName", listenerName);
                                    intent.putExtra("data", json.toString());
                                    intent.putExtra("errCode", "0");
                                    intent.putExtra("errMsg", "");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading the reply, including a short or broken
                            // stream, is reported as errCode "2003".
                            e.printStackTrace();
                            Intent intent = new Intent("listener");
                            intent.putExtra("listenerName", listenerName);
                            intent.putExtra("errCode", "2003");
                            intent.putExtra("errMsg", "登录异常");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } finally {
                            tcp.close();
                        }
                    } else {
                        // When the connection cannot be made within TIMEOUT the listener gets
                        // errCode "2001" and no data extra.
                        Log.v("MyLog", "分压超时");
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", listenerName);
                        intent.putExtra("errCode", "2001");
                        intent.putExtra("errMsg", "登录超时");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }).start();
        } else {
            //直接登陆
            login(context, listenerName);
        }
    }

    /**
     * 登录
     */
    private void login(final Context context, final String listenerName) {
        // Runs on its own thread; when fenyaServer calls it, the fenyaServer worker thread is the
        // one starting it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIPHost(context);
                String[] clientType = AppConfig.getPClientType(context);
                TCPClient tcp = new TCPClient(mIp, mPort);
                if (tcp.connect(TIMEOUT)) {
                    try {
                        // A missing cached user makes the field access below throw; the catch
                        // reports that as errCode "2003".
                        UserVo userVo = UserCache.getUserVo(context);
                        // Request: short command 6200, the long user id, then the client type
                        // characters as in fenyaServer.
                        tcp.writeShort((short) 6200);
                        tcp.writeLong(userVo.userId);
                        tcp.writeChar(clientType[1].toCharArray());
                        if (!clientType[0].isEmpty()) {
                            tcp.writeChar(clientType[0].toCharArray());
                        }
                        //返回码
                        String randomToken = "";
                        // On success the reply is an int length, the token, one long that is read
                        // and dropped to keep the stream in step, and a long expiry in seconds.
                        int resCode = tcp.readShort();
                        if (resCode == 0) {
                            int tokenLen = tcp.readInt();
                            randomToken = tcp.readString(tokenLen);
                            Log.v("MyLog", "登录成功");
                            tcp.readLong();
                            long randomTimeOut = tcp.readLong();
                            // Token lifetime left, in seconds. Example: expiry 5,600 with the
                            // clock at second 5,000 gives 600; heartbeats later add this lifetime
                            // to the current second to push the stored expiry forward.
                            long gapTime = randomTimeOut - (System.currentTimeMillis() / 1000);
                            FileTool.savePermanentData(context, "randomcode", randomToken);
                            FileTool.savePermanentData(context, "randomTimeOut", randomTimeOut + "");
                            FileTool.savePermanentData(context, "gapTime", gapTime + "");
                            //保存登陆状态
                            FileTool.savePermanentData(context, "isLogin", "2");
                            // An empty listener name is what alarmHeartBeat passes, so a
                            // background login broadcasts an "app_notice" of type RANDOMTOKEN,
                            // while named callers get "login_succ".
                            if (listenerName.equals("")) {
                                JSONArray jsonAry = new JSONArray();
                                jsonAry.put("RANDOMTOKEN");
                                Intent intent = new Intent("app_notice");
                                intent.putExtra("msgTypeAry", jsonAry.toString());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("login_succ");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        } else {
                            printErrMsg(context, resCode);
                        }
                        // The "listener" broadcast is sent for success and for error codes alike;
                        // only on success does its data hold the token and user id.
                        try {
                            JSONObject json = new JSONObject();
                            json.put("result", resCode == 0 ? "YES" : "NO");
                            if (resCode == 0) {
                                json.put("randomToken", randomToken);
                                json.put("userId", userVo.userId);
                            }
                            Intent intent = new Intent("listener");
                            intent.putExtra("listenerName", listenerName);
                            intent.putExtra("data", json.toString());
                            intent.putExtra("errCode", "0");
                            intent.putExtra("errMsg", "");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", listenerName);
                        intent.putExtra("errCode", "2003");
                        intent.putExtra("errMsg", "登录异常");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } finally {
                        tcp.close();
                    }
                } else {
                    // Connection failure reports errCode "2001", the same as the connect timeout
                    // in fenyaServer.
                    Log.v("MyLog", "登录超时");
                    Intent intent = new Intent("listener");
                    intent.putExtra("listenerName", listenerName);
                    intent.putExtra("errCode", "2001");
                    intent.putExtra("errMsg", "登录超时");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * 连接服务器
     */
    public void heartbeat(final Context context) {
        // After three UDP failures this call uses TCP and returns without starting the UDP thread.
        if (udp_count <= 0) {
            tcpHeartbeat(context);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                    getIPHost(context);
                    InetAddress ipAddress = InetAddress.getByName(mIp);
                    String randomCode = FileTool.getPermanentData(context, "randomcode");
                    //命令部分
                    String sMessage = "";
                    sMessage += String.format("%8s", "6201");
                    sMessage += String.format("%4s", randomCode.length());
                    sMessage += randomCode;
                    sMessage += "00000000000";
                    //返回字节组
                    String messageString = String.format("%4s", sMessage.length() + 4) + sMessage;
                    byte[] mbyte = SocketUtils.str_to_bb(messageString).array();
                    // A reply not received within 10 s throws, and the catch counts that as one
                    // UDP failure.
                    ds.setSoTimeout(TIMEOUT);
                    DatagramPacket dp = new DatagramPacket(mbyte, mbyte.length, ipAddress, mPort);
                    ds.send(dp);
                    //接收udp服务器
                    final byte[] data = new byte[128];
                    DatagramPacket receivePacket = new DatagramPacket(data, data.length);
                    ds.receive(receivePacket);
                    // The whole buffer is decoded, so the length field in the first four
                    // characters is what bounds the message count read below.
                    String udpString = SocketUtils.bb_to_str(ByteBuffer.wrap(receivePacket.getData()));
                    int allLen = Integer.parseInt(udpString.substring(0, 4).trim());
                    //返回码
                    int resCode = Integer.parseInt(udpString.substring(15, 17).trim());
                    if (resCode == 0) {
                        //延时刷新随机码
                        String gapTime = FileTool.getPermanentData(context, "gapTime");
                        int myRandomTime = gapTime.isEmpty() ? 0 : Integer.parseInt(gapTime);
                        myRandomTime = myRandomTime + (int) (System.currentTimeMillis() / 1000);
                        FileTool.savePermanentData(context, "randomTimeOut", myRandomTime + "");
                        udp_count = 3;
                        // The count field from 17 up to the total length is parsed without
                        // trimming, so it must be bare digits; otherwise parseInt throws and the
                        // catch counts a UDP failure.
                        int myCount = Integer.parseInt(udpString.substring(17, allLen));
                        Log.v("MyLog", "udp心跳" + myCount);
                        if (myCount > 0) {
                            // The message contents come from a separate TCP request.
                            getDetailsCont(context, myCount);
                        }
                    } else {
                        // A non-zero code is not counted against udp_count; only exceptions are.
                        printErrMsg(context, resCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception counts: unknown host, send failure, receive timeout or a reply
                    // that does not parse.
                    udp_count--;
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }).start();
    }

    /**
     * 连接服务器
     */
    public void tcpHeartbeat(final Context context) {
        // Same exchange as the UDP heartbeat over TCP: short 6201 and the length-prefixed token,
        // answered by a short code and an int message count. A failed connection is ignored, and
        // udp_count is not touched here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIPHost(context);
                TCPClient tcp = new TCPClient(mIp, mPort);
                if (tcp.connect(TIMEOUT)) {
                    tcp.writeShort((short) 6201);
                    String randomToken = FileTool.getPermanentData(context, "randomcode");
                    tcp.writeInt(SocketUtils.byteLen(randomToken));
                    tcp.writeString(randomToken);
                    try {
                        //返回码
                        int resCode = tcp.readShort();
                        if (resCode == 0) {
                            //延时刷新随机码
                            String gapTime = FileTool.getPermanentData(context, "gapTime");
                            // Same expiry update as the UDP path: current second plus the token
                            // lifetime saved at login.
                            int myRandomTime = gapTime.isEmpty() ? 0 : Integer.parseInt(gapTime);
                            myRandomTime = myRandomTime + (int) (System.currentTimeMillis() / 1000);
                            FileTool.savePermanentData(context, "randomTimeOut", myRandomTime + "");
                            //推送消息
                            int myCount = tcp.readInt();
                            Log.v("MyLog", "tcp心跳" + myCount);
                            if (myCount > 0) {
                                getDetailsCont(context, myCount);
                            }
                        } else {
                            printErrMsg(context, resCode);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        tcp.close();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取心跳中的具体消息内容
     *
     * @param context
     * @param count
     */
    public void getDetailsCont(final Context context, final int count) {
        // Request: short 6202, the length-prefixed token, and the message count taken from the
        // heartbeat.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIPHost(context);
                TCPClient tcp = new TCPClient(mIp, mPort);
                if (tcp.connect(TIMEOUT)) {
                    tcp.writeShort((short) 6202);
                    String randomToken = FileTool.getPermanentData(context, "randomcode");
                    tcp.writeInt(SocketUtils.byteLen(randomToken));
                    tcp.writeString(randomToken);
                    tcp.writeInt(count);
                    try {
                        //返回码
                        int resCode = tcp.readShort();
                        if (resCode == 0) {
                            //具体消息内容
                            int listSize = tcp.readInt();
                            // A negative size would skip the loop and leave the stream out of
                            // step; throwing here lands in the catch, so nothing is broadcast.
                            if (listSize < 0) {
                                throw new IOException("invalid list size: " + listSize);
                            }
                            List<RemindVo> remindList = new ArrayList<RemindVo>();
                            // Each entry is four longs, a code, a title and four more
                            // length-prefixed strings; only the code and title are kept, and the
                            // rest are read only to move past them. A size of 0 broadcasts an
                            // empty array.
                            while (listSize > 0) {
                                RemindVo remindVo = new RemindVo();
                                tcp.readLong();
                                tcp.readLong();
                                tcp.readLong();
                                tcp.readLong();
                                int remindCodeLen = tcp.readInt();
                                //标识
                                String remindCode = tcp.readString(remindCodeLen);
                                int remindTitleLen = tcp.readInt();
                                //标题
                                String remindTitle = tcp.readString(remindTitleLen);
                                // The inner readInt runs first, so each call reads a length and
                                // then that many bytes of text.
                                tcp.readString(tcp.readInt());
                                tcp.readString(tcp.readInt());
                                tcp.readString(tcp.readInt());
                                tcp.readString(tcp.readInt());
                                remindVo.setRemindCode(remindCode);
                                remindVo.setRemindTitle(remindTitle);
                                remindList.add(remindVo);
                                listSize--;
                            }
                            RemindVo[] mlist = remindList.toArray(new RemindVo[remindList.size()]);
                            // A trailing long follows the list and is read before the broadcast.
                            tcp.readLong();
                            //提醒消息
                            Intent intent = new Intent("notice_msg");
                            intent.putExtra("notice_msg", mlist);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            printErrMsg(context, resCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        tcp.close();
                    }
                } else {
                    Log.v("MyLog", "获取内容超时");
                }
            }
        }).start();
    }

    /**
     * 上传文件
     */
    public void upLoadFile(final Context context, final UpLoadFileVo uploadFileVo) {
        // Uses the address from getFYIPHost, not the login server address.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getFYIPHost(context);
                String[] clientType = AppConfig.getPClientType(context);
                TCPClient tcp = new TCPClient(mfIp, mfPort);
                if (tcp.connect(TIMEOUT)) {
                    // Starts at -1 so that any path that never reads the final result reports
                    // failure.
                    int flag = -1;
                    String filePath = "";
                    try {
                        UserVo userVo = UserCache.getUserVo(context);
                        // Sends short 6207, the user id, only element 1 of the client type, and
                        // the length-prefixed user name, then reads two ints from the server and
                        // answers with getSMD5 of them before sending the file details.
                        tcp.writeShort((short) 6207);
                        tcp.writeLong(userVo.userId);
                        tcp.writeChar(clientType[1].toCharArray());
                        tcp.writeInt(SocketUtils.byteLen(userVo.userName));
                        tcp.writeString(userVo.userName);
                        int num1 = tcp.readInt();
                        int num2 = tcp.readInt();
                        tcp.writeLong(getSMD5(num1, num2));
                        tcp.writeInt(SocketUtils.byteLen(uploadFileVo.FILE_TYPE));
                        tcp.writeString(uploadFileVo.FILE_TYPE);
                        // An empty path makes charAt throw, which is reported as errCode "2003".
                        String firStr = String.valueOf(uploadFileVo.filePath.charAt(0));
                        if (firStr.equals("/")) {
                            // The leading slash is removed on the caller's object itself, so its
                            // filePath stays changed after the call.
                            uploadFileVo.filePath = uploadFileVo.filePath.substring(1);
                        }
                        tcp.writeInt(SocketUtils.byteLen(uploadFileVo.filePath));
                        tcp.writeString(uploadFileVo.filePath);
                        // Continues only when the reply code is 0 and the next short is 0 or 2;
                        // otherwise flag stays -1 and failure is reported.
                        if (tcp.readShort() == 0) {
                            int netFlag = tcp.readShort();
                            if (netFlag == 0 || netFlag == 2) {
                                //文件路径
                                int filePathSize = tcp.readInt();
                                filePath = tcp.readString(filePathSize);
                                //上传位置
                                uploadFileVo.pos = tcp.readLong();
                                //文件大小
                                int allByte = uploadFileVo.inStream.available();
                                long CutByte = allByte;
                                tcp.writeLong(CutByte);
                                uploadFileVo.inStream.skip(uploadFileVo.pos);
                                //返回码
                                tcp.readShort();
                                //已发送长度(从上传位置算起)
                                long lenCount = uploadFileVo.pos;
                                while (lenCount < CutByte) {
                                    long reLen = CutByte - lenCount;
                                    int eachLen = reLen > 4096 ? 4096 : (int) reLen;
                                    byte[] data = new byte[eachLen];
                                    // readFully blocks until the whole chunk is read or throws at
                                    // end of stream, which is reported as errCode "2003".
                                    new DataInputStream(uploadFileVo.inStream).readFully(data);
                                    // Each chunk goes out as an int length followed by the bytes.
                                    tcp.writeInt(eachLen);
                                    tcp.writeBin(data);
                                    lenCount = lenCount + eachLen;
                                    // Type 1 asks for a progress broadcast after every chunk,
                                    // carrying bytes sent so far and the total.
                                    if (uploadFileVo.type == 1) {
                                        //分段上传
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("success", "1");
                                            json.put("byteLen", lenCount + "");
                                            json.put("byteTotal", allByte + "");
                                            Intent intent = new Intent("listener");
                                            intent.putExtra("listenerName", "uploadFile");
                                            intent.putExtra("data", json.toString());
                                            intent.putExtra("errCode", "0");
                                            intent.putExtra("errMsg", "");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                //结束包
                                tcp.writeInt(0);
                                flag = tcp.readInt();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //通知上传失败
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", "uploadFile");
                        intent.putExtra("errCode", "2003");
                        intent.putExtra("errMsg", "上传文件异常");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        // Returning here skips the success or failure broadcast below; finally
                        // still closes the connection.
                        return;
                    } finally {
                        tcp.close();
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("success", "0");
                        // The regex "\\\\" matches one backslash, so a path such as a\b is
                        // reported as a/b.
                        json.put("filePath", filePath.replaceAll("\\\\", "/"));
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", "uploadFile");
                        // Any value other than 0, including the starting -1, is reported as
                        // errCode "2000".
                        if (flag == 0) {
                            Log.v("MyLog", uploadFileVo.filePath + "上传成功");
                            intent.putExtra("data", json.toString());
                            intent.putExtra("errCode", "0");
                            intent.putExtra("errMsg", "上传文件成功");
                        } else {
                            Log.v("MyLog", "上传文件失败");
                            intent.putExtra("errCode", "2000");
                            intent.putExtra("errMsg", "上传文件失败");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取最新的随机码
     */
    public void getNewRandom(final Context context) {
        // Sends short 6204 with the current token; on code 0 the reply holds a new token, which
        // replaces the stored one. printErrMsg starts this for code 21.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIPHost(context);
                TCPClient tcp = new TCPClient(mIp, mPort);
                if (tcp.connect(TIMEOUT)) {
                    tcp.writeShort((short) 6204);
                    String randomToken = FileTool.getPermanentData(context, "randomcode");
                    tcp.writeInt(SocketUtils.byteLen(randomToken));
                    tcp.writeString(randomToken);
                    try {
                        //返回码
                        int resCode = tcp.readShort();
                        if (resCode == 0) {
                            int tokenLen = tcp.readInt();
                            //读取随机码
                            String randomCode = tcp.readString(tokenLen);
                            //存储随机码
                            FileTool.savePermanentData(context, "randomcode", randomCode);
                            // Tells listeners a new token is available, using the same notice that
                            // a background login sends.
                            JSONArray jsonAry = new JSONArray();
                            jsonAry.put("RANDOMTOKEN");
                            Intent intent = new Intent("app_notice");
                            intent.putExtra("msgTypeAry", jsonAry.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            printErrMsg(context, resCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        tcp.close();
                    }
                } else {
                    Log.v("MyLog", "获取新随机数超时");
                }
            }
        }).start();
    }


    /**
     * 注销登录
     */
    public void logout(final Context context) {
        // Does nothing without a cached user. With one, it sends short 6203, the token, user name
        // and password, each length-prefixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserVo userVo = UserCache.getUserVo(context);
                if (userVo != null) {
                    getIPHost(context);
                    TCPClient tcp = new TCPClient(mIp, mPort);
                    if (tcp.connect(TIMEOUT)) {
                        tcp.writeShort((short) 6203);
                        String randomToken = FileTool.getPermanentData(context, "randomcode");
                        tcp.writeInt(SocketUtils.byteLen(randomToken));
                        tcp.writeString(randomToken);
                        tcp.writeInt(SocketUtils.byteLen(userVo.userName));
                        tcp.writeString(userVo.userName);
                        tcp.writeInt(SocketUtils.byteLen(userVo.md5Password));
                        tcp.writeString(userVo.md5Password);
                        try {
                            //返回码
                            int resCode = tcp.readShort();
                            if (resCode == 0) {
                                Log.v("MyLog", "注销成功");
                            } else {
                                printErrMsg(context, resCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            tcp.close();
                        }
                    } else {
                        Log.v("MyLog", "注销超时");
                    }
                    //销毁缓存
                    UserCache.dispose(context);
                    //保存登陆状态
                    FileTool.savePermanentData(context, "isLogin", "0");
                    //保存分压时间
                    FileTool.savePermanentData(context, "fenyaTime", "0");
                }
            }
        }).start();
    }


    /**
     * 两个整数拼成十六进制串后取MD5前16位，转为long
     */
    public long getSMD5(int num1, int num2) {
        // Example: 1 and 255 become "00000001" and "000000ff", and the 16-character joined text is
        // hashed. The first 16 hex digits of the digest, that is its first 8 bytes, are turned
        // into a long by SocketUtils.hex2byte and bytes2Long.
        String stand1 = intToHex(num1);
        String stand2 = intToHex(num2);
        String stand = stand1 + stand2;
        String postMd5 = MD5(stand).substring(0, 16);
        byte[] bytes_p = SocketUtils.hex2byte(postMd5);
        return SocketUtils.bytes2Long(bytes_p);
    }

    /**
     * 四字节转十六进制表示，不足八位用0代替
     *
     * @param n 传过来的参数
     */
    public String intToHex(int n) {
        //调用JDK接口 转换为 十六进制
        String s = Integer.toHexString(n);
        //不足八位补零
        String zeroStr = "";
        // Pads to eight digits; a negative n already gives eight digits from toHexString, and 0
        // becomes "00000000".
        for (int i = 0; i < 8 - s.length(); i++) {
            zeroStr += "0";
        }
        s = zeroStr + s;
        return s;
    }

    /**
     * 用来将字节转换成 16 进制表示的字符
     */
    private static final String[] strDigits = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * Returns 32 lowercase hex characters, or the input unchanged if MD5 is not available.
     * getBytes uses the default charset, which gives the same bytes for the hex text passed in
     * from getSMD5.
     */
    public static String MD5(String str) {
        MessageDigest md5 = null;
        String newstr = new String(str);
        try {
            md5 = MessageDigest.getInstance("MD5");
            newstr = byteToString(md5.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return newstr;
    }

    /**
     * 转换字节数组为16进制字串
     *
     * @return 16进制字串
     */
    private static String byteToString(byte[] bByte) {
        // Two characters per byte, so the 16-byte MD5 digest becomes 32 characters.
        StringBuffer sBuffer = new StringBuffer();
        for (int i = 0; i < bByte.length; i++) {
            sBuffer.append(byteToArrayString(bByte[i]));
        }
        return sBuffer.toString();
    }

    // 单个字节转为两位十六进制字符

    private static String byteToArrayString(byte bByte) {
        // Maps the signed byte to 0–255 before splitting it into two hex digits; for example -1
        // becomes 255, giving "ff".
        int iRet = bByte;
        if (iRet < 0) {
            iRet += 256;
        }
        int iD1 = iRet / 16;
        int iD2 = iRet % 16;
        return strDigits[iD1] + strDigits[iD2];
    }

    /**
     * 打印错误信息
     *
     * @param num 错误码
     */
    private String printErrMsg(Context context, int num) {
        // Codes not listed log an empty message. Callers here ignore the returned text and rely
        // only on the side effects of codes 21 and 22.
        String myMsg = "";
        switch (num) {
            case 2:
                myMsg = "账号或者密码错误";
                break;
            case 3:
                myMsg = "当前没有服务端可用";
                break;
            case 4:
                myMsg = "建立连接失败";
                break;
            case 5:
                myMsg = "发送失败";
                break;
            case 6:
                myMsg = "接收失败";
                break;
            case 8:
                myMsg = "账号未登录";
                break;
            case 12:
                myMsg = "分配客户端失败，与服务端通讯失败";
                break;
            case 17:
                myMsg = "数据库操作出错";
                break;
            case 21:
                myMsg = "需要获取新的随机码";
                // Code 21 starts a token refresh on a new thread.
                getNewRandom(context);
                break;
            case 22:
                myMsg = "交易随机数错误";
                // Code 22 marks the session logged out and sends an "app_notice" of type LOGOUT,
                // the same notice type list format used for RANDOMTOKEN.
                FileTool.savePermanentData(context, "isLogin", "0");
                //通知退出登录
                JSONArray jsonAry = new JSONArray();
                jsonAry.put("LOGOUT");
                Intent intent = new Intent("app_notice");
                intent.putExtra("msgTypeAry", jsonAry.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case 25:
                myMsg = "客户端与服务器时间不匹配";
                break;
        }
        Log.v("MyLog", myMsg);
        return myMsg;
    }

    /**
     * 心跳
     *
     * @param context
     */
    public static void alarmHeartBeat(Context context) {
        //登录状态
        String isLogin = FileTool.getPermanentData(context, "isLogin");
        //网络状态
        int netType = NetStatus.getNetworkType(context);
        // A network type of 0 is treated as no connection: no heartbeat is sent and, below, the
        // session is marked as needing login.
        if (netType != 0) {
            if (isLogin.equals("2")) {
                //APP状态
                if (!AppTool.isAppForeground(context)) {
                    //心跳
                    BaseSocket2.getInstance().heartbeat(context);
                }
            }
        }
        // The heartbeat above runs on its own thread, so this check uses the expiry as it was
        // stored before that heartbeat's reply.
        if (isLogin.equals("2")) {
            //判断随机码是否过期
            String intervalTimes = FileTool.getPermanentData(context, "gapTime");
            String randomTimeOutStr = FileTool.getPermanentData(context, "randomTimeOut");
            long myGapTime = intervalTimes.isEmpty() ? 0 : Long.parseLong(intervalTimes);
            long randomTimeOut = randomTimeOutStr.isEmpty() ? 0 : Long.parseLong(randomTimeOutStr);
            // Expired once more than 100 s have passed since the last refresh, because the stored
            // expiry is refresh second plus lifetime. Example: lifetime 600 and last refresh at
            // second 5,000 give a stored expiry of 5,600; at second 5,090 the check value is
            // 5,590, still valid, and at 5,101 it is 5,601, so login is needed.
            long checkRandomTimeOut = myGapTime + (System.currentTimeMillis() - 100 * 1000) / 1000;
            if (checkRandomTimeOut > randomTimeOut || netType == 0) {
                //需要登录
                FileTool.savePermanentData(context, "isLogin", "1");
                isLogin = "1";
            }
        }
        // Logs in again through fenyaServer with an empty listener name, so success comes back as
        // the RANDOMTOKEN notice; this needs a cached user.
        if (netType != 0 && isLogin.equals("1")) {
            Log.v("MyLog", "50秒登录");
            UserVo userVo = UserCache.getUserVo(context);
            if (userVo != null) {
                BaseSocket2.getInstance().fenyaServer(context, userVo.userName, userVo.md5Password, "");
            }
        }
    }

}
