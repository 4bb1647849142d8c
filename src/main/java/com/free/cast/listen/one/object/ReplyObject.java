/*
 * Holds one reply record parsed from JSON: Gson copies the NICK_NAME, COMMENT, REG_DATE, COM_IDX
 * and OWNER keys into package-private string fields, which code in this package may read directly
 * or through the getters.
 */
package com.free.cast.listen.one.object;

import com.google.gson.annotations.SerializedName;

public class ReplyObject {

	@SerializedName("NICK_NAME")
	String nickName;

	@SerializedName("COMMENT")
	String comment;

	/**
	 * regDate stays as received with no date parsing, so any formatting happens in the caller.
	 */
	@SerializedName("REG_DATE")
	String regDate;

	@SerializedName("COM_IDX")
	String comIdx;

	@SerializedName("OWNER")
	String ownerYn;

	@Override
	public String toString() {
		// Puts each field on its own line with a leading dash and adds no trailing newline.
		String replySi = "nickName = " + nickName;
		replySi += "\n-comment = " + comment;
		replySi += "\n-regDate = " + regDate;
		replySi += "\n-comIdx = " + comIdx;
		replySi += "\n-ownerYn = " + ownerYn;
		return  replySi;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getComIdx() {
		return comIdx;
	}

	public void setComIdx(String comIdx) {
		this.comIdx = comIdx;
	}

	public String getOwnerYn() {
		return ownerYn;
	}

	public void setOwnerYn(String ownerYn) {
		this.ownerYn = ownerYn;
	}

	
}
