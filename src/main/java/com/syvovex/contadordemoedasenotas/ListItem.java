package com.syvovex.contadordemoedasenotas;

// An item of the settings list: a title over a description
public class ListItem {

    private final String title;
    private final String description;

    public ListItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
