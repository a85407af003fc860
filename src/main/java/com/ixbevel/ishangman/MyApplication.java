/*
 * Process-wide holder, set up when the application starts, that keeps one image loader, an int
 * autoLoad value, a context and the current user's uid and nickname. Other screens read and write
 * these through the getters and setters. None of the values is persisted, so they last only as
 * long as the process.
 */
package com.ixbevel.ishangman;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
	
	private static MyApplication instance;
	private AsyncImageLoader asyncImageLoader;
	private int autoLoad=0;
	private Context context;
	
	private String uid;
	private String nickname;

	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
		setAsyncImageLoader(new AsyncImageLoader());
	}
	/**
	 * Returns null until onCreate has run, then the same object for the whole process.
	 */
	public static MyApplication getInstance(){
		return instance;
	}
	public void setAsyncImageLoader(AsyncImageLoader asyncImageLoader){
		this.asyncImageLoader=asyncImageLoader;
	}
	public AsyncImageLoader getAsyncImageLoader(){
		return this.asyncImageLoader;
	}
	public void setAutoLoad(int autoLoad){
		this.autoLoad=autoLoad;
	}
	public int getAutoLoad(){
		return this.autoLoad;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}
}
