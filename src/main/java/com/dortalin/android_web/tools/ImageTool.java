/*
 * Turns bitmaps into base64 JPEG data URIs and builds QR codes with ZXing. A QR code's bit matrix
 * is painted black on white into a bitmap, which then goes through the same base64 path.
 */
package com.dortalin.android_web.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageTool {
    /**
     * 将Bitmap转换成base64
     */
    public static String bitmapToBase64(Bitmap bitmap){
        //创建一个将byte数组放入内存的流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //将位图信息写进baos
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // The input bitmap is recycled here, so a caller cannot draw or reuse it after this call.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Gives a string like data:image/jpg;base64,...; NO_WRAP keeps line breaks out of it, so
        // it can be used as one attribute value.
        return "data:image/jpg;base64,"+ Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * 创建二维码base64并返回
     */
    public static String getQRImageBase64(String content, int qrSize){
        // Returned as an empty string when ZXing cannot encode the content.
        String base64 = "";
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");   //string的编码
            hints.put(EncodeHintType.MARGIN, 1);    //二维码边距
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);//二维码容错率
            //生成一个qrSize * qrSize的二维码矩阵
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
            //白色背景生成色彩阵列
            int[] pixels = new int[qrSize * qrSize];
            // Row-major fill: with qrSize 200, the point x=3, y=2 lands at 2*200+3 = 403.
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    if (bitMatrix.get(x, y)) {
                        //如果x,y位置true表示这个点为黑色，否则表示白色（黑点区域就是二维码了）
                        pixels[y * qrSize + x] = Color.BLACK;
                    } else {
                        pixels[y * qrSize + x] = Color.WHITE;
                    }
                }
            }

            // ARGB_8888 holds the full-colour BLACK and WHITE values written above.
            Bitmap bitmapQR = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
            bitmapQR.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize);

            //将二维码图片转换为Base64
            base64 = ImageTool.bitmapToBase64(bitmapQR);

            //bitmap 回收
            if (bitmapQR != null && !bitmapQR.isRecycled()) {
                bitmapQR.recycle();
            }

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return base64;
    }
}
