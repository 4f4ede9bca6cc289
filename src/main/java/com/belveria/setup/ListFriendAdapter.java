/*
 * Binds the sorted friend list to rows showing avatar, nickname and, above the first row of each
 * letter group, that letter. Each user's firstCase acts as the section: the code of its first
 * character is the section index, and a row shows the letter only if it is the first row found
 * with that code. Avatars come from PhotoUtil when a local copy exists; otherwise AbImageLoader
 * fetches them. Tapping either avatar view opens UserInfoActivity with the nickname as "id".
 */
package com.belveria.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.belveria.R;
import com.belveria.main.UserInfoActivity;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.BelveRiaUser;

import java.util.ArrayList;

/**
 * 好友列表适配器
 * 
 *
 */
public class ListFriendAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * 上下文参数
	 */
	private Context mcontext;
	/**
	 * 列表数据
	 */
	private ArrayList<BelveRiaUser> mlist;
	/**
	 * 加载器
	 */
	private LayoutInflater mInflater;
	/**
	 * 下载图片
	 */
	private AbImageLoader mLoader;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param list
	 */
	public ListFriendAdapter(Context context, ArrayList<BelveRiaUser> list) {
		this.mcontext = context;
		// The activity's list is kept, not copied, so adapter and activity refer to the same
		// users.
		this.mlist = list;
		mInflater = LayoutInflater.from(context);
		mLoader = AbImageLoader.getInstance(context);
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
		HoldView mView = null;
		// Rows are recycled: a new row is inflated only when convertView is null, and its views
		// are cached in a HoldView tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.model_list_friend, null);
			ImageView iv_avatar = (ImageView) convertView
					.findViewById(R.id.list_friend_avatar);
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.list_friend_nickname);
			ImageView iv_avatar_no = (ImageView) convertView
					.findViewById(R.id.list_friend_avatar_no);
			TextView tv_first_name = (TextView) convertView
					.findViewById(R.id.list_friend_firstname);
			mView = new HoldView(iv_avatar, tv_name, iv_avatar_no,
					tv_first_name);
			convertView.setTag(mView);
		} else {
			mView = (HoldView) convertView.getTag();
		}

		String url = "http://" + mlist.get(position).getAvatar();
		// When a local copy is used, iv_avatar_no is hidden. Otherwise the loader receives it
		// along with iv_avatar at 300 by 300.
		if (PhotoUtil.isExistAvatar(url)) {
			Bitmap photo = PhotoUtil.getAvatarBitmap(url, 300, 300);
			mView.iv_avatar.setImageBitmap(photo);
			mView.iv_avatar_no.setVisibility(View.GONE);
			Log.i("avatar", "头像在本地");
		} else {
			mLoader.display(mView.iv_avatar, mView.iv_avatar_no, url, 300, 300,
					true);
			Log.i("avatar", "头像没有下载");
		}
		final String name = mlist.get(position).getNickName();
		mView.tv_name.setText(name);
		setFirstName(mView, position);
		// Listeners are set again on every bind, so a recycled row opens the profile of the user
		// it now shows, captured in name.
		mView.iv_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(mcontext, UserInfoActivity.class);
				in.putExtra("id", name);
				mcontext.startActivity(in);
			}
		});
		mView.iv_avatar_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(mcontext, UserInfoActivity.class);
				in.putExtra("id", name);
				mcontext.startActivity(in);
			}
		});
		return convertView;
	}

	/**
	 * 列表项控件持有者
	 * 
	 *
	 */
	private class HoldView {
		private TextView tv_name;
		private ImageView iv_avatar;
		private TextView tv_first;
		private ImageView iv_avatar_no;

		public HoldView(ImageView avatar, TextView name,
				ImageView iv_avatar_no, TextView first) {
			this.iv_avatar = avatar;
			this.tv_name = name;
			this.iv_avatar_no = iv_avatar_no;
			this.tv_first = first;
		}

	}

	/**
	 * 为每组第一个item的上方设置名称
	 */
	private void setFirstName(HoldView mView, int position) {
		// Example: with firstCase values A, A, B, position 1 has section 65 and
		// getPositionForSection(65) gives 0, so only row 0 shows "A" and row 2 shows "B".
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			mView.tv_first.setVisibility(View.VISIBLE);
			mView.tv_first.setText(mlist.get(position).getFirstCase());
		} else {
			mView.tv_first.setVisibility(View.GONE);
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mlist.get(i).getFirstCase();
			// Upper-casing makes "b" and "B" fall in the same section; an empty firstCase would
			// throw here.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}

		// -1 means no row has this letter.
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mlist.get(position).getFirstCase().charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No array of section labels is supplied.
		return null;
	}

}
