/*
 * Represents one genre entry parsed from JSON: Gson copies the id, name, count, new-icon value and
 * image URL into string fields from upper-case keys, except for newicon, which is lower-case.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

public class GenreObject {

	@SerializedName("G_IDX")
	private String genreId;

	@SerializedName("GENRE_NAME")
	private String genreName;

	/**
	 * The count is kept as text; callers that need a number must parse it and handle null when the
	 * key is absent.
	 */
	@SerializedName("GENRE_COUNT")
	private String genreCount;

	@SerializedName("newicon")
	private String newIcon;

	@SerializedName("GENRE_IMG")
	private String genreImageUrl;

	@Override
	public String toString() {
		// The trailing newline keeps genres on separate lines when GenreObjects prints its list.
		String genreSi = "genreId = " + genreId;
		genreSi += "\n-genreName = " + genreName;
		genreSi += "\n-genreCount = " + genreCount;
		genreSi += "\n-newIcon = " + newIcon;
		genreSi += "\n-genreImage = " + genreImageUrl;
		return  genreSi + "\n";
	}

	public String getGenreId() {
		return genreId;
	}
	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}
	public String getGenreName() {
		return genreName;
	}
	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
	public String getGenreCount() {
		return genreCount;
	}
	public void setGenreCount(String genreCount) {
		this.genreCount = genreCount;
	}
	public String getNewIcon() {
		return newIcon;
	}
	public void setNewIcon(String newIcon) {
		this.newIcon = newIcon;
	}

	public String getGenreImageUrl() {
		return genreImageUrl;
	}

	public void setGenreImageUrl(String genreImage) {
		this.genreImageUrl = genreImage;
	}
	
}
