/*
 * Draws each message of the shared conversation list as a row on either the user's side or the
 * contact's side, chosen by comparing the sender with the logged-in user's phone. A holder caches
 * each inflated row's views, and each getView call shows one half of the row and fills it. The
 * user's own messages show progress, nothing, or a tappable failure label, depending on their
 * status; tapping the label resends the message and redraws through update. Avatars load through
 * AbImageLoader, and tapping one opens UserInfoActivity.
 */
package com.belveria.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.belveria.R;
import com.belveria.main.UserInfoActivity;
import com.belveria.utils.UserUtil;

import java.util.List;

public class ListChatAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<EMMessage> mlist;
	private Context mContext;
	private String avatar_me;
	private String avatar_other;
	private String myaccount;
	private String name_other;
	private String tag = "listchatadapter";
	private AbImageLoader mloader;

	public ListChatAdapter(Context context, List<EMMessage> list, String avatar_me, String avatar_other, String name)
	{
		this.mlist = list;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.avatar_me = avatar_me;
		if (avatar_other.startsWith("http")){
			this.avatar_other = avatar_other;
		}else {
			this.avatar_other = "http://"+avatar_other;
		}
		this.name_other = name;
		// The user's own phone, compared in getView against each message's trimmed sender.
		myaccount = UserUtil.getPhone(mContext);
		mloader = AbImageLoader.getInstance(context);
		Log.i(tag, avatar_other);
	}

	@Override
	public int getCount()
	{
		return mlist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HoldView mView;
		// Rows are reused, but each fill method sets the visibility of both lv_me and lv_other, so
		// no half from a previous message stays visible.
		if (convertView == null)
		{
			mView = new HoldView();
			convertView = mInflater.inflate(R.layout.model_list_chat, null);
			mView.lv_me = (LinearLayout) convertView.findViewById(R.id.model_list_chat_lv_me);
			mView.lv_other = (LinearLayout) convertView.findViewById(R.id.model_list_chat_lv_other);
			mView.iv_avatar_me = (ImageView) convertView.findViewById(R.id.model_list_chat_iv_avatar_me_yes);
			mView.iv_avatar_other = (ImageView) convertView.findViewById(R.id.model_list_chat_iv_avatar_other);
			mView.tv_cme = (TextView) convertView.findViewById(R.id.model_list_chat_tv_content_me);
			mView.tv_cother = (TextView) convertView.findViewById(R.id.model_list_chat_tv_other);
			mView.iv_avatar_me_no = (ImageView) convertView.findViewById(R.id.model_list_chat_iv_avatar_me_no);
			mView.iv_avatar_other_no = (ImageView) convertView.findViewById(R.id.model_list_chat_iv_avatar_other_no);
			mView.lv_avatar_other = (RelativeLayout) convertView.findViewById(R.id.model_list_chat_lv_avatar_other);

			mView.pb_me = (ProgressBar) convertView.findViewById(R.id.model_list_chat_pg_me);
			mView.lv_avatar_me = (RelativeLayout) convertView.findViewById(R.id.model_list_chat_lv_avatar_me);
			mView.tv_fail = (TextView) convertView.findViewById(R.id.model_list_chat_tv_fail);

			convertView.setTag(mView);
		}
		else
		{
			mView = (HoldView) convertView.getTag();
		}

		// Any sender other than the user's own phone, including "admin", goes to the contact side.
		String account = mlist.get(position).getFrom().trim();
		if (account.equals(myaccount))
		{
			setMessageMe(mView, position);
		}
		else
		{
			setMessageOther(mView, position);
		}

		return convertView;
	}

	private void setMessageOther(HoldView mView, int position)
	{
		mView.lv_me.setVisibility(View.GONE);
		mView.lv_other.setVisibility(View.VISIBLE);
		String text = getContent(mlist.get(position));
		mView.tv_cother.setText(text);
		// "admin" senders get the bundled system avatar on both image views instead of loading
		// avatar_other.
		if (mlist.get(position).getFrom().equals("admin"))
		{
			mView.iv_avatar_other.setImageResource(R.drawable.avatar_sys);
			mView.iv_avatar_other_no.setImageResource(R.drawable.avatar_sys);
		}
		else
		{
			// Every contact row uses the one avatar_other given at construction, loaded at 72x72;
			// the user's own avatar loads at 100x100.
			mloader.display(mView.iv_avatar_other, mView.iv_avatar_other_no, avatar_other, 72, 72, true);
		}
		mView.lv_avatar_other.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(mContext, UserInfoActivity.class);
				// The contact's display name is passed as the "id" extra.
				intent.putExtra("id", name_other);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Casts mContext to Activity, so the adapter must be built with an Activity context.
	 */
	private void update()
	{
		// SDK callbacks may run on a worker thread; the list is redrawn on the UI thread.
		((Activity) mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}

	private void setMessageMe(HoldView mView, int position)
	{
		mView.lv_me.setVisibility(View.VISIBLE);
		mView.lv_other.setVisibility(View.GONE);
		String text = getContent(mlist.get(position));
		mView.tv_cme.setText(text);
		mloader.display(mView.iv_avatar_me, mView.iv_avatar_me_no, avatar_me, 100, 100, true);
		mView.lv_avatar_me.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(mContext, UserInfoActivity.class);
				String myname = UserUtil.getNickName(mContext);
				// The user's own profile is opened with their own nickname as "id".
				intent.putExtra("id", myname);
				mContext.startActivity(intent);
			}
		});
		final EMMessage message = mlist.get(position);
		// The status sets the footer: FAIL shows the retry label, CREATE or INPROGRESS show the
		// progress bar, and SUCCESS shows neither. Any other status leaves whatever the reused row
		// showed before.
		if (message.status == EMMessage.Status.FAIL)
		{
			mView.pb_me.setVisibility(View.GONE);
			mView.tv_fail.setVisibility(View.VISIBLE);
			// Tapping resends the same message object, and each callback redraws so the row
			// follows its new status.
			mView.tv_fail.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					EMChatManager.getInstance().sendMessage(message, new EMCallBack()
					{

						@Override
						public void onSuccess()
						{
							update();
						}

						@Override
						public void onProgress(int arg0, String arg1)
						{
							update();
						}

						@Override
						public void onError(int arg0, String arg1)
						{
							update();
						}
					});

				}
			});
		}
		else if (mlist.get(position).status == EMMessage.Status.CREATE || mlist.get(position).status == EMMessage.Status.INPROGRESS)
		{

			mView.pb_me.setVisibility(View.VISIBLE);
			mView.tv_fail.setVisibility(View.GONE);
		}

		else if (mlist.get(position).status == EMMessage.Status.SUCCESS)
		{

			mView.pb_me.setVisibility(View.GONE);
			mView.tv_fail.setVisibility(View.GONE);
		}
	}

	/**
	 * Works the same way as ListChatActivity.getContent; for a non-text message it returns null,
	 * so the row's text is left empty.
	 */
	public String getContent(EMMessage message)
	{
		String text = message.getBody().toString();
		if (text.startsWith("txt"))
		{
			// 截取文本消息体中冒号之后、末尾字符之前的内容
			int start = text.indexOf(':');
			text = text.substring(start + 2, text.length() - 1);
		}
		else
		{
			text = null;
		}

		return text;
	}

	/**
	 * Holds one inflated row's views in the row's tag, so reused rows skip findViewById.
	 */
	private class HoldView
	{
		private LinearLayout lv_me;
		private LinearLayout lv_other;
		private ImageView iv_avatar_me;
		private ImageView iv_avatar_me_no;
		private ImageView iv_avatar_other;
		private ImageView iv_avatar_other_no;
		private RelativeLayout lv_avatar_other;
		private RelativeLayout lv_avatar_me;
		private ProgressBar pb_me;
		private TextView tv_fail;
		private TextView tv_cme;
		private TextView tv_cother;

	}

}
