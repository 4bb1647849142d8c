/*
 * Wraps the GENRE array of a response as a list of GenreObject items; the list stays null if the
 * key is absent.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GenreObjects {

	@SerializedName("GENRE")
	private ArrayList<GenreObject> arrayList;
	
	@Override
	public String toString() {
		return "\n-arrayList = " + arrayList;
	}
	
	public ArrayList<GenreObject> getArrayList() {
		return arrayList;
	}

	public void setArrayList(ArrayList<GenreObject> arrayList) {
		this.arrayList = arrayList;
	}

}
