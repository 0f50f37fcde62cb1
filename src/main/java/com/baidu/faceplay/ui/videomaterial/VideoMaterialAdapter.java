/*
 * Feeds the material bar's RecyclerView: row 0 is a fixed leading entry bound with a null
 * material, and rows 1..n map to materials 0..n-1. Selection is a single stored row index compared
 * at bind time, and the download handler is passed to each item view as it is created.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.common.view.ItemViewHolder;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.download.manager.TaskActionHandler;

import java.util.List;

public class VideoMaterialAdapter extends ItemClickAdapter {
    private int selectedPosition = RecyclerView.NO_POSITION;
    private List<VideoMaterial> materials;
    private TaskActionHandler resStateHandler;

    public class VideoMaterialViewHolder extends ItemViewHolder {
        public VideoMaterialItemView materialItem;

        public VideoMaterialViewHolder(View itemView) {
            super(VideoMaterialAdapter.this, itemView);
            materialItem = (VideoMaterialItemView) itemView;
        }
    }

    public VideoMaterialAdapter(RecyclerView rv) {
        super(rv);
    }

    private VideoMaterial getMaterial(int position) {
        // Row 0 yields null, so getMaterial(3) returns materials.get(2).
        return position == 0 ? null : materials.get(position - 1);
    }
    
    private boolean hasNoMaterials() {
        return materials == null || materials.isEmpty();
    }

    @Override
    public int getItemCount() {
        // With no list or an empty one only the leading row is shown; otherwise there is one extra
        // row, so 4 materials give 5 rows.
        return hasNoMaterials() ? 1 : materials.size() + 1;
    }

    /**
     * 根据素材获取它在列表中的位置
     * 
     * @param material material
     * @return 在列表中的位置
     */
    public int positionOf(VideoMaterial material) {
        if (!hasNoMaterials()) {
            int i = materials.indexOf(material);
            // Converts a list index to a row by adding one, so index 2 gives row 3; a missing
            // material stays -1, and an empty list returns 0, the leading row.
            return i < 0 ? i : i + 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, int position) {
        if (vh instanceof VideoMaterialViewHolder) {
            VideoMaterialItemView item = ((VideoMaterialViewHolder) vh).materialItem;
            item.bind(getMaterial(position), position);
            // setSelectedPosition only stores the row; the highlight changes when a row is next
            // bound here.
            item.setSelected(position == selectedPosition);
        }
    }

    public void setResStateHandler(TaskActionHandler resStateHandler) {
        this.resStateHandler = resStateHandler;
    }

    /**
     * 设置列表数据
     * 
     * @param items 列表数据
     */
    public void setMaterials(List<VideoMaterial> items) {
        materials = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 创建viewHolder
     * 
     * @param parent 父容器
     * @param viewType viewType
     * @return viewholder
     */
    public VideoMaterialViewHolder createHolder(ViewGroup parent, int viewType) {
        VideoMaterialItemView itemView = new VideoMaterialItemView(parent.getContext());
        // The handler is read at creation time, so setResStateHandler must be called before rows
        // are created; holders made earlier keep the old value.
        itemView.setResStateHandler(resStateHandler);
        return new VideoMaterialViewHolder(itemView);
    }

    /**
     * 设置选中的item位置
     * 
     * @param position position
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

}
