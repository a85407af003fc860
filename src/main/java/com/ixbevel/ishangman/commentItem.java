/*
 * Value object for one comment. Its five strings are set once in the constructor and only read
 * through getters.
 */
package com.ixbevel.ishangman;

public class commentItem {
private String imageUrl;
private String dateline;
private String user;
private String message;
private String source;

/**
 * All five parameters are Strings, so arguments passed in the wrong order still compile.
 */
public commentItem(String imageUrl, String dateline, String user, String message,String source) {
	super();
	this.imageUrl = imageUrl;
	this.dateline = dateline;
	this.user = user;
	this.message = message;
	this.source=source;
}

public String getImageUrl() {
	return imageUrl;
}
public String getdateline() {
	return dateline;
}
public String getuser() {
	return user;
}
public String getmessage() {
	return message;
};
public String getsource() {
	return source;
}
}
