/*
 * Adds a left gap of space before the first thumbnail, and a right gap after the last one only
 * when there are more than 10 thumbnails.
 */
package com.dortalin.android_web.controllers.customs;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 视频编辑时底部缩略图左右间隔的样式
 */
public class EditSpacingItemDecoration extends RecyclerView.ItemDecoration {
  private int space;
  private int thumbnailsCount;

  /**
   *
   * @param space 左右间隔
   * @param thumbnailsCount 要生成的缩略图个数
   */
  public EditSpacingItemDecoration(int space, int thumbnailsCount) {
    this.space = space;
    this.thumbnailsCount = thumbnailsCount;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == 0) {
      outRect.left = space;
      outRect.right = 0;
    } else if (thumbnailsCount>10 && position==(thumbnailsCount-1)){
      outRect.left = 0;
      outRect.right = space;
    } else {
      outRect.left = 0;
      outRect.right = 0;
    }
  }
}
