package com.belrarel.downloader.vvdownloader.Models;

/**
 * One visited page of the browsing history, or a date header (title "Date", id 0).
 */
public class HistoryItem {
    private int id;
    private String title;
    private String url;
    private String date;

    public HistoryItem(int id, String title, String url, String date) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }
}
