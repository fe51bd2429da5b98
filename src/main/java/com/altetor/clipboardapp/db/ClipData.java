/*
 * Persists one clipboard entry through LitePal: its text, its save time in milliseconds and a
 * position, alongside in-memory flags for selection and for showing the row's button bar. The
 * fields marked with ignore are not stored, so every object loaded from the database starts with
 * both flags false.
 */
package com.altetor.clipboardapp.db;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class ClipData extends LitePalSupport {

    /**
     * Read by ClipAdapter only to log each entry's id.
     */
    private long id;

    @Column(nullable = false)
    private String content;

    /**
     * Unique, so two rows cannot share a save time; deletes find a row by matching content
     * together with this value.
     */
    @Column(nullable = false,unique = true)
    private long saveTime;

    private ClipData clipdata;

    /**
     * Not stored, so it resets to false whenever the adapter reloads the list after a delete,
     * search or reload.
     */
    @Column(ignore = true )
    private boolean isShowButton;

    @Column(nullable = false)
    private int position;

    /**
     * Not stored, so any reload from the database drops the current selection.
     */
    @Column(ignore = true)
    private boolean isSelected;

    @Column(ignore = true)
    private String uselessField;

    public ClipData getClipdata() {
        return clipdata;
    }

    public String getContent() {
        return content;
    }

    public long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }


    public long getSaveTime() {
        return saveTime;
    }


    public String getUselessField() {
        return uselessField;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShowButton() {
        return isShowButton;
    }


    public void setClipdata(ClipData clipdata) {
        this.clipdata = clipdata;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(long id) {
        this.id = id;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShowButton(boolean showButton) {
        isShowButton = showButton;
    }

    public void setUselessField(String uselessField) {
        this.uselessField = uselessField;
    }

}
