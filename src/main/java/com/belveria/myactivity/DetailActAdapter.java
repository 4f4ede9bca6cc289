/*
 * Binds a list of maps to rows of one layout: the first "content" row shows the activity's title,
 * image, author and start/end times, and each "reply" row shows a comment with its like count and
 * an optional quote of the comment it answers. getView inflates or reuses a row, picks a style
 * from the row's "tag_reply" value, fills the views from the map, then attaches like, reply and
 * avatar click handlers. A like updates the row and its map at once, then posts to the server on a
 * worker thread; the result comes back through the handler field.
 */
package com.belveria.myactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.image.AbImageLoader;
import com.ab.util.AbDateUtil;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.UserInfoActivity;
import com.belveria.ui.PhotoActivity;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.BelveRiaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class DetailActAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each map is one row and must hold "tag_reply"; the keys read depend on the row type, and a
	 * missing key makes toString() throw.
	 */
	private List<? extends Map<String, ?>> topiclist;
	private String tag = "detailadapter";
	/**
	 * Formatted once by getShowTime in the constructor and written into the first content row.
	 */
	private String starttime,endtime;
	/**
	 * Id of the activity itself, taken from the first row; a reply whose parentId equals it
	 * answers the activity directly and shows no quote.
	 */
	private String contentId;
	private AbImageLoader loader;
	private String userid;//用户账号的id
	private SharedPreferences shared;
	private String sessionId;
	
	public DetailActAdapter(final Context context,
			List<? extends Map<String, ?>> topiclist,String starttime,String endtime) {
		this.context = context;
		this.topiclist = topiclist;
		// getShowTime needs at least 16 characters here, so a shorter or null time throws in the
		// constructor.
		this.starttime = getShowTime(starttime);
		this.endtime = getShowTime(endtime);
		loader = AbImageLoader.getInstance(context);
		// Requires a non-empty list; an empty one throws here.
		contentId = (String) topiclist.get(0).get("activityId");
		inflater = LayoutInflater.from(context);
		
		
		shared = context.getSharedPreferences("users", Context.MODE_PRIVATE);
		// Falls back to an empty id when none is stored, and that id is used for the sessionId
		// lookup below.
		userid = shared.getString("id", "");//获得用户账号的id
        // The session id is read once and sent with every like request made from this adapter.
        sessionId = new UserDB(context).getValueById("sessionId", userid);
        
		Log.i(tag,topiclist.toString());
	}
	/**
	 * Expects "yyyy-MM-dd" in the first 10 characters and the time in characters 10 to 16, for
	 * example "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd <week> HH:mm", since substring(10, 16) keeps
	 * the leading space before HH:mm.
	 */
	public static String getShowTime(String time){
		String temp = time.substring(0,10);
		//获取星期几
		String week_number = AbDateUtil.getWeekNumber(temp, "yyyy-MM-dd");
		String showtime = temp+" "+week_number+time.substring(10, 16);
		return showtime;
	}
	@Override
	public int getCount() {
		return topiclist.size();// 获得数量
	}

	@Override
	public Object getItem(int index) {
		return topiclist.get(index);// 返回Map，形式

	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	private LayoutInflater inflater;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyClass mc;
		// Read before any view work; only "content" and "reply" get a style, while any other tag
		// still gets the click handlers.
		String tag_item = topiclist.get(position).get("tag_reply").toString();
		Log.i(tag, "标签为" + tag_item);
		// 1、准备好view，准备好视图
		if (convertView == null) {
			// Inflated with the parent so its layout params apply, but not attached, because the
			// list adds the returned view itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.model_detail_article, parent, false);
			// 初始化views
			TextView tv_writer = (TextView) convertView.findViewById(R.id.article_mode_writer);
			TextView tv_time = (TextView) convertView.findViewById(R.id.article_mode_time);
			TextView tv_likeNum = (TextView) convertView.findViewById(R.id.article_mode_likeNum);
			TextView tv_text = (TextView) convertView.findViewById(R.id.article_mode_text);
			TextView tv_content_reply = (TextView) convertView.findViewById(R.id.article_mode_content_reply);
			TextView tv_reply_writer = (TextView) convertView.findViewById(R.id.article_mode_content_writer);
			ImageView iv_icon = (ImageView) convertView.findViewById(R.id.article_mode_icon);
			ImageView iv_like = (ImageView) convertView.findViewById(R.id.article_mode_like);
			ImageView iv_reply = (ImageView) convertView.findViewById(R.id.article_mode_reply);
			ImageView iv_divider = (ImageView) convertView.findViewById(R.id.article_mode_divider);
			TextView tv_noreply = (TextView) convertView.findViewById(R.id.article_mode_noreply);
			TextView tv_title = (TextView) convertView.findViewById(R.id.article_mode_title);
			RelativeLayout lv_lay = (RelativeLayout) convertView.findViewById(R.id.article_mode_layout);
			TextView tv_twoTextView = (TextView) convertView.findViewById(R.id.article_mode_twotitle);
			ImageView iv_icon_no = (ImageView) convertView.findViewById(R.id.article_mode_icon_no);
			ImageView iv_image = (ImageView) convertView.findViewById(R.id.article_mode_image);
			ImageView iv_image_no = (ImageView) convertView.findViewById(R.id.article_mode_image_no);
			RelativeLayout lv_image = (RelativeLayout) convertView.findViewById(R.id.article_mode_image_layout);
			LinearLayout lv_start = (LinearLayout) convertView.findViewById(R.id.article_mode_ly_start);
			LinearLayout lv_end = (LinearLayout) convertView.findViewById(R.id.article_mode_ly_end);
			TextView tv_start = (TextView) convertView.findViewById(R.id.article_mode_start);
			TextView tv_end = (TextView) convertView.findViewById(R.id.article_mode_end);
			mc = new MyClass(tv_writer, tv_time, tv_likeNum, tv_text, tv_content_reply, tv_reply_writer, iv_icon, iv_like, iv_reply,iv_divider,tv_noreply,
					tv_title,lv_lay,tv_twoTextView,iv_icon_no,iv_image,iv_image_no,lv_image,lv_start,lv_end,tv_start,tv_end);
			// The holder rides on the view so a recycled row skips all the lookups above.
			convertView.setTag(mc);
		} else {
			mc = (MyClass) convertView.getTag();
		}
		// 2、查看内容类型
		if (tag_item.equals("content")) {
			// 判断下一个是否是content
			if (getNextType(mc, position)) {
				// getNextType returns true when a reply follows or this is the last row, so the
				// divider shows in both cases.
				mc.iv_divider.setVisibility(View.VISIBLE);
			} else {
				mc.iv_divider.setVisibility(View.GONE);
			}
			setStlye_Content(mc, position);
		} else if (tag_item.equals("reply")) {
			// Style first sets the quote views visible; setContent_Reply may then hide them again,
			// so the order matters.
			setStlye_Reply(mc, position);
			//activityId                   文章id
			//activityRootId.id
			String parent_Id=topiclist.get(position).get("parentId").toString();
			String  rootId_id=topiclist.get(position).get("activityRootId_id").toString();
			setContent_Reply(mc, rootId_id,parent_Id);
		}
		// 3、为赞按钮、回复按钮添加监听器
		mc.iv_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//给活动点赞
				Log.i("saygood:",topiclist.get(position).toString());
				//获取文章id
				String articleid = topiclist.get(position).get("activityId").toString();
				//获取文章的rootid
				String rootid = topiclist.get(position).get("activityRootId_id").toString();
				//修改视图点赞数量
				mc.iv_like.setImageResource(R.drawable.icon_like_already);
				//数字修改
				String num = mc.tv_likeNum.getText().toString();
				// The count is bumped from the text on screen, not the map, so it shows at once
				// without waiting for the server.
				mc.tv_likeNum.setText(addLikeNum(num));
				// 记进这一行的数据，行再次绑定（或视图给别的行复用）时照数据显示
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) topiclist.get(position);
				// The cast is needed because the list is wildcard-typed and cannot be written
				// through otherwise.
				item.put("countLike", mc.tv_likeNum.getText().toString());
				// setStlye_Reply only checks containsKey("liked"), so any value marks the row as
				// liked.
				item.put("liked", "true");
				// Swaps in a no-op listener so further taps on this bound row send no second
				// request.
				mc.iv_like.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				// The network call runs off the main thread; its reply is shown through the
				// handler field.
				new Thread(new Thread_SayGood(sessionId,articleid,rootid)).start();
			}
		});

		// 回复按钮
		mc.iv_reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 转到reply界面
				Intent intent = new Intent();
				// Nickname and text are read from the row's views, so they match what the user
				// saw.
				String nickname = mc.tv_writer.getText().toString();
				String text = mc.tv_text.getText().toString();
				String articleId = topiclist.get(position).get("activityId").toString();
				String rootId = topiclist.get(position).get("activityRootId_id").toString();
				intent.putExtra("nickName", nickname);
				intent.putExtra("content", text);
				intent.putExtra("articleId", articleId);
				intent.putExtra("rootId", rootId);
				intent.putExtra("tag", "reply");
				Log.i(tag,"parentId: "+articleId+"|| rootid: "+rootId);
				intent.setClass(context, ReplyActActivity.class);
				((Activity) context).startActivityForResult(intent, UrlData.CODE_REPLY);

			}
		});

		// 头像icon的点击事件
		mc.iv_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserInfoActivity.class);
				// The row's "nickName" value is what is passed as the "id" extra.
				String id = topiclist.get(position).get("nickName").toString();
				intent.putExtra("id", id);
				((Activity) context).startActivity(intent);
			}

		});
		return convertView;
	}
	/**
	 * Besides returning the flag, this sets the no-reply label: hidden when another row follows,
	 * shown on the last row. With rows [content, reply], position 0 returns true because a reply
	 * follows; with a single content row, position 0 is last, so the label shows and it returns
	 * true.
	 */
	private boolean getNextType(MyClass my, int _postion) {
		Log.i(tag, "判断下一个标签");
		boolean result = false;
		if (_postion < topiclist.size() - 1) {
			my.tv_noreply.setVisibility(View.GONE);
			String tag_next_item = topiclist.get(_postion + 1).get("tag_reply").toString();
			if (tag_next_item.equals("reply")) {
				Log.i(tag, "下一个是回复标签" + _postion);
				result = true;
			} else {
				Log.i(tag, "下一个是还是内容" + _postion);
				result = false;
			}
		} else {
			// 当前的item位置为最后一个,且没有回复
			if (_postion == topiclist.size() - 1) {
				my.tv_noreply.setVisibility(View.VISIBLE);
				result = true;
			}
		}
		return result;
	}

	/**
	 * All content rows get the content layout, but text, images and times are filled only for
	 * position 0.
	 */
	private void setStlye_Content(MyClass myclass, int _postion) {
		myclass.tv_content_reply.setVisibility(View.GONE);
		myclass.tv_likeNum.setVisibility(View.GONE);
		myclass.tv_reply_writer.setVisibility(View.GONE);
		myclass.iv_like.setVisibility(View.GONE);
		myclass.iv_reply.setVisibility(View.GONE);
		myclass.tv_twotitle.setVisibility(View.VISIBLE);
		myclass.tv_title.setVisibility(View.VISIBLE);
		myclass.lv_image.setVisibility(View.VISIBLE);
		myclass.iv_image.setVisibility(View.VISIBLE);
		myclass.lv_start.setVisibility(View.VISIBLE);
		myclass.lv_end.setVisibility(View.VISIBLE);
		
		String url; 
		if(_postion==0){
			Log.i(tag, "当前为0位置");
			myclass.tv_title.setText(topiclist.get(_postion).get("title").toString());
			String twotitle = topiclist.get(_postion).get("twotitle").toString();
			myclass.tv_twotitle.setText(twotitle);
			url = "http://"+topiclist.get(_postion).get("url_image").toString();
			// 1、显示作者、时间和头像
			myclass.tv_time.setVisibility(View.VISIBLE);
			myclass.tv_writer.setVisibility(View.VISIBLE);
			myclass.iv_icon.setVisibility(View.VISIBLE);
			// 2、写入到相应的控件
			myclass.tv_end.setText(endtime);
			myclass.tv_start.setText(starttime);
			myclass.tv_writer.setText(topiclist.get(_postion).get("nickName").toString());
			myclass.tv_text.setText(topiclist.get(_postion).get("content").toString());
			String time = topiclist.get(_postion).get("commitDate").toString();
			myclass.tv_time.setText(TopicUtil.toSimple(time));
			//3、加载图片
			//(1)、头像icon
			String url_icon = topiclist.get(_postion).get("userIdAvatar").toString();
			// An empty avatar address falls back to the bundled default avatar instead of loading.
			if(url_icon.length()>0){
				//有地址则有显示
				loader.display(myclass.iv_icon, myclass.iv_icon_no, "http://"+url_icon, 100,100,true);
			}else{
				//无地址则显示默认头像
				myclass.iv_icon.setImageResource(R.drawable.article_mode_avatar);
			}
			//(2)、主图
			
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);  
			
			int screenWidth = dm.widthPixels; 
			ViewGroup.LayoutParams params = myclass.iv_image.getLayoutParams();
			params.width = screenWidth;
			// The main image is kept at a 5:3 ratio of the screen width, for example 1080 px wide
			// gives 1080*3/5 = 648 px high; the loader gets the same size.
			params.height = screenWidth*3/5;
			myclass.iv_image.setLayoutParams(params);
			loader.display(myclass.iv_image, myclass.iv_image_no, url, screenWidth,screenWidth*3/5, false);
			myclass.iv_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context,PhotoActivity.class);
					// Passes the image URL string, not a bitmap, under the "bitmap" key.
					intent.putExtra("bitmap", url);
					context.startActivity(intent);
					
					
				}
			}); 
			
			
			//3、修改状态
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The first row gets a larger bottom margin (50) than reply rows (20).
			lp.setMargins(0, 20, 0, 50);
			myclass.lv_lay.setLayoutParams(lp);
		}
	}

	// 设置回复
	private void setStlye_Reply(MyClass my, int _postion) {
		// 设置显示的类型
		my.tv_content_reply.setVisibility(View.VISIBLE);
		my.tv_likeNum.setVisibility(View.VISIBLE);
		my.tv_reply_writer.setVisibility(View.VISIBLE);
		my.iv_like.setVisibility(View.VISIBLE);
		my.iv_reply.setVisibility(View.VISIBLE);
		my.iv_icon.setVisibility(View.VISIBLE);
		my.tv_time.setVisibility(View.VISIBLE);
		my.tv_writer.setVisibility(View.VISIBLE);
		my.iv_divider.setVisibility(View.VISIBLE);
		my.tv_twotitle.setVisibility(View.GONE);
		my.tv_title.setVisibility(View.GONE);
		my.lv_image.setVisibility(View.GONE);
		my.iv_image.setVisibility(View.GONE);
		my.iv_image_no.setVisibility(View.GONE);
		my.lv_start.setVisibility(View.GONE);
		my.lv_end.setVisibility(View.GONE);
		// 写入视图
		String url = (topiclist.get(_postion).get("userIdAvatar").toString());
		// 用户名
		my.tv_writer.setText(topiclist.get(_postion).get("nickName").toString());
		// 回复内容
		my.tv_text.setText(topiclist.get(_postion).get("content").toString());
		// 获赞数量
		my.tv_likeNum.setText(topiclist.get(_postion).get("countLike").toString());
		// Reads the flag the like handler stores, so the liked icon survives rebinding and view
		// reuse.
		my.iv_like.setImageResource(topiclist.get(_postion).containsKey("liked") ? R.drawable.icon_like_already : R.drawable.bt_like);
		String time = topiclist.get(_postion).get("commitDate").toString();
		my.tv_time.setText(TopicUtil.toSimple(time));
		// 头像
		if(url.length()>0){
			loader.display(my.iv_icon, my.iv_icon_no, "http://"+url, 100,100,true);
			}else{
			my.iv_icon.setImageResource(R.drawable.article_mode_avatar);
			}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 20);
		my.lv_lay.setLayoutParams(lp);
	}

	// 设置回复框的内容
	private void setContent_Reply(MyClass myclass, String rootId, String parentId) {
		//两者相等，说明为黑色内容回复
		if(rootId.equals(parentId)||parentId.equals(contentId)){
			//原回复不显示
			myclass.tv_reply_writer.setVisibility(View.GONE);
			myclass.tv_content_reply.setVisibility(View.GONE);
		}else{
			//为蓝色回复类型
			List<String> list = getNickName(parentId);
			// getNickName returns [nickname, content], so the quote shows the content first and
			// then the nickname.
			myclass.tv_content_reply.setText(list.get(1)+"  "+list.get(0));
			Log.i(tag, "nickname:"+list.get(0)+"content:"+list.get(1));
			myclass.tv_reply_writer.setText("");
		}
		
	}

	// 通过parentid来获取回复框的内容
	private List<String> getNickName(String str) {
		List<String> list = new ArrayList<String>();
		String artcile_id;
		// Searching from the end means the last matching row wins if an id appears twice.
		for (int i = topiclist.size() - 1; i >= 0; i--) {
			artcile_id = topiclist.get(i).get("activityId").toString();
			if (artcile_id.equals(str)) {
				String writer = topiclist.get(i).get("nickName").toString();
				String _content = topiclist.get(i).get("content").toString();
				list.add(writer);// nickname
				list.add(_content);

				break;
			}
		}
		// With no match the list still gets two entries, a fixed deleted-reply message and a
		// blank, so callers can read index 0 and 1.
		if (list.size() == 0) {
			list.add("抱歉，该回复已被删除");
			list.add(" ");
		}
		return list;
	}

	// 判断是否为链接
	private boolean isUrl(String str) {
		// True when the text starts with "<" followed by BelveRiaData.TAG_URL_START.
		return str.startsWith("<" + BelveRiaData.TAG_URL_START);
	}

	private String toUrl(String str) {
		String first = str.substring(1);
		String str_url = "http://" + first;
		return str_url.substring(0, str_url.length() - 1);
	}

	/**
	 * Holds one row's views so getView can restyle a reused row without looking them up again.
	 */
	public final class MyClass {
		public TextView tv_time;
		public TextView tv_writer;
		public TextView tv_likeNum;
		public TextView tv_text;
		public TextView tv_content_reply;
		public TextView tv_reply_writer;
		public ImageView iv_icon;
		public ImageView iv_like;
		public ImageView iv_reply;
		public ImageView iv_divider;
		public TextView tv_noreply;
		public TextView tv_title;//上方标题
		public RelativeLayout lv_lay;
		public TextView tv_twotitle;
		public ImageView iv_icon_no;
		public ImageView iv_image;
		public ImageView iv_image_no;
		public RelativeLayout lv_image;
		public LinearLayout lv_start;
		public LinearLayout lv_end;
		public TextView tv_start;
		public TextView tv_end;
		public MyClass(TextView tv_writer, TextView tv_time, TextView tv_likeNum, TextView tv_text,
				TextView tv_content_reply, TextView tv_reply_writer, ImageView iv_icon, ImageView iv_like,
				ImageView iv_reply,ImageView iv_divider,TextView tv_noreply,TextView tv_title,
				RelativeLayout lv_lay,TextView tv_twotitle,ImageView iv_icon_no,ImageView iv_image,ImageView iv_image_no
				,RelativeLayout lv_image,LinearLayout lv_start,LinearLayout lv_end,TextView tv_start,TextView tv_end) {
			this.tv_time = tv_time;
			this.tv_writer = tv_writer;
			this.tv_likeNum = tv_likeNum;
			this.tv_text = tv_text;
			this.tv_content_reply = tv_content_reply;
			this.tv_reply_writer = tv_reply_writer;
			this.iv_icon = iv_icon;
			this.iv_like = iv_like;
			this.iv_reply = iv_reply;
			this.iv_divider = iv_divider;
			this.tv_noreply = tv_noreply;
			this.tv_title = tv_title;
			this.lv_lay = lv_lay;
			this.tv_twotitle = tv_twotitle;
			this.iv_icon_no = iv_icon_no;
			this.iv_image = iv_image;
			this.iv_image_no = iv_image_no;
			this.lv_image = lv_image;
			this.lv_start = lv_start;
			this.lv_end = lv_end;
			this.tv_start = tv_start;
			this.tv_end = tv_end;
		}
	}
	/**
	 * Created on the thread that builds the adapter and bound to that thread's looper; a toast
	 * appears only when the server returns exactly "ok", and other replies are ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if("ok".equals(msg.obj)){
				Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Sends one like request for one row; each run gets its own copies of the ids.
	 */
	private class Thread_SayGood implements Runnable{
		private String sessionId,articleid,rootid;		//用户的sessionId、文章id、文章的rootid
		
		/**
		 * 构造函数，用来保存用户sessionId、文章的id和rootid
		 * @param sessionId
		 * @param articleid
		 * @param rootid
		 */
		public Thread_SayGood(String sessionId, String articleid, String rootid) {
			this.sessionId= sessionId;
			this.articleid = articleid;
			this.rootid = rootid;
		}

		@Override
		public void run() {
			List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
			nvp.add(new BasicNameValuePair("sessionId", sessionId));
			nvp.add(new BasicNameValuePair("articleId", articleid));
			nvp.add(new BasicNameValuePair("rootId", rootid));
			Log.i("saygood","传入的参数：articleId="+articleid+", rootId="+rootid);
			//返回的结果
			// 结果随消息带给handler，同时点赞的几个线程不共用一个字段
			String result = GetPostUtil.getConnection(UrlData.URL_ACT_SAYGOOD,nvp);
			Log.i("saygood",result);	
			// The value 1 is the message's what code; handleMessage looks only at obj.
			handler.obtainMessage(1, result).sendToTarget();
		}
		
	}
	/**
	 * Parses the shown count and adds one, for example "7" becomes "8"; text that isn't a number
	 * throws NumberFormatException.
	 */
	private String addLikeNum(String num){
		int likenum = Integer.valueOf(num);
		likenum++;
		return (likenum+"");
	}
}
