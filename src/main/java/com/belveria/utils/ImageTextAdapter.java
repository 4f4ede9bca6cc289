/*
 * Fills a list with the pieces of a topic, showing each row either as text or as a network image.
 * getView reads the row's content string. If it starts with "<" plus BelveRiaData.TAG_URL_START,
 * toUrl turns it into an http URL that the shared AbImageLoader loads into the row, and a tap
 * opens PhotoActivity with that URL; otherwise the string is shown as text. Row views are reused
 * through a HoldView stored as the view's tag.
 */
package com.belveria.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.belveria.R;
import com.belveria.ui.PhotoActivity;

import java.util.List;
import java.util.Map;

// 用户可以在话题中插入图片，此adapter用来显示话题中的文本和图片
public class ImageTextAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Each row map must hold a String under BelveRiaData.TAG_CONTENT. The list is kept by reference,
	 * so later changes appear after notifyDataSetChanged.
	 */
	private List<? extends Map<String, ?>> mlist;

	private AbImageLoader loader;
	private Handler mhandler;

	public ImageTextAdapter(Context context,
			List<? extends Map<String, ?>> list, Handler handler) {
		this.mContext = context;
		this.mlist = list;
		this.mhandler = handler;
		loader = AbImageLoader.getInstance(context);
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdview;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.model_image_text, null);
			TextView tv = (TextView) convertView
					.findViewById(R.id.model_text_image_tv);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.model_text_image_iv);
			ImageView iv_no = (ImageView) convertView
					.findViewById(R.id.model_text_image_iv_no);
			holdview = new HoldView(tv, iv, iv_no);
			convertView.setTag(holdview);
		} else {
			holdview = (HoldView) convertView.getTag();
		}
		// A row without TAG_CONTENT gives null here, and isUrl then throws a NullPointerException.
		// A non-String value fails the cast.
		final String text = (String) mlist.get(position).get(
				BelveRiaData.TAG_CONTENT);

		if (isUrl(text)) {
			// 加载图片
			final String url = toUrl(text);
			holdview.tv.setVisibility(View.GONE);
			loader.displaymy(mhandler, holdview.iv, holdview.iv_no, url, 400,
					800);
			holdview.iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PhotoActivity.class);
					// PhotoActivity receives the URL string under the "bitmap" key, not a bitmap.
					intent.putExtra("bitmap", url);
					mContext.startActivity(intent);
				}
			});
		} else {
			// 加载文本
			holdview.tv.setText(text);
			// A recycled row may have shown an image before, so both image views are hidden here,
			// just as the image branch hides the text view.
			holdview.tv.setVisibility(View.VISIBLE);
			holdview.iv.setVisibility(View.GONE);
			holdview.iv_no.setVisibility(View.GONE);
		}
		return convertView;
	}

	// 图片地址以"<"加主机名开头，以一个结束符结尾
	private boolean isUrl(String text) {
		boolean flag = false;
		if (text.startsWith("<" + BelveRiaData.TAG_URL_START)) {
			flag = true;
		}
		return flag;
	}

	private String toUrl(String text) {
		String tmp = "http://" + text.substring(1);
		return tmp.substring(0, tmp.length() - 1);
	}

	private class HoldView {
		private TextView tv;
		private ImageView iv;
		private ImageView iv_no;

		public HoldView(TextView tv, ImageView iv, ImageView iv_no) {
			this.tv = tv;
			this.iv = iv;
			this.iv_no = iv_no;
		}
	}
}
