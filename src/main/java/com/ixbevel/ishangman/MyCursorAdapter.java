/*
 * Autocomplete adapter that, as text is typed, selects rows of the given table whose column starts
 * with that text. newView inflates one row per result, and bindView and convertToString fill that
 * row and the text box from the smu_name column.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixbevel.ishangman.data.DBHelper;

public class MyCursorAdapter extends CursorAdapter {
	private LayoutInflater inf;
	private DBHelper dbh;//定义数据库对象
	private SQLiteDatabase sdb; //定义SQLiteDatabase对象
	private String tableName,columnName;//定义表名和列名
	private Cursor cursor;//定义Cursor
	public MyCursorAdapter(Context context,Cursor c,String tableName,String columnName) {//构造器
		super(context, c);
		inf=LayoutInflater.from(context);//获取布局填充器
		dbh=new DBHelper(context);//初始化
		this.tableName=tableName;
		this.columnName=columnName;
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {//绑定view
		TextView text=(TextView)view.findViewById(R.id.login_autotext);//根据ID查找TextView组件
		String str=cursor.getString(cursor.getColumnIndex("smu_name"));//获取列的文字
		text.setText(str);//设置文字
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {//创建view
		            // 获取自定义布局
		return inf.inflate(R.layout.login_autocomplete, null);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {//把用户选择的数据显示在文本框
		return cursor.getString(cursor.getColumnIndex("smu_name"));
	}

	/**
	 * Typing ab gives the pattern ab%, which matches values beginning with ab. The result holds
	 * only _id, which CursorAdapter needs, and columnName, so bindView finds smu_name only when
	 * columnName is smu_name.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {//在后台线程执行查询
		sdb=dbh.getReadableDatabase();//获得可读数据库
		cursor=sdb.query(tableName,new String[]{"_id",columnName}, 
				columnName+" like ?",new String[]{constraint.toString()+"%"},
				null, null, null);//执行查询
		return cursor;
		
	}
	/**
	 * Closes only the cursor from the latest query and the database, and only after at least one
	 * query has run.
	 */
	public void close(){
		if(cursor!=null&&sdb!=null){
			cursor.close();
			sdb.close();
		}
	}

}
