/*
 * Holds one page of a program's cast list as parsed from JSON: the program's id, name,
 * introduction, thumbnail, update date, new-icon value and genre, the paging values, and the casts
 * under LISTARRAY. Because it implements Serializable and its list is an ArrayList of Serializable
 * CastObject items, a whole page can be written out with Java serialization. Paging values arrive
 * as strings, so code that compares pages must parse them.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CastObjects implements Serializable {

	/**
	 * Must stay as it is for previously serialized pages to deserialize; a mismatch makes Java
	 * deserialization throw InvalidClassException.
	 */
	private static final long serialVersionUID = -6178768465764623853L;

	@SerializedName("p_idx")
	private String programId;

	@SerializedName("p_name")
	private String programName;

	/**
	 * total_count, page and total_page are kept as raw strings; a caller parsing them as numbers
	 * has to handle null when a key is absent.
	 */
	@SerializedName("total_count")
    private String totalCount;

    @SerializedName("page")
    private String currentPage;

    @SerializedName("total_page")
    private String totalPage;
    
	@SerializedName("introduce")
	private String introduce;

	/**
	 * Null if the LISTARRAY key is missing; the getter returns this same list, so edits made
	 * through it change this object.
	 */
	@SerializedName("LISTARRAY")
	private ArrayList<CastObject> arrayList;
    
	@SerializedName("p_thumbnail")
	private String programThumbnail;

	@SerializedName("update_date")
	private String programUpdateDate;

	@SerializedName("newicon")
	private String programNewIcon;

	@SerializedName("genre_name")
	private String genreName;
	
    @Override
    public String toString() {

        // Prints the id, name, introduction and paging values followed by the cast list; the
        // thumbnail, update date, new icon and genre fields are not included.
        String castsSi = "programId = " + programId;
        castsSi += "\n-programName = " + programName;        
        castsSi += "\n-introduce = " + introduce;
        castsSi += "\n-currentPage = " + currentPage;
        castsSi += "\n-totalPage = " + totalPage;
        castsSi += "\n-totalCount = " + totalCount;
        castsSi += "\n-arrayList = " + arrayList;
        return  castsSi;
    }

    public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public ArrayList<CastObject> getArrayList() {
		return arrayList;
	}

	public void setArrayList(ArrayList<CastObject> arrayList) {
		this.arrayList = arrayList;
	}	

    public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }
 
    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

	public String getProgramThumbnail() {
		return programThumbnail;
	}

	public void setProgramThumbnail(String programThumbnail) {
		this.programThumbnail = programThumbnail;
	}

	public String getProgramUpdateDate() {
		return programUpdateDate;
	}

	public void setProgramUpdateDate(String programUpdateDate) {
		this.programUpdateDate = programUpdateDate;
	}

	public String getProgramNewIcon() {
		return programNewIcon;
	}

	public void setProgramNewIcon(String programNewIcon) {
		this.programNewIcon = programNewIcon;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

}
