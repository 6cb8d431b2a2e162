/*
 * Lists notifications in a RecyclerView with paged loading. Each position maps to one of three row
 * kinds: a notification; a trailing loading row, present only while more pages are enabled, a
 * listener is set and the list is non-empty; or a single placeholder row for an empty list.
 * Binding the loading row asks the listener for the next page once, and isLoadingNext blocks
 * further requests until the caller reports back through openLoadMore. setData replaces the shown
 * notifications and rebinds every row.
 */
package com.galterio.cagtaxi.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.fragments.NotificationListFragment;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.models.Notification;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends RecyclerView.Adapter {
    /**
     * The fragment supplies the Context for inflation, so it must be attached when rows are
     * created.
     */
    protected NotificationListFragment mContext;
    ArrayList<Notification> notificationList = new ArrayList<>();
    /**
     * The three view type values only need to differ from one another.
     */
    private static final int VIEW_TYPE_EMPTY_LIST_PLACEHOLDER = 2;
    private ImageLoader imLoader;
    private static final int NOTIFICATION_VIEW_TYPE = 11;
    private static final int LOADING_VIEW_TYPE = 0;

    public NotificationAdapter(NotificationListFragment context) {
        mContext = context;
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getContext())
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions)
                .build();


        // Initialises the shared ImageLoader singleton with the same settings ArrivalAdapter uses.
        ImageLoader.getInstance().init(config);
        imLoader = ImageLoader.getInstance();
    }


    /**
     * Set by openLoadMore; the loading row is shown only while this is true.
     */
    private boolean mNextLoadEnable = false;
    /**
     * True between a load request and the next openLoadMore call, so the loading row asks only
     * once even if it is bound again.
     */
    private boolean isLoadingNext = false;
    private RequestLoadMoreListener mRequestLoadMoreListener;

    /**
     * @param listener 加载下一页监听
     */
    public void setOnRequestLoadMoreListener(RequestLoadMoreListener listener) {
        // Without a listener, ableToLoadNext is false and no loading row is added.
        mRequestLoadMoreListener = listener;
    }


    public interface RequestLoadMoreListener {

        void onLoadMoreRequested();
    }


    /**
     * Copies the items into the adapter's own list, so later changes to the argument are not seen.
     */
    public void setData(ArrayList<Notification> notifications) {
        this.notificationList.clear();
        notificationList.addAll(notifications);

        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // LOADING_VIEW_TYPE is 0 and is checked first; any type other than 0 and 2 gets a
        // notification row.
        if (viewType == LOADING_VIEW_TYPE) {
            View v = LayoutInflater.from(mContext.getContext()).inflate(R.layout.cell_loading, parent, false);
            return new LoadingViewHolder(v);
        } else if (viewType == VIEW_TYPE_EMPTY_LIST_PLACEHOLDER) {
            View v = LayoutInflater.from(mContext.getContext()).inflate(R.layout.fakeview, parent, false);
            return new EmptyViewHolder(v);
        } else {
            View root = LayoutInflater.from(mContext.getContext()).inflate(R.layout.cell_notification, parent, false);
            return new ViewHolder(root);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == LOADING_VIEW_TYPE) {
            // Binding the loading row triggers loading the next page
            if (ableToLoadNext() && !isLoadingNext) {
                isLoadingNext = true;
                // No further page is requested until openLoadMore resets isLoadingNext.
                mRequestLoadMoreListener.onLoadMoreRequested();
            }
        } else if (getItemViewType(position) == VIEW_TYPE_EMPTY_LIST_PLACEHOLDER) {
            // Nothing is bound; the placeholder shows whatever its layout holds.
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        } else {
            final ViewHolder viewHolder = (ViewHolder) holder;
            Notification notification = notificationList.get(position);

            viewHolder.lbl_content.setText(notification.getTitle());
            try {
                Log.d("Timestamp", notification.getTimestamp());
                // Parsed with DATEFORMAT_WS2 and shown in FULLDATETIMEFORMAT; a string that does
                // not parse is shown unchanged.
                Date date = Helpers.DATEFORMAT_WS2.parse(notification.getTimestamp());

                viewHolder.lbl_timestamp.setText(Helpers.FULLDATETIMEFORMAT.format(date));
            } catch (ParseException e) {
                viewHolder.lbl_timestamp.setText(notification.getTimestamp());
                e.printStackTrace();
            }

            // The icon is loaded asynchronously by URL into the recycled view.
            imLoader.displayImage(notification.getIcon_url(), viewHolder.img_icon);

        }
    }


    @Override
    public int getItemViewType(int position) {
        // With a non-empty list, the position just past the last notification is the loading row;
        // with an empty list, every position is the placeholder and getItemCount reports just one.
        if (notificationList != null && notificationList.size() > 0) {
            if (position == notificationList.size()) {
                return LOADING_VIEW_TYPE;
            } else {
                return NOTIFICATION_VIEW_TYPE;
            }
        } else {
            return VIEW_TYPE_EMPTY_LIST_PLACEHOLDER;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 10 notifications with more to load give 11 rows: 0 to 9 are notifications
        // and 10 is the loading row. An empty list gives 1 row, the placeholder.
        int begin = ableToLoadNext() ? 1 : 0;
        return begin + getDataCount();
    }


    /**
     * 是否能加载下一页
     *
     * @return true 则显示加载动画
     */
    private boolean ableToLoadNext() {
        // An empty list shows only its placeholder row, with no loading row.
        return mNextLoadEnable && mRequestLoadMoreListener != null && !notificationList.isEmpty();
    }

    /**
     * 开启加载下一页
     */
    public void openLoadMore(boolean hasMoreData) {
        // Called after each page: true re-enables the loading row and false removes it, and both
        // clear isLoadingNext so a later bind of the loading row can ask again.
        mNextLoadEnable = hasMoreData;
        isLoadingNext = false;

    }

    /**
     * Holds the icon, title and timestamp views of one notification row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_icon;
        public TextView lbl_content, lbl_timestamp;

        public ViewHolder(View view) {
            super(view);
            img_icon = (ImageView) view.findViewById(R.id.img_icon);
            lbl_content = (TextView) view.findViewById(R.id.lbl_content);
            lbl_timestamp = (TextView) view.findViewById(R.id.lbl_timestamp);
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);

            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView nonDataText;

        EmptyViewHolder(View itemView) {
            super(itemView);

            nonDataText = (TextView) itemView.findViewById(R.id.non_data_text);
        }
    }

    /**
     * 获取数据数
     *
     * @return 数据数量
     */
    private int getDataCount() {
        // An empty list counts as one item, the placeholder row.
        if (notificationList != null && notificationList.size() > 0) {
            return notificationList.size();
        } else {
            return 1;
        }
    }
}
