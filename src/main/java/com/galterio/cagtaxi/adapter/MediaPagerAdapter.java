/*
 * Shows picked media as thumbnails in a RecyclerView, each with a minus button that removes its
 * item. The list grows through setMedias, which appends, and through addMedia, and is emptied by
 * clear; getMedias returns the live list itself. A thumbnail comes from thumbnailUrl when that
 * names a file, or, when it is "nil", from fileUrl scaled down by Helpers.getScaledBitmap.
 */
package com.galterio.cagtaxi.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.models.Media;
import com.google.common.base.Preconditions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MediaPagerAdapter extends RecyclerView.Adapter {
    /**
     * Held weakly so the adapter does not keep its context alive; getContext returns null once the
     * context is collected.
     */
    private WeakReference<Context> wContext;
    private ArrayList<Media> medias;
    private HashSet<Integer> deletedMedias;

    public MediaPagerAdapter(Context context) {
        wContext = new WeakReference<>(context);
        medias = new ArrayList<>();
        deletedMedias = new HashSet<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.row_media_upload, parent, false);
        return new MediaViewHolder(v);
    }

    private Context getContext() {
        return wContext.get();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {

        final MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;

        final Media media = medias.get(pos);
        String fileUrl = media.getFileUrl();

        String thumbnailUrl = media.getThumbnailUrl();

        // The position is read at click time rather than taken from pos, which goes stale once
        // earlier rows are removed; removeMedia drops the first element equal to the captured
        // item.
        mediaViewHolder.btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPos = mediaViewHolder.getAdapterPosition();
                removeMedia(media);
                // NO_POSITION means the holder is no longer tied to an adapter row; the list is
                // still changed, but no removal is announced.
                if (currentPos != RecyclerView.NO_POSITION) {
                    MediaPagerAdapter.this.notifyItemRemoved(currentPos);
                }
            }
        });

        if (thumbnailUrl.equals("nil")) {
            final File image = new File(fileUrl);
            // Cleared first, so a missing file or a decode out of memory leaves no earlier thumbnail.
            mediaViewHolder.imgMedia.setImageBitmap(null);

            if (image.exists() == true) {
                try {
                    // 512 and 384 are passed as the helper's target size, so large photos are not
                    // decoded at full size here.
                    Bitmap bitmap = Helpers.getScaledBitmap(image.getAbsolutePath(), 512, 384);
                    if (bitmap == null) {
                        Helpers.showSimpleDialogAlert(getContext(), "Failed to load the image.");
                    }

                    mediaViewHolder.imgMedia.setImageBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    String memClass = Integer.toString(am.getMemoryClass());

                    Log.e("MediaPagerAdapter", "Memory class: " + memClass);
                    String mem = Long.toString(Runtime.getRuntime().maxMemory());
                    Log.e("MediaPagerAdapter", "maxMemory: " + mem);
                }
            }
        } else {
            final File image = new File(thumbnailUrl);
            // Decoded at full size; decodeFile returns null for a missing or unreadable file,
            // which leaves the row blank.
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            mediaViewHolder.imgMedia.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        try {
            // checkNotNull throws NullPointerException when medias is null; that is caught, so the
            // count falls back to 0.
            Preconditions.checkNotNull(medias, " Context is null ");
            return medias.size();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Appends rather than replaces; call clear first to swap the whole list.
     */
    public void setMedias(List<Media> list) {
        medias.addAll(list);
        notifyDataSetChanged();
    }

    public void addMedia(Media media) {
        medias.add(media);
        // The new item sits at the last index: with three items already present, it is announced
        // at index 3.
        notifyItemInserted(medias.size() - 1);
    }

    private void removeMedia(Media media) {
        medias.remove(media);
    }

    public List<Media> getMedias() {
        // Returns the adapter's own list, so changes made through it bypass the notify calls.
        return medias;
    }

    public void clear() {
        medias.clear();
        notifyDataSetChanged();
    }

    public HashSet<Integer> getDeletedMedias() {
        return deletedMedias;
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imgMedia;
        ImageView btnMinus;

        MediaViewHolder(View itemView) {
            super(itemView);

            imgMedia = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            btnMinus = (ImageView) itemView.findViewById(R.id.ic_minus);
        }
    }
}
