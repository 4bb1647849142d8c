/*
 * Describes one program row as read from JSON and can also carry a single episode: besides program
 * fields such as id, name, company, air time, thumbnail and genre, it reads c_idx, mp3Url and
 * fileicon, the same keys CastObject uses for a cast. Fields without a key override, such as
 * ranking, status, fluctuation, title, airdate and introduce, are read under their own names with
 * Gson's default naming or set through setters. It is Serializable, so instances can be written
 * with Java serialization.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProgramObject implements Serializable {

    /**
     * Keep unchanged so earlier serialized programs still load; Java deserialization fails when
     * the stored UID differs.
     */
    private static final long serialVersionUID = 7463869815801911032L;

    /**
     * ranking, status and fluctuation are plain strings; this class assigns them no format or
     * range.
     */
    private String ranking;

    private String status;

    private String fluctuation;

    private String  airdate;

	/**
	 * airdate and favoritesDate are held as strings, so any ordering by date depends on the text
	 * format the caller supplies.
	 */
	private String  favoritesDate;

    @SerializedName("p_idx")
    private String programId;
    
    /**
     * Read from g_idx, the same key ProgramObjects uses for its groupIdx.
     */
    @SerializedName("g_idx")
    private String groupId;

    @SerializedName("p_name")
    private String programName;

    @SerializedName("p_company")
    private String programCompany;

    @SerializedName("onair_time")
    private String onAirTime;

    @SerializedName("p_thumbnail")
    private String programThumb;
    
    @SerializedName("update_date")
    private String programUpdateDate;

    @SerializedName("newicon")
    private String newIcon;

    /**
     * No key override; Gson's default naming reads it from introduce, the key that CastObject and
     * CastObjects map explicitly.
     */
    private String introduce;

    @SerializedName("genre_name")
    private String genreName;

    /**
     * Starts false and has no annotated key; set it through setFavorites.
     */
    private boolean isFavorites;

    private String title;

    /**
     * c_idx, mp3Url and fileicon match CastObject's keys, so one JSON episode object can populate
     * either class.
     */
    @SerializedName("c_idx")
    private String castId;

    @SerializedName("mp3Url")
    private String mp3Url;

    @SerializedName("fileicon")
    private String contentType;

    /**
     * Starts false and is changed through setClickDownload.
     */
    private boolean isClickDownload;

    /**
     * 프로그램 아이디 : p_idx
     */
    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    /**
     * g_idx
     */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 프로그램 명
     */
    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * 프로그램 제작사
     */
    public String getProgramCompany() {
        return programCompany;
    }

    public void setProgramCompany(String programCompany) {
        this.programCompany = programCompany;
    }

    /**
     * Air time and update date come from onair_time and update_date as unparsed strings.
     */
    public String getOnAirTime() {
        return onAirTime;
    }

    public void setOnAirTime(String onAirTime) {
        this.onAirTime = onAirTime;
    }

    /**
     * 대표화면
     */
    public String getProgramThumb() {
        return programThumb;
    }

    public void setProgramThumb(String programThumb) {
        this.programThumb = programThumb;
    }

    public String getProgramUpdateDate() {
        return programUpdateDate;
    }

    public void setProgramUpdateDate(String programUpdateDate) {
        this.programUpdateDate = programUpdateDate;
    }

    /**
     * newicon holds whatever string the server sends; this class does not interpret it.
     */
    public String getNewIcon() {
        return newIcon;
    }


    public void setNewIcon(String newIcon) {
        this.newIcon = newIcon;
    }

    /**
     * 소개
     */
    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFluctuation() {
        return fluctuation;
    }

    public void setFluctuation(String fluctuation) {
        this.fluctuation = fluctuation;
    }

    /**
     * genre name
     */
    public String getGenreName() {
        return genreName;
    }

    public void setGenreName(String genreName) {
        this.genreName = genreName;
    }

    /**
     * The boolean getters use the is prefix, so bean-style tools see these properties as favorites
     * and clickDownload.
     */
    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean isFavorites) {
        this.isFavorites = isFavorites;
    }

    public String getFavoritesDate() {
        return favoritesDate;
    }

    public void setFavoritesDate(String favoritesDate) {
        this.favoritesDate = favoritesDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAirdate() {
        return airdate;
    }

    public void setAirdate(String airdate) {
        this.airdate = airdate;
    }

    public String getCastId() {
        return castId;
    }

    public void setCastId(String castId) {
        this.castId = castId;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isClickDownload() {
        return isClickDownload;
    }

    public void setClickDownload(boolean isClickDownload) {
        this.isClickDownload = isClickDownload;
    }

    @Override
    public String toString() {
    	// Builds the dump by string concatenation in field order; from fluctuation onward each
    	// entry also ends with its own newline, so those lines come out separated by blank lines.
    	String programSi = "programId = " + programId;
    	programSi += "\n-groupId = " + groupId;
    	programSi += "\n-programName = " + programName;
    	programSi += "\n-programCompany = " + programCompany;
    	programSi += "\n-onAirTime = " + onAirTime;
    	programSi += "\n-programThumb = " + programThumb;
    	programSi += "\n-programUpdateDate = " + programUpdateDate;
    	programSi += "\n-newIcon = " + newIcon;
    	programSi += "\n-introduce = " + introduce;
    	programSi += "\n-genreName = " + genreName;
    	programSi += "\n-ranking = " + ranking;
    	programSi += "\n-status = " + status;
    	programSi += "\n-fluctuation = " + fluctuation + "\n";
    	programSi += "\n-favoritesDate = " + favoritesDate + "\n";
    	programSi += "\n-isFavorites = " + (isFavorites + "\n");
        programSi += "\n-title = " + title + "\n";
        programSi += "\n-airdate = " + airdate + "\n";
        programSi += "\n-castId = " + castId + "\n";
        programSi += "\n-mp3Url = " + mp3Url + "\n";
        programSi += "\n-contentType = " + contentType + "\n";
        programSi += "\n-isClickDownload = " + isClickDownload + "\n";
        return programSi;
    }

}
