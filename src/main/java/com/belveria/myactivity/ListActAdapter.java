/*
 * Shows a list of activity records, each a map of strings, as list rows with title, abstract,
 * focusLevel, a shortened time span and a picture loaded from activityPic. Rows are recycled, and
 * each row keeps a ModeView holder in its tag so its child views are looked up only once per
 * inflated row.
 */
package com.belveria.myactivity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.belveria.R;

import java.util.List;
import java.util.Map;

public class ListActAdapter extends BaseAdapter{
	
	private String TAG = "actadapter";
	private Context mContext;
	private int mResource;
	private List<Map<String, String>> mList;

	private LayoutInflater inflater;
	private AbImageLoader mAbImageLoader = null;
	
	public ListActAdapter(Context context,List<Map<String, String>> list,int resource){
		this.mContext = context;
		this.mResource = resource;
		this.mList = list;
		
		//LayoutInflater
		inflater = LayoutInflater.from(context);
		mAbImageLoader = AbImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModeView mode;
		// A null convertView means there is no row to reuse, so a row is inflated and its holder
		// is stored in the tag; otherwise the tag already holds the holder built for that view.
		if(convertView == null){
			convertView = inflater.inflate(mResource, null);
			
			TextView tv_title = (TextView)convertView.
					findViewById(R.id.mode_activity_title);
			TextView tv_explain = (TextView)convertView.
					findViewById(R.id.mode_activity_explain);
			TextView tv_time = (TextView)convertView
					.findViewById(R.id.mode_activity_time);
			ImageView iv_image = (ImageView)convertView
					.findViewById(R.id.mode_activity_image);
			TextView tv_hot = (TextView)convertView
					.findViewById(R.id.mode_activity_tv_hot);
			ImageView iv_image_no = (ImageView)convertView
					.findViewById(R.id.mode_activity_image_no);
			
			mode = new ModeView(iv_image, tv_title, tv_explain, tv_time, tv_hot,iv_image_no);
			convertView.setTag(mode);
		}else{
			mode = (ModeView)convertView.getTag();
		}

		setData(mode, position);
		return convertView;
	}
	
	private void setData(ModeView mode,int position){
		String title = mList.get(position).get("title");
		String startTime = mList.get(position).get("startTime");
		String endTime = mList.get(position).get("endTime");
		String hot = mList.get(position).get("focusLevel");
		String explain = mList.get(position).get("abstract");
		
		mode.tv_explain.setText(explain);
		mode.tv_title.setText(title);
		mode.tv_hot.setText(hot);
		mode.tv_time.setText(subTime(startTime) + "  -  " + subTime(endTime));
		
		String image = "http://" + mList.get(position).get("activityPic");
		Log.i(TAG, image);
		mAbImageLoader.display(mode.iv_image, mode.iv_image_no, image, 320,190,true);
	}
	
	/**
	 * 时间格式截取
	 * @param time
	 * @return
	 */
	private String subTime(String time){
		// Reads fixed character positions, so time must have the form "yyyy-MM-dd HH:mm..." and be
		// at least 16 characters long. Indexes 5–6 give the month, 8–9 the day and 11–15 the hour
		// and minute, which produces "MM.dd HH:mm". A shorter string throws
		// StringIndexOutOfBoundsException.
		String str1 = time.substring(5, 7);//月份
		String str2 = time.substring(8,10);//天
		String str3 = time.substring(11, 16);//时分
		return str1+"."+str2+" " + str3;
	}
	
	/**
	 * Holder for one row's child views, built in getView and kept in the row's tag.
	 */
	private final class ModeView{
		private ImageView iv_image;
		private TextView tv_title;
		private TextView tv_explain;
		private TextView tv_time;
		private TextView tv_hot;
		private ImageView iv_image_no;

		public ModeView(ImageView iv_image, 
						TextView tv_title, 
						TextView tv_explain,
						TextView tv_time,
						TextView tv_hot,
						ImageView iv_image_no) {
			this.iv_image = iv_image;
			this.tv_title = tv_title;
			this.tv_explain = tv_explain;
			this.tv_time = tv_time;
			this.tv_hot = tv_hot;
			this.iv_image_no = iv_image_no;
		}
		
	}

}
