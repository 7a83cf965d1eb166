/*
 * Wraps one blocking TCP socket in data streams, and connect must succeed before any read or
 * write. Numbers go big-endian through DataInputStream and DataOutputStream. Writes log and
 * swallow IOExceptions; reads block until the requested bytes arrive, or throw. Strings are UTF-8
 * with no length prefix, while writeChar and readChar move one byte per character.
 */
package com.dortalin.android_web.net;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * TCP连接，大端字节序，字符串为UTF-8
 * 写入出错只打印日志；读取阻塞到读满为止，出错抛IOException
 */
public class TCPClient {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private String ip;
    private int port;
    private Socket socket;
    /**
     * in and out stay null until connect succeeds.
     */
    private DataInputStream in;
    private DataOutputStream out;

    public TCPClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * 连接服务器，连不上返回false
     */
    public boolean connect(int timeout) {
        // A null or empty address fails without creating a socket.
        if (ip == null || ip.isEmpty()) {
            Log.v("MyLog", "socket地址为空");
            return false;
        }
        try {
            socket = new Socket();
            // timeout is in milliseconds; 0 waits without limit, as java.net.Socket defines.
            socket.connect(new InetSocketAddress(ip, port), timeout);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            return true;
        } catch (Exception e) {
            Log.v("MyLog", "socket连接失败:" + ip + ":" + port + " " + e);
            // Closes the partly opened socket; the fields keep their references.
            close();
            return false;
        }
    }

    /**
     * Closing the socket also closes both streams; a later write only logs, and a later read
     * throws.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.v("MyLog", "socket关闭失败:" + e);
            }
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    /*------------写------------*/

    public void writeShort(short value) {
        try {
            out.writeShort(value);
        } catch (IOException e) {
            Log.v("MyLog", "socket写入失败:" + e);
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            Log.v("MyLog", "socket写入失败:" + e);
        }
    }

    public void writeLong(long value) {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            Log.v("MyLog", "socket写入失败:" + e);
        }
    }

    /**
     * 只写字符串的UTF-8字节，长度由调用者先写
     */
    public void writeString(String value) {
        // Callers write the length first, e.g. SocketUtils.byteLen of the same string, because
        // char count and UTF-8 byte count can differ.
        writeBin(value.getBytes(UTF8));
    }

    /**
     * 每个字符写一个字节
     */
    public void writeChar(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Keeps the low 8 bits: 'A' becomes 0x41, while a char above 0xFF loses its high byte.
            bytes[i] = (byte) chars[i];
        }
        writeBin(bytes);
    }

    public void writeBin(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            Log.v("MyLog", "socket写入失败:" + e);
        }
    }

    /*------------读------------*/

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    /**
     * 读byteLen个字节，按UTF-8转字符串
     */
    public String readString(int byteLen) throws IOException {
        byte[] bytes = new byte[byteLen];
        // Blocks until byteLen bytes have arrived; EOFException if the stream ends first.
        in.readFully(bytes);
        return new String(bytes, UTF8);
    }

    /**
     * 读n个字节，每个字节一个字符
     */
    public String readChar(int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            // Masking maps each byte to 0..255, the reverse of writeChar for chars up to 0xFF.
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return new String(chars);
    }
}
