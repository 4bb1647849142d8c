/*
 * Models one cast episode: Gson fills the id, title, audio URL, air date, file icon, and the
 * program's id, name and introduction from the annotated keys, while the remaining fields hold
 * playback and download state set by app code. Implementing Serializable lets a whole instance,
 * state included, be written out with Java serialization, for example inside a CastObjects list.
 * Getters and setters expose every field, and toString dumps all of them for logging.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CastObject implements Serializable {

	/**
	 * Java deserialization rejects stored data whose UID differs from this value, so change it
	 * only when previously serialized casts should no longer load.
	 */
	private static final long serialVersionUID = 436840881844103275L;

	@SerializedName("c_idx")
    private String castId;

    @SerializedName("title")
    private String title;

    @SerializedName("mp3Url")
    private String mp3Url;

    @SerializedName("airdate")
    private String airDate;

    /**
     * Read from the fileicon key even though the field is named contentType.
     */
    @SerializedName("fileicon")
    private String contentType;

    @SerializedName("p_name")
    private String programTitle;

    @SerializedName("introduce")
    private String programIntroduce;

    @SerializedName("p_idx")
    private String programId;

    /**
     * Has no key override; stays 0 until setSeekToTime stores a value.
     */
    private int seekToTime;

    /**
     * This and the following flags and fields have no key override; booleans start false and
     * fileSize starts null until set.
     */
    private boolean isDeleteCheck;
    
    private boolean isDownloaCompleted;
    
    private String fileSize;
    
    private boolean isClickDownload;
    
	/**
	 * Starts at 0, the same as the int default; setDownloadPercent does no range check, so any int
	 * is accepted.
	 */
	private int downloadPercent = 0;
    
    @Override
    public String toString() {
        // Lists every field on its own line with a leading dash; the final newline separates
        // entries when an ArrayList of casts is printed.
        String castSi = "castId = " + castId;
        castSi += "\n-title = " + title;
        castSi += "\n-mp3Url = " + mp3Url;
        castSi += "\n-airDate = " + airDate;
        castSi += "\n-contentType = " + contentType;
        castSi += "\n-programId = " + programId;
        castSi += "\n-programTitle = " + programTitle;
        castSi += "\n-programIntroduce = " + programIntroduce;
        castSi += "\n-seekToTime = " + seekToTime;
        castSi += "\n-isCheck = " + isDeleteCheck;
        castSi += "\n-isClickDownload = " + isClickDownload;
        castSi += "\n-isDownloaCompleted = " + isDownloaCompleted;
        castSi += "\n-fileSize = " + fileSize;
        castSi += "\n-downloadPercent = " + downloadPercent;
        return castSi + "\n";
    }

    /**
     * The explicit no-argument constructor lets code create an empty cast and fill it through
     * setters; all fields start null, false or 0.
     */
    public CastObject() { }
    

    public String getCastId() {
        return castId;
    }

    public void setCastId(String castId) {
        this.castId = castId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public String getAirDate() {
        return airDate;
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
    }

    public String getProgramIntroduce() {
        return programIntroduce;
    }

    public void setProgramIntroduce(String programIntroduce) {
        this.programIntroduce = programIntroduce;
    }

    public int getSeekToTime() {
        return seekToTime;
    }

    public void setSeekToTime(int seekToTime) {
        this.seekToTime = seekToTime;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

	public boolean isDeleteCheck() {
		return isDeleteCheck;
	}

	public void setDeleteCheck(boolean isCheck) {
		this.isDeleteCheck = isCheck;
	}

	public boolean isDownloadCompleted() {
		return isDownloaCompleted;
	}

	public void setDownloadCompleted(boolean isDownloadCompleted) {
		this.isDownloaCompleted = isDownloadCompleted;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isClickDownload() {
		return isClickDownload;
	}

	public void setClickDownload(boolean isDownload) {
		this.isClickDownload = isDownload;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public void setDownloadPercent(int downloadPercent) {
		this.downloadPercent = downloadPercent;
	}

}
