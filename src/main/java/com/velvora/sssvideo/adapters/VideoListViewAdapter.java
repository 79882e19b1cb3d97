/*
 * Binds a list of VideoEntity items to cards showing a title, duration, update date and cover
 * image. It reports card taps to one optional listener along with the tapped item. Each holder
 * installs its click handler once, when it is created. At tap time the handler looks up the item
 * by the holder's current layout position, so a recycled holder reports the item it shows now.
 */
package com.velvora.sssvideo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.entities.VideoEntity;
import com.velvora.sssvideo.utils.FrescoUtil;
import com.velvora.sssvideo.utils.ScreenUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class VideoListViewAdapter extends RecyclerView.Adapter<VideoListViewAdapter.MyViewHolder> {
    private Context myContext;
    /**
     * The caller's list is kept by reference, so changes to it appear once the adapter is
     * notified.
     */
    private List<VideoEntity> myDatas;
    private OnItemClickListener onItemClickListener;

    public VideoListViewAdapter(Context context, List<VideoEntity> datas) {
        this.myContext = context;
        this.myDatas = datas;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(myContext).inflate(R.layout.view_video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        VideoEntity bean = myDatas.get(position);
        holder.title.setText(bean.getTitle());
        holder.duration.setText(bean.getDuration());
        holder.updateDate.setText(bean.getUpdateDate());
        // The cover is loaded through FrescoUtil, sized to the screen width, and the holder's
        // coverMask is passed along with it.
        FrescoUtil.setControllerListener(holder.coverImage, bean.getCoverImage(), ScreenUtil.getScreenWidth(myContext), holder.coverMask);
    }

    @Override
    public int getItemCount() {
        return myDatas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView duration;
        SimpleDraweeView coverImage;
        TextView updateDate;
        View coverMask;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            duration = view.findViewById(R.id.duration);
            coverImage = view.findViewById(R.id.iv);
            updateDate = view.findViewById(R.id.updateDate);
            coverMask = view.findViewById(R.id.coverMask);

            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at tap time, so it may be set after holders
                            // exist; taps made while it is null are ignored.
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemClick(v,
                                myDatas.get(getLayoutPosition()));
                            }
                        }
                    }
            );
        }
    }

    /**
     * This replaces any earlier listener, and passing null stops reporting taps.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.onItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, VideoEntity videoEntity);
    }
}
