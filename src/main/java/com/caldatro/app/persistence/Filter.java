package com.caldatro.app.persistence;

/**
 * One row of the settings table: the value stored under an entity and keyword pair, e.g.
 * ("filter", "Keywords", "cook waiter").
 */
public class Filter {

    private String entity;
    private String keyword;
    private String value;

    public Filter(String entity, String keyword, String value) {
        this.entity = entity;
        this.keyword = keyword;
        this.value = value;
    }

    public String getEntity() {
        return this.entity;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public String getValue() {
        return this.value;
    }
}
