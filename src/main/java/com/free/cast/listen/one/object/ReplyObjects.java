/*
 * Holds one page of a comment-list reply, which Gson fills from the upper-case keys in the
 * @SerializedName tags. Counts and page numbers stay strings exactly as sent, and COMMENTLIST
 * becomes a list of ReplyObject. Getters and setters only pass references in and out, and toString
 * gives a short debug dump.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReplyObjects {

	@SerializedName("RESULT")
	private String result;

	@SerializedName("TOTAL_COUNT")
	private String totalCount;

	@SerializedName("TOTAL_PAGE")
	private String totalPage;

	/**
	 * Stays null when the reply has no COMMENTLIST key, because Gson only sets fields whose keys
	 * are present.
	 */
	@SerializedName("COMMENTLIST")
	private ArrayList<ReplyObject> arrayList;

	@SerializedName("PAGE")
	private String currentPage;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("result = " + this.result);
		sb.append("\n-totalCount = " + this.totalCount);
		sb.append("\n-totalPage = " + this.totalPage);
		sb.append("\n-currentPage = " + currentPage);
		// Prints the list's size rather than its items, and prints null when the list was never
		// set.
		sb.append("\n-arrayList = " + (this.arrayList == null ? null : this.arrayList.size()));
		return sb.toString();
	}

	/**
	 * Gson can build the object through this no-argument constructor before it sets the fields by
	 * reflection.
	 */
	public ReplyObjects() {
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * @return the totalCount
	 */
	public String getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount the totalCount to set
	 */
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @return the totalPage
	 */
	public String getTotalPage() {
		return totalPage;
	}

	/**
	 * @param totalPage the totalPage to set
	 */
	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * @return the arrayList
	 */
	public ArrayList<ReplyObject> getArrayList() {
		return arrayList;
	}

	/**
	 * @param arrayList the arrayList to set
	 */
	public void setArrayList(ArrayList<ReplyObject> arrayList) {
		this.arrayList = arrayList;
	}

	/**
	 * @return the currentPage
	 */
	public String getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param currentPage the currentPage to set
	 */
	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}
}
