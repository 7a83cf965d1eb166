/*
 * Static UTF-8, hex and big-endian conversions between strings, byte arrays and ByteBuffers.
 */
package com.dortalin.android_web.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class SocketUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 字符串的UTF-8字节数
     */
    public static int byteLen(String str) {
        return str.getBytes(UTF8).length;
    }

    /**
     * 十六进制串转字节数组，如 "0aff" -> {0x0a, 0xff}
     */
    public static byte[] hex2byte(String hex) {
        // Two hex digits per byte; an odd final digit is dropped by the integer division.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组转long（大端）
     */
    public static long bytes2Long(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking stops sign extension: {0x01, 0xff} gives 0x01ff = 511, and past eight bytes
            // only the last eight remain.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * 字符串转ByteBuffer（UTF-8），array()正好是这些字节
     */
    public static ByteBuffer str_to_bb(String str) {
        return ByteBuffer.wrap(str.getBytes(UTF8));
    }

    /**
     * ByteBuffer转字符串（UTF-8），到第一个0字节或limit为止
     */
    public static String bb_to_str(ByteBuffer buffer) {
        int start = buffer.position();
        int end = start;
        // Absolute gets leave the buffer's position unchanged; reading stops at the first zero
        // byte or the limit.
        while (end < buffer.limit() && buffer.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - start];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(start + i);
        }
        return new String(bytes, UTF8);
    }
}
