/*
 * Horizontal RecyclerView strip of video materials that hands item clicks to the item views and
 * mirrors download progress and state into the materials. Acting as the resource manager's
 * progress and state listener, it looks up each material by id in the list given to setData,
 * updates it, and refreshes the adapter. setData accepts the list only once; later calls are
 * logged and ignored. Until then, the list is null when lookups run.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.faceplay.common.storage.NetUtils;
import com.baidu.faceplay.common.view.HorizontalSpaceDecoration;
import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.download.manager.ResStateManager;
import com.taldatec.download.manager.TaskActionHandler;
import com.taldatec.download.manager.TaskState;

import java.util.List;

public class VideoMaterialBar extends RecyclerView
    implements ItemClickAdapter.OnItemClickListener, ResStateManager.ProgressListener,
    ResStateManager.StateListener {

  private LinearLayoutManager layoutManager;
  private VideoMaterialAdapter materialAdapter;

  private List<VideoMaterial> videoMaterials;

  public VideoMaterialBar(Context context) {
    super(context);
    initView(context);
  }

  public VideoMaterialBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public VideoMaterialBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initView(context);
  }

  /**
   * All three constructors end here, so every instance gets the same horizontal layout, adapter,
   * spacing and click listener.
   */
  private void initView(Context context) {
    layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);

    setLayoutManager(layoutManager);
    materialAdapter = new VideoMaterialAdapter(this);
    setAdapter(materialAdapter);

    // The gap between items comes from the vm_item_padding dimension.
    int itemSpace = context.getResources().getDimensionPixelSize(R.dimen.vm_item_padding);
    addItemDecoration(new HorizontalSpaceDecoration(itemSpace));

    materialAdapter.setOnItemClickListener(this);
  }

  /**
   * Only clicks on VideoMaterialItemView rows are passed on; other views are ignored.
   */
  @Override public void onItemClick(View view, int position) {
    if (view instanceof VideoMaterialItemView) {
      VideoMaterialItemView itemView = (VideoMaterialItemView) view;
      itemView.onClick();
    }
  }

  /**
   * Scroll to this material if it offscreen
   */
  public void scrollToMaterial(VideoMaterial material) {

    // A negative position means the adapter does not hold the material, so nothing scrolls.
    int position = materialAdapter.positionOf(material);
    if (position >= 0) {
      int firstPos = layoutManager.findFirstVisibleItemPosition();
      int lastPos = layoutManager.findLastVisibleItemPosition();
      // Scrolls only if the item is outside the visible range; with items 2 to 5 visible, position
      // 7 scrolls and position 4 does not.
      if (position < firstPos || position > lastPos) {
        scrollToPosition(position);
      }
    }
  }

  @Override
  public void onProgressChanged(String resId, int progress) {
    // Progress for ids not in the list is ignored.
    VideoMaterial material = VideoMaterial.findById(resId, videoMaterials);
    if( material!=null) {
      material.setProgress(progress);
      materialAdapter.refresh();
    }
  }

  @Override
  public void onStateChanged(String resId, TaskState state) {
    VideoMaterial material = VideoMaterial.findById(resId, videoMaterials);
    // A repeated state changes nothing and triggers no refresh.
    if(material!=null && material.getStatus()!=state){
      // Only here is the old status still known: a download that fails says so.
      if (state == TaskState.FAILED && material.getStatus() != null
          && VideoMaterial.isDownloading(material.getStatus())) {
        VideoMaterialItemView.showDownloadFailed(getContext(), material);
      }
      // The status is set only after the failure check, so that check sees the previous state.
      material.setStatus(state);
      materialAdapter.refresh();
    }
  }

  public void setData(List<VideoMaterial> data) {
    // The first call wins; the adapter is given this same list.
    if (videoMaterials == null) {
      videoMaterials = data;
      materialAdapter.setMaterials(videoMaterials);
      this.refresh();
    } else {
      NetUtils.logMessage("Already set data!");
    }
  }

  public void setResStateHandler(TaskActionHandler handler) {
    materialAdapter.setResStateHandler(handler);
  }

  public void setSelectedPosition(int position) {
    Logger.debug("VideoMaterialBar", "setSelectedPosition: " + position);
    materialAdapter.setSelectedPosition(position);
    materialAdapter.refresh();

    // Any value from -1 down still reaches the adapter but causes no scrolling.
    if (position > -1) {
      scrollToPosition(position);
    }
  }

  public void refresh() {
    materialAdapter.refresh();
  }
}
