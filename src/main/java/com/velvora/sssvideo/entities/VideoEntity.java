/*
 * Holds one video row from a list reply, with every field kept as a string, set once by the
 * constructor and read only through getters.
 */
package com.velvora.sssvideo.entities;

public class VideoEntity {
    private String strId;
    private String title;
    private String duration;
    private String coverImage;
    private String updateDate;

    /**
     * Argument order matters: VideoListFragment passes the str_id, title, duration, q_cover and
     * publish_time values in exactly this order.
     */
    public VideoEntity(String strId, String title, String duration, String coverImage, String updateDate) {
        this.strId = strId;
        this.title = title;
        this.duration = duration;
        this.coverImage = coverImage;
        this.updateDate = updateDate;
    }

    public String getStrId() {
        return this.strId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCoverImage() { return this.coverImage; }

    public String getDuration() { return this.duration; }

    public String getUpdateDate() { return this.updateDate; }
}
