package com.dortalin.android_web.cast;

//请求权限
public class PermissionType {
    /**
     * 0 is the initial state, and 1 to 3 name what a permission is asked for.
     */
    public static final int INIT_OK=0;//初始状态
    public static final int CAMERA_QR=1;//相机二维码
    public static final int CAMERA_PHOTO=2;//拍照
    public static final int RECORD_AUDIO=3;//录音

}
