/*
 * Binds a list of string maps, one per topic, to rows inflated from a layout resource that the
 * caller supplies. getView reuses recycled rows through the MyClass holder stored as the view's
 * tag, so widget lookups by id happen only when a row is first inflated. Each row shows the
 * author, a shortened time, the title, the reply count, a category icon chosen by getImageTag from
 * tagSelf, and an image marker driven by isImage.
 */
package com.belveria.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.R;
import com.belveria.utils.TopicUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 帖子适配器
 * 
 */
public class TopicListAdapter extends BaseAdapter {

	private Context context;
	private String TAG = "listadapter";
	private LayoutInflater inflater;
	/**
	 * The list is held by reference, not copied, so the caller can add items and then call
	 * notifyDataSetChanged to show them.
	 */
	private List<? extends Map<String, ?>> topiclist;
	private int resource;

	/**
	 * @param context
	 * @param list
	 * @param resource
	 */
	public TopicListAdapter(Context context,
			List<? extends Map<String, ?>> list, int resource) {
		this.context = context;
		this.resource = resource;
		topiclist = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return topiclist.size();
	}

	@Override
	public Object getItem(int position) {
		return topiclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyClass mycla;
		TextView tv_writer, tv_title, tv_time, tv_reply;
		ImageView iv_tag, iv_isImage;
		// On a row's first use, the layout is inflated, every widget is found once and they are
		// stored together in a MyClass tag; a recycled row skips straight to reading that tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			tv_title = (TextView) convertView
					.findViewById(R.id.topic_mode_title);
			tv_time = (TextView) convertView.findViewById(R.id.topic_mode_time);
			tv_writer = (TextView) convertView
					.findViewById(R.id.topic_mode_writer);
			iv_tag = (ImageView) convertView
					.findViewById(R.id.topic_mode_iv_tag);
			iv_isImage = (ImageView) convertView
					.findViewById(R.id.topic_mode_iv_isImages);
			tv_reply = (TextView) convertView.findViewById(R.id.topic_mode_say);
			mycla = new MyClass(tv_title, tv_time, tv_writer, iv_tag,
					iv_isImage, tv_reply);
			convertView.setTag(mycla);
		} else {
			mycla = (MyClass) convertView.getTag();
			tv_writer = mycla.tv_writer;
			tv_title = mycla.tv_title;
			tv_time = mycla.tv_time;
			iv_tag = mycla.iv_tag;
			tv_reply = mycla.tv_reply;
			iv_isImage = mycla.iv_isImage;
		}
		Log.i(TAG, "adapter信息:" + topiclist.get(position).toString());
		// Every value is cast to String, so the map entries must hold strings, and tagSelf must
		// parse as an integer for the check below.
		String tagSelf = (String) topiclist.get(position).get("tagSelf");
		String isImage = (String) topiclist.get(position).get("isImage");
		String reply = (String) topiclist.get(position).get("reply");
		String title = (String) topiclist.get(position).get("title");
		String writer = (String) topiclist.get(position).get("nickName");
		String time = (String) topiclist.get(position).get("lastUpdateTime");
		mycla.tv_writer.setText(writer);
		mycla.tv_time.setText(TopicUtil.toSimpleTime(time));
		mycla.tv_title.setText(title);	
		// Values below 7 get an icon, for example 3 gives logo_say and -1 gives the area icon.
		// Larger values clear the image so a recycled row does not keep the previous topic's icon.
		if (Integer.valueOf(tagSelf)<7) {	//-1是地区类，0是置顶但是0表示系统跟帖
			iv_tag.setImageResource(getImageTag(tagSelf));
		} else {
			iv_tag.setImageDrawable(null);
		}
		// Only the exact text False hides the marker. INVISIBLE keeps its space, so the row layout
		// does not shift.
		if (isImage.equals("False")) {
			iv_isImage.setVisibility(View.INVISIBLE);
		} else {
			iv_isImage.setVisibility(View.VISIBLE);
		}
		tv_reply.setText(reply+"评论");
		return convertView;
	}

	/**
	 * Row holder kept as the row view's tag; its fields are public so getView can read them
	 * directly.
	 */
	public final class MyClass {
		public ImageView iv_tag, iv_isImage;
		public TextView tv_title, tv_writer, tv_time, tv_reply;

		/**
		 * @param tv_title文章标题控件
		 * @param tv_time时间控件
		 * @param tv_writer发布人控件
		 * @param iv_tag标签控件
		 * @param iv_isImage是否有图控件
		 * @param tv_reply回复数控件
		 */
		public MyClass(TextView tv_title, TextView tv_time,
				TextView tv_writer, ImageView iv_tag, ImageView iv_isImage,
				TextView tv_reply) {
			this.tv_time = tv_time;
			this.tv_title = tv_title;
			this.tv_writer = tv_writer;
			this.iv_tag = iv_tag;
			this.iv_isImage = iv_isImage;
			this.tv_reply = tv_reply;
		}
	}

	/* 图标转换 */
	public int getImageTag(String tag) {
		// x stays 0 when isNumeric rejects the tag; tags -1 through 6 map to the drawables below.
		int x = 0;
		if (isNumeric(tag)) {
			int mytag = Integer.valueOf(tag);
			switch (mytag) {
				case -1: x = R.drawable.logo_top_area; break;
				case 0: x = R.drawable.logo_top; break;  //置顶标示
				case 1: x = R.drawable.logo_goout; break;
				case 2: x = R.drawable.logo_makefriend; break;
				case 3: x = R.drawable.logo_say; break;
				case 4: x = R.drawable.logo_share; break;
				case 5: x = R.drawable.logo_showphoto; break;
				case 6: x = R.drawable.logo_study; break;
				default:x = 7; break;
			}
		}
		return x;
	}

	/**
	 * 判断是否是数字
	 * 
	 * @param str
	 * @return
	 */
	public boolean isNumeric(String str) {
		// Accepts a string made only of digits, plus the single negative value -1 used for the
		// area tag; strings such as -2 or 3a are rejected.
		Pattern pattern = Pattern.compile("[0-9]*"); // 正则表达式
		Matcher isNum = pattern.matcher(str); // matcher()方法是查找和表达式是否有匹配的
		if (isNum.matches() || str.equals("-1")) { // -1表示地区
			return true;
		} else {
			return false;
		}
	}

}
