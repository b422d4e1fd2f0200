package com.zalvelio.forbittrex.modules.news.domain.model;

import java.util.Date;

/**
 * One news entry: its title, text, date and image, with the title and image of the news group
 * (source) it belongs to, and the link that opens it. Read from the news feed.
 */
public class NewsItem {
    String title;
    String description;
    Date date;
    String imageUrl;
    String groupTitle;
    String groupImage;
    String link;

    public NewsItem(String title, String description, Date date, String imageUrl, String groupTitle, String groupImage, String link) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.imageUrl = imageUrl;
        this.groupTitle = groupTitle;
        this.groupImage = groupImage;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public String getLink() {
        return link;
    }
}
