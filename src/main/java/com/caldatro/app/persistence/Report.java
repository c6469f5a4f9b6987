/*
 * Holds one report: title, body, category, author, creation time, an optional location, a photo
 * path and its bytes, a token and a flag. DataRepository stores it through insertCheck, which sets
 * the id, and saveLog copies its fields into an AssignmentRecord. After construction only the
 * location, id and creation time can change.
 */
package com.caldatro.app.persistence;

import android.location.Location;

import java.util.Date;

public class Report {

    /**
     * Null until insertCheck stores the report and sets the generated id.
     */
    private Integer id;
    private String title;
    private String body;
    private String category;
    private String author;
    private Date createdAt;
    /**
     * May be null. insertCheck puts 0,0 in its place before storing.
     */
    private Location location;
    private String photoPath;
    /**
     * Held by reference: getPicture and the copy constructor hand out the same array.
     */
    private byte[] photo;
    private String token;
    /**
     * Boxed, so isFlagged returns null when the report was built with null.
     */
    private Boolean flagged;

    public Report(String title,String body,String category,String author,Date createdAt,Location location,String photoPath, byte[] photo, String token, Boolean flagged){
        this.title=title;
        this.body=body;
        this.category=category;
        this.author=author;
        this.createdAt=createdAt;
        this.location=location;
        this.photoPath=photoPath;
        this.photo=photo;
        this.token=token;
        this.flagged=flagged;
    }

    public String getAccuracy() {
        return photoPath;
    }

    public String getCategory() {
        return this.category;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
    }

    public String getToken() {
        return this.token;
    }

    public Location getLocation() {
        return  this.location;
    }

    public byte[] getPicture() {
        return  this.photo;
    }

    public Integer getId() {
        return this.id;
    }

    public String getStatus() {
        return this.author;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Boolean isFlagged(){
        return this.flagged;
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public void setId(Integer id){this.id=id;}

    public void setCreatedAt(Date createdAt){this.createdAt = createdAt;}

    //copy constructor
    public Report(Report report){
        // The id is not carried over. createdAt and location are the same objects as in the
        // source, so changing them through the copy changes the original too.
        this.title = report.title;
        this.body = report.body;
        this.category = report.category;
        this.author = report.author;
        this.createdAt = report.createdAt;
        this.location = report.location;
        this.photoPath=report.photoPath;
        this.photo = report.photo;
        this.token = report.token;
        this.flagged = report.flagged;
    }
}
