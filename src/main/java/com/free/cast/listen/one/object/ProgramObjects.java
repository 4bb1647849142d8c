/*
 * Holds one page of program results: Gson fills the group id, the program list under LISTARRAY, an
 * optional best-episode list under BESTEPISODEARRAY, and the paging values, with every list item a
 * ProgramObject. keyword and ordering have no key override and can be set by callers through
 * setters. toString logs all of these fields.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProgramObjects {

	/**
	 * Public constant 50, readable without an instance as ProgramObjects.LIST_PAGE_PER_ROW.
	 */
	public static final int LIST_PAGE_PER_ROW = 50;

	@SerializedName("g_idx")
	private String groupIdx;

	@SerializedName("LISTARRAY")
	private ArrayList<ProgramObject> arrayList;

	@SerializedName("BESTEPISODEARRAY")
	private ArrayList<ProgramObject> episodeList;

	private String keyword;

	private String ordering;

	/**
	 * total_count, page and total_page stay unparsed strings; nothing in this class derives one
	 * from another.
	 */
	@SerializedName("total_count")
    private String totalCount;

    @SerializedName("page")
    private String currentPage;

    @SerializedName("total_page")
    private String totalPage;
    
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("groupIdx = " + groupIdx);
		sb.append("\n-ordering = " + ordering);
		sb.append("\n-currentPage = " + currentPage);
		sb.append("\n-totalPage = " + totalPage);
		sb.append("\n-totalCount = " + totalCount);
        sb.append("\n-keyword = " + keyword);
		sb.append("\n-arrayList = " + arrayList.toString());
		// episodeList is appended only when present, because a page may lack BESTEPISODEARRAY.
		if (this.episodeList != null) sb.append("\n-episodeList = " + this.episodeList.toString());
		return sb.toString();
	}

	public ArrayList<ProgramObject> getArrayList() {
		return arrayList;
	}

	public void setArrayList(ArrayList<ProgramObject> arrayList) {
		this.arrayList = arrayList;
	}
	
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
	
	public String getGroupIdx() {
		return groupIdx;
	}
	public void setGroupIdx(String groupIdx) {
		this.groupIdx = groupIdx;
	}
	public String getOrdering() {
		return ordering;
	}
	public void setOrdering(String ordering) {
		this.ordering = ordering;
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

	public ArrayList<ProgramObject> getEpisodeList() {
		return episodeList;
	}

	public void setEpisodeList(ArrayList<ProgramObject> episodeList) {
		this.episodeList = episodeList;
	}
}
