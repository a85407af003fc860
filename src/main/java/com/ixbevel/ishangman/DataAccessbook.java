package com.ixbevel.ishangman;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * Builds the app elements for one bookmark page of nine entries from the shared BookMark.list,
 * with the one-based page number in Util.shuqiannum. Each element gets the bookmark background,
 * the comic picture, title and time. With no list it returns an empty list.
 */
public class DataAccessbook {
	public static ArrayList<AppElementbook> getApps(Resources res){
		ArrayList<AppElementbook> apps=new ArrayList<AppElementbook>();
		AppElementbook e;
		if(BookMark.list != null){
			// Page 2 covers indices 9 through 17; indices at or past the list size are skipped, so
			// the last page may hold fewer than nine.
			for (int i = (Util.shuqiannum - 1)*9+0; i < (Util.shuqiannum - 1)*9+9; i++) {
				
				e=new AppElementbook();
				if(i < BookMark.list.size()){
					e.bgimage=Util.getBookMarkBG(res);
					System.out.println(i);
					e.image=Util.getComicIMG(BookMark.list.get(i).getImage(), 4);
					
					e.appNameTitle = BookMark.list.get(i).getTitle();
					e.appNamedate = BookMark.list.get(i).getTime();
					apps.add(e);
				}
				
			}
		}
		return apps;
	}
	
}
