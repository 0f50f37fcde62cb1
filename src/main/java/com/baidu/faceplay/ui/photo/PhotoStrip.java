/*
 * Shows a horizontal strip of face photos behind two fixed entries, camera and album, and reports
 * which photo the user picks. The strip hands its own LinkedList to the adapter, so both read the
 * same items, and every change to that list is followed by a notify call so the RecyclerView
 * redraws. On creation the saved history is loaded. If it is empty, a default photo is added and
 * up to five recent faces are then taken from the face photo cache or, failing that, from a device
 * scan. Taps pass through the adapter's selection logic to the OnPhotoClickListener, and delete
 * buttons remove items from both the list and the history store.
 */
package com.baidu.faceplay.ui.photo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.faceplay.common.view.HorizontalSpaceDecoration;
import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.common.view.ItemViewHolder;
import com.baidu.faceplay.common.view.widget.LongClickImageView;
import com.baidu.faceplay.ui.photo.cache.DefaultPhotoFiles;
import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.cache.HistoryCache;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.PhotoScanManager;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.fantasy.fancyu.R;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.statistic.StatAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoStrip {
    /**
     * Shared marker objects that the adapter compares by identity; they are drawn with fixed icons
     * and never take the selection mark.
     */
    public static final PhotoInfo CAMERA_ITEM = new PhotoInfo();
    public static final PhotoInfo ALBUM_ITEM = new PhotoInfo();

    private HistoryCache store;
    private Activity activity;
    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    /**
     * Same list object the adapter holds: fixed entries first, then photos in display order.
     */
    private LinkedList<PhotoInfo> items;
    /**
     * Number of fixed entries at the front (2), which is also the index of the first photo; it is
     * used as the default selection and as the place where added photos go.
     */
    private int fixedCount;
    /**
     * Index where recent and scanned faces are inserted; it is only assigned when the history is
     * empty, otherwise it keeps its default of 0.
     */
    private int insertPosition;
    private PhotoScanManager scanManager;
    private OnPhotoClickListener listener;

    public PhotoStrip(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        LinearLayoutManager lm = new LinearLayoutManager(this.activity);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(lm);
        adapter = new PhotoAdapter(this.activity, this.recyclerView, new PhotoAdapter.AdapterListener() {
            @Override
            public void onRemove(int position) {
                removeAt(position);
            }

            @Override
            public void onItemClick(View view, int position) {
                PhotoStrip.this.onItemClick(view, position);
            }
        });
        this.recyclerView.setAdapter(adapter);
        int space = this.activity.getResources().getDimensionPixelSize(R.dimen.face_photo_round_space);
        this.recyclerView.addItemDecoration(new HorizontalSpaceDecoration(space));
        items = new LinkedList<PhotoInfo>();
        items.add(CAMERA_ITEM);
        items.add(ALBUM_ITEM);
        fixedCount = items.size();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        store = HistoryCache.getInstance(this.activity);
        store.load(new HistoryCache.HistoryLoadCallback() {
            @Override
            public void onLoaded(List<PhotoInfo> list) {
                // With an empty history the strip is seeded with the default photo and then filled
                // with recent faces; otherwise the saved photos are shown as they are.
                if (list.isEmpty()) {
                    PhotoInfo item = DefaultPhotoFiles.getDefaultPhoto();
                    items.add(item);
                    store.add(item);
                    // With camera, album and default photo present this is 3, so later faces land
                    // right after the default photo.
                    insertPosition = items.size();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    selectDefault();
                    loadRecent();
                } else {
                    items.addAll(list);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    selectDefault();
                }
            }
        });
    }

    /**
     * Selects the first photo (index fixedCount) and reports it to the listener, but only when
     * nothing is selected yet and at least one photo exists; the work is posted to the main thread
     * because it touches the adapter.
     */
    private void selectDefault() {
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (adapter.getSelectedPosition() == -1 && fixedCount < items.size()) {
                    PhotoInfo item = items.get(fixedCount);
                    adapter.setSelectedPosition(fixedCount);
                    if (listener != null) {
                        listener.onPhotoClick(item, fixedCount);
                    }
                }
            }
        });
    }

    private void startScan() {
        scanManager = new PhotoScanManager(activity);
        scanManager.start(new PhotoScanManager.ScanListener() {
            // Counts faces accepted by this scan; each startScan call builds a new listener, so
            // the count starts again at 0.
            private int count = 0;

            @Override
            public void onAllDone() {

            }

            @Override
            public void onPhotoScanned(PhotoInfo item) {
                // Every face goes in at the same index, so the newest scan result sits first among
                // the inserted ones.
                items.add(insertPosition, item);
                store.add(item);
                store.update(DefaultPhotoFiles.getDefaultPhoto());
                adapter.setItems(items);
                adapter.notifyItemInserted(insertPosition);
                adapter.notifyItemRangeChanged(insertPosition, items.size());
                count++;
                // stop scanning once five faces have been added
                if (count >= 5) {
                    scanManager.stop();
                }
                // Only the first scanned face can become the selection, since later calls find a
                // selection already set.
                selectDefault();
            }
        });
    }

    public void stopScan() {
        if (scanManager != null) {
            scanManager.stop();
        }
    }

    /**
     * Deletes the item at position from the list and from the history store by its path, then
     * tells the adapter; position 0 and positions past the end are ignored.
     */
    public void removeAt(int position) {
        if (position > 0 && items.size() > position) {
            PhotoInfo item = items.remove(position);
            if (item != null) {
                store.remove(item.path);
            }
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, items.size());
            StatAgent.append("fu_al_del");
        }
    }

    /**
     * Fixed entries are reported as well, and can be told apart by identity against CAMERA_ITEM
     * and ALBUM_ITEM.
     */
    public void onItemClick(View view, int position) {
        PhotoInfo item = items.get(position);
        if (item != null && listener != null) {
            listener.onPhotoClick(item, position);
        }
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Puts a new photo first among the photos and stores it. The list is capped at 12 entries, so
     * at 12 the last entry is dropped from both list and store before the insert, and the size
     * stays 12.
     */
    public void addPhoto(PhotoInfo photo) {
        if (photo != null) {
            if (items.size() >= 12) {
                PhotoInfo removeItem = items.removeLast();
                adapter.notifyItemRemoved(items.size());
                if (removeItem != null) {
                    store.remove(removeItem.path);
                }
            }
            items.add(fixedCount, photo);
            store.add(photo);
            adapter.setItems(items);
            adapter.notifyItemInserted(fixedCount);
            // The selection is applied on the main thread after a 250 ms delay;
            // setSelectedPosition rebinds every row.
            ThreadUtils.runOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectedPosition(fixedCount);
                }
            }, 250L);
        }
    }

    /**
     * With at least five cached faces, the first five are inserted at insertPosition. Each goes in
     * at the same index, so they end up reversed: from [camera, album, default] with
     * insertPosition 3, list[0] then list[1] give [camera, album, default, list[1], list[0]]. With
     * fewer than five, a device scan starts instead and stops after five faces.
     */
    public void loadRecent() {
        FacePhotoCache.getInstance(activity).loadAll(new FacePhotoCache.PhotoLoadCallback() {
            @Override
            public void onLoaded(List<PhotoInfo> list) {
                if (list.size() >= 5) {
                    for (int i = 0; i < 5; i++) {
                        PhotoInfo item = list.get(i);
                        items.add(insertPosition, item);
                        store.add(item);
                        store.update(DefaultPhotoFiles.getDefaultPhoto());
                    }
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    selectDefault();
                } else {
                    startScan();
                }
            }
        });

    }

    public static interface OnPhotoClickListener {
        void onPhotoClick(PhotoInfo photo, int position);
    }

    /**
     * Keeps the image view, its drawee hierarchy and the selection overlay drawable so that
     * setChecked can toggle state without further lookups.
     */
    private static class PhotoViewHolder extends ItemViewHolder {
        Resources resources;
        LongClickImageView imageView;
        GenericDraweeHierarchy hierarchy;
        Drawable overlayDrawable;

        public PhotoViewHolder(ItemClickAdapter adapter, final View itemView) {
            super(adapter, itemView);
            resources = itemView.getResources();
            imageView = (LongClickImageView) itemView.findViewById(R.id.image_view);
            hierarchy = imageView.getHierarchy();
            overlayDrawable = resources.getDrawable(R.drawable.vm_selected_overlay);
        }

        public void setChecked(boolean status) {
            imageView.setSelected(status);
            // The overlay on the Fresco hierarchy is what shows the selection; passing null
            // removes it.
            hierarchy.setOverlayImage(status ? overlayDrawable : null);
        }
    }

    private static class PhotoAdapter extends ItemClickAdapter {
        /**
         * -1 means nothing is selected; selectDefault checks for this value before picking the
         * first photo.
         */
        private int selectedPosition = -1;
        private final LayoutInflater inflater;
        private List<PhotoInfo> items;
        private AdapterListener adapterListener;

        PhotoAdapter(Context context, RecyclerView recyclerView, AdapterListener listener) {
            super(recyclerView);
            inflater = LayoutInflater.from(context);
            items = new ArrayList<PhotoInfo>();
            adapterListener = listener;
        }

        /**
         * Moves the selection mark to position. The old row is unchecked directly when it is on
         * screen, or rebound through notifyItemChanged when it is not. The new row is checked if
         * it is on screen; otherwise onBindViewHolder checks it later from selectedPosition.
         * Camera and album taps skip all of this but are still forwarded.
         */
        private void selectView(final View view, final int position) {
            PhotoInfo item = items.get(position);
            if (item == CAMERA_ITEM || item == ALBUM_ITEM) {
                // the camera and album entries are never marked as selected
            } else {
                if (selectedPosition >= 0) {
                    PhotoViewHolder holder = (PhotoViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                    if (holder != null) {
                        holder.setChecked(false);
                    } else {
                        notifyItemChanged(selectedPosition);
                    }
                }
                PhotoViewHolder holder = (PhotoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.setChecked(true);
                }
                selectedPosition = position;
            }
            if (adapterListener != null) {
                adapterListener.onItemClick(view, position);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder vhItem, int index) {
            PhotoViewHolder holder = (PhotoViewHolder) vhItem;
            // The adapter position captured here is the one the click and delete callbacks below
            // act on.
            final int position = vhItem.getAdapterPosition();
            PhotoInfo item = items.get(position);
            if (item == CAMERA_ITEM) {
                holder.imageView.setImageResource(R.drawable.face_photo_camera_icon);
                holder.setChecked(false);
                holder.imageView.setShowPop(false);
            } else if (item == ALBUM_ITEM) {
                holder.imageView.setImageResource(R.drawable.face_photo_album_icon);
                holder.setChecked(false);
                holder.imageView.setShowPop(false);
            } else {
                holder.imageView.setImageURI(item.uri);
                // Rows are checked by comparing with selectedPosition, so any rebind restores the
                // mark.
                holder.setChecked(index == selectedPosition);
                holder.imageView.setShowPop(true);
            }
            holder.imageView.setAction(new LongClickImageView.LongClickCallback() {

                @Override
                public void onItemClick(View view) {
                    selectView(view, position);
                }

                @Override
                public void onItemLongClick(View view) {

                }

                @Override
                public void onDeleteClick(View view) {
                    if (adapterListener != null) {
                        adapterListener.onRemove(position);
                        // Keeps the selection on the same photo when an earlier item is removed:
                        // if 5 is selected and 3 is deleted, the selection becomes 4.
                        if (selectedPosition > position) {
                            selectedPosition--;
                        }
                    }
                }
            });
        }

        /**
         * Stores the reference, so the strip's later edits to its list are seen here directly.
         */
        public void setItems(List<PhotoInfo> items) {
            this.items = items;
        }

        public ItemViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.face_photo_round_view, viewGroup, false);
            return new PhotoViewHolder(this, view);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int position) {
            // notifyDataSetChanged rebinds all rows, so the old mark clears and the new one
            // appears.
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        interface AdapterListener {
            void onRemove(int position);

            void onItemClick(View view, int position);
        }
    }
}
