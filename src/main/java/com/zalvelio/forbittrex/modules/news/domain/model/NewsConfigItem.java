package com.zalvelio.forbittrex.modules.news.domain.model;

/**
 * A news group (source) the user can switch on or off: its title, description, image and whether
 * its news are shown.
 */
public class NewsConfigItem {
    String title;
    String description;
    String image;
    boolean enabled;

    public NewsConfigItem(String title, String description, String image, boolean enabled) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
