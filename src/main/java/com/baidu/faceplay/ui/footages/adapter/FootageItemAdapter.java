/*
 * Binds footage items into grid cells, each showing a title, an optional uploader line and a cover
 * image loaded through Fresco. Header and footer handling comes from HeaderFooterAdapter, which
 * calls the item create and bind hooks here. Each bound cell carries its VideoMaterial as the view
 * tag. A tap reads that tag back to open the preview screen and log a statistic that joins the
 * video id with this list's type.
 */
package com.baidu.faceplay.ui.footages.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.faceplay.common.image.CustomDraweeView;
import com.baidu.faceplay.common.view.widget.HeaderFooterAdapter;
import com.baidu.faceplay.ui.videomaterial.VideoMaterialPreviewActivity;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fantasy.fancyu.R;
import com.taldatec.statistic.StatAgent;

import java.util.List;

/**
 * 脚本条目适配器
 * @brief 脚本条目适配器
 *
 */
public class FootageItemAdapter extends HeaderFooterAdapter<VideoMaterial> {

    /**
     * The list type, such as new or hot, added to the end of the click statistic.
     */
    private String libType;

    private Context context;

    public FootageItemAdapter(Context context, List<VideoMaterial> items, String libType) {
        super(context, items);
        this.context = context;
        this.libType = libType;
    }

    private void onItemClick(View v) {
        // The tag is set in bindItemViewHolder; a view without a VideoMaterial tag does nothing.
        if (v.getTag() != null && v.getTag() instanceof VideoMaterial) {
            VideoMaterial material = (VideoMaterial) v.getTag();
            VideoMaterialPreviewActivity.launch(context, material);
            // Example: video id 42 in the hot list is logged as 42hot.
            StatAgent.setValue("ft_slct", material.videoId + libType);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        try {
            itemView = inflater.inflate(R.layout.library_item_view, parent, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new ItemHolder(itemView);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            VideoMaterial remote = getItem(position);
            if (remote != null) {
                itemHolder.nameView.setText(remote.title);

                // Visibility is set in both branches because holders are recycled and may still
                // show a previous item's author.
                if (!TextUtils.isEmpty(remote.uploader)) {
                    String uploaderFmt = context.getResources().getString(R.string.lib_uploader);
                    // The uploader name is filled into the lib_uploader format string.
                    itemHolder.authorView.setText(String.format(uploaderFmt, remote.uploader));
                    itemHolder.authorView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.authorView.setVisibility(View.GONE);
                }

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource
                        (Uri.parse(remote.artworks))
                        .setProgressiveRenderingEnabled(true).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request).build();
                itemHolder.coverView.setController(controller);

                // Stores the item for onItemClick, which reads it back from the clicked view.
                itemHolder.itemView.setTag(remote);
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onItemClick(v);
                    }
                });
            }
        }
    }

    /**
     * Caches the three child views once per cell so binding does not look them up again.
     */
    private final class ItemHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView nameView;
        TextView authorView;
        CustomDraweeView coverView;

        public ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.lib_name);
            coverView = (CustomDraweeView) itemView.findViewById(R.id.lib_img);
            authorView = (TextView) itemView.findViewById(R.id.lib_author);
        }

    }

}
