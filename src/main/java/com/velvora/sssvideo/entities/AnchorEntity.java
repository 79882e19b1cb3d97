/*
 * Holds one anchor entry for the anchor picker: an id, a display name and a video count, set only
 * by the constructor and read through getters.
 */
package com.velvora.sssvideo.entities;

public class AnchorEntity {
    private int id;
    private String name;
    private int videoNum;

    public AnchorEntity(int id, String name, int videoNum) {
        this.id = id;
        this.name = name;
        this.videoNum = videoNum;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVideoNum() {
        return videoNum;
    }
}
