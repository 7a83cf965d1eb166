/*
 * Shows a row of video thumbnails, one per position, each taken from the frame at that many
 * seconds into the video. Binding hands the work to a five-thread pool: a worker grabs the frame
 * through the shared retriever, scales it, stores it in a soft-reference cache and posts it back
 * to the UI thread. On the UI thread the bitmap is applied only if the holder is still bound to
 * the same position.
 */
package com.dortalin.android_web.controllers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortalin.android_web.R;
import com.dortalin.android_web.tools.UITool;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频编辑时候底部缩略图的适配器
 */
public class VideoEditAdapter extends RecyclerView.Adapter {
  private LayoutInflater mInflater;
  private ExecutorService mExecutorService;
  /**
   * Keyed "bmp" + position. It is concurrent because pool threads write it and the UI thread reads
   * it. Soft references let the GC drop cached thumbnails, and those are rebuilt on the next bind.
   */
  private final Map<String, SoftReference<Bitmap>> bmpMap = new ConcurrentHashMap<>();
  private int num;
  private MediaMetadataRetriever mmr;
  private int mdw;
  private Context mContext;

  /**
   * @param context 上下文
   * @param num     要生成的缩略图个数
   * @param mmr     用于取帧的视频元数据读取器
   * @param mdw     每个缩略图的宽度
   */
  public VideoEditAdapter(Context context, int num, MediaMetadataRetriever mmr, int mdw) {
    mInflater = LayoutInflater.from(context);
    this.num = num;
    this.mmr = mmr;
    this.mdw = mdw;
    this.mContext = context;
    mExecutorService = Executors.newFixedThreadPool(5);
  }

  @Override
  public int getItemCount() {
    return num;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = mInflater.inflate(R.layout.adapter_videocrop, null);
    ViewHolder viewHolder = new ViewHolder(v);
    viewHolder.img = (ImageView) v.findViewById(R.id.img_video);
    ViewGroup.LayoutParams layoutparams = viewHolder.img.getLayoutParams();
    // Every item is forced to the same width mdw that the frame scaling below targets.
    layoutparams.width = mdw;
    viewHolder.img.setLayoutParams(layoutparams);
    return viewHolder;
  }

  /**
   * 重写方法 绑定数据
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    final ViewHolder viewHolder = (ViewHolder) holder;
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        //转换秒 -> 毫秒
        long sec = position * 1000;
        SoftReference<Bitmap> ref = bmpMap.get("bmp" + position);
        if (ref == null || ref.get() == null) {
          //注意 mediaMetadataRetriever.getFrameAtTime(sec * 1000);
          //该函数的参数为1微秒 所以参数为sec乘以1000,相当于1毫秒*sec
          Bitmap bmp = mmr.getFrameAtTime(sec * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
          //水平方向与竖直方向的缩放比
          float sx = mdw * 1.0f / bmp.getWidth(); //保证高清
          float sy = UITool.dp2px(mContext, 55) * 1.0f / bmp.getHeight();

          // Example: a 1280×720 frame with mdw 120 gives sx = 0.09375; if 55dp is 165px, sy ≈
          // 0.229. The larger value wins, giving about 293×165, so the thumbnail covers both the
          // item width and the 55dp height.
          float scale = sx > sy ? sx : sy; //取最大比值（有的是长图，有的是扁图）

          Matrix matrix = new Matrix();
          matrix.postScale(scale, scale);
          //按比例缩放原始位图，创建一个新的位图来保存缩放后的数据
          Bitmap scaled = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale),
                  (int) (bmp.getHeight() * scale), false);

          //释放原位图bm所占用的内存
          if (!bmp.isRecycled()) {
            bmp.recycle();
          }
          //存放到map
          bmpMap.put("bmp" + position, new SoftReference<>(scaled));
        }

        //显示图片
        viewHolder.img.post(new Runnable() {
          @Override
          public void run() {
            SoftReference<Bitmap> bitmapRef = bmpMap.get("bmp" + position);
            // The soft reference may have been cleared since the put, in which case get() returns
            // null.
            Bitmap bitmap = bitmapRef.get();
            // A holder recycled for another position in the meantime keeps that position's image.
            if (viewHolder.getAdapterPosition() == position) {
              viewHolder.img.setImageBitmap(bitmap);
            }
          }
        });
      }
    });

  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    ImageView img;

    public ViewHolder(View itemView) {
      super(itemView);
    }

  }
}
