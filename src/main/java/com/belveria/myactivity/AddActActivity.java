/*
 * Screen for composing a new activity post with a cropped picture, title, second title, content
 * and start and end times, or, when launched with intent type alter_act, for editing an existing
 * post's text. Picking a picture runs a chain of activity results: the system picker, compression,
 * a preview in ShowPhotoActivity, then cropping into cutPath, which sets havaPhoto. Sending
 * validates the input first. A background thread then uploads the cropped file, and a second
 * thread posts the fields with the returned picture id. Each thread reports back through handler,
 * which starts the next step on the main thread. Edit mode skips the picture and sends only text
 * through Thread_AlterIfo.
 */
package com.belveria.myactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.image.AbImageLoader;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.wheel.AbWheelUtil;
import com.ab.view.wheel.AbWheelView;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.ui.LoadDialog;
import com.belveria.ui.ShowPhotoActivity;
import com.belveria.utils.BeNormalPathUtil;
import com.belveria.utils.CutPhotoUtil;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

public class AddActActivity extends AbActivity {
	private ImageView iv_back;

	private final String TAG = "addact";
	private ImageView iv_send;
	
	/**
	 * Request codes for the picker, preview and crop results handled in onActivityResult.
	 */
	private final int SELECT_PHOTO = 1;
	private final int SELECT_CUT = 2;
	private final int SELECT_SHOW = 3;

	private ImageView iv_add_image;
	private EditText et_title;
	private EditText et_content;
	private EditText et_twotitle;
	
	private TextView tv_start_time;
	private TextView tv_end_time;
	
	private LoadDialog dialog;
	
	/**
	 * Server reply to the add request; FINSH_ADD counts only the exact text ok as success.
	 */
	private String result_add = "";
	private String actTpye;
	
	/**
	 * Reply of the picture upload, later sent as activityPic; FINSH_IMAGE stops the post when it
	 * is empty.
	 */
	private String result_actId = "";
	
	private String path;
	
	private boolean havaPhoto = false;//true:表示选择了图片；false：表示没选
	
	private SharedPreferences shared;

	/**
	 * Message codes for handler, set by the worker threads.
	 */
	private final int FINSH_IMAGE = 123;
	private final int FINSH_ADD = 321;
	private final int CODE_ALTER = 1;
	
	/**
	 * Crop output file; Thread_LoadImage uploads this file, and it is deleted once the upload
	 * returns a non-empty reply.
	 */
	private String cutPath = "sdcard/belveRia/imagesBelveriaAvatar";
	
	private String themeId;
	private String url_image;
	
	private CutPhotoUtil cutUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addactivity);
		initView();
		initData();
		initEven();
		// Must run after initEven: in edit mode it replaces the send listener and removes the
		// picture and time listeners that initEven installed.
		setAlterInfo();
	}
	private void setAlterInfo(){
		String type = getIntent().getType();
		// Edit mode is signalled by the intent's MIME type field rather than an extra; any other
		// or missing type leaves the screen in create mode.
		if (type!=null&&type.equals("alter_act")) {
			//说明是修改数据
			Bundle bundle = getIntent().getExtras();
			String title = bundle.getString("title");
			String title_two = bundle.getString("twotitle");
			String startTime = bundle.getString("startTime");
			String endTime = bundle.getString("endTime");
			String content = bundle.getString("content");
			themeId =bundle.getString("articleId");
			url_image = bundle.getString("imageurl");
			
			// The picture can't be changed while editing, so havaPhoto stays false; that has no
			// effect here because the edit send listener never calls judgeTopicInfo.
			iv_add_image.setOnClickListener(null);
			et_title.setText(title);
			et_twotitle.setText(title_two);
			tv_start_time.setText(DetailActAdapter.getShowTime(startTime));
			tv_end_time.setText(DetailActAdapter.getShowTime(endTime));
			//设置监听null
			tv_start_time.setOnClickListener(null);
			tv_end_time.setOnClickListener(null);
			
			et_content.setText(content);
			TextView tv = (TextView) findViewById(R.id.addact_tv_nouse);
			AbImageLoader abImageLoader = AbImageLoader.getInstance(this);
			abImageLoader.display(iv_add_image, tv, "http://"+url_image, 1200, 700, false);
			
			// Replaces the create-mode listener, so no validation runs and the text fields are
			// sent as they stand.
			iv_send.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog = new LoadDialog(AddActActivity.this, "正在修改", R.drawable.load);
					dialog.show();
					new Thread(new Thread_AlterIfo()).start();
				}
			});
		}
	}
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_ALTER:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				String result = (String)msg.obj;
				if (result.equals("ok")) {
					AbToastUtil.showToast(AddActActivity.this, "修改成功");
					AddActActivity.this.finish();
				}else {
					AbToastUtil.showToast(AddActActivity.this, "修改失败，请重试");
				}
				break;
			case FINSH_IMAGE:
				// A non-empty upload reply is taken as the picture id, and the cropped file is
				// removed before the post starts because it has already been uploaded.
				if (result_actId.length()>0) {
					//删除已上传的裁剪图片
					AbFileUtil.deleteFile(new File(cutPath));
					
					Thread mThread = new Thread(new Thread_AddAct());
					mThread.start();
				} else {
					dialog.dismiss();
					AbToastUtil.showToast(AddActActivity.this, "发生未知错误，发表活动失败");
				}
				
				break;
			case FINSH_ADD:
				if (result_add.equals("ok")) {
					AbToastUtil.showToast(AddActActivity.this, "发表成功");
				} else {
					AbToastUtil.showToast(AddActActivity.this, "发生未知错误，发表活动失败");
				}
				// The dialog is dismissed and the screen closed on both outcomes, so after a
				// failed post the entered text is not kept.
				dialog.dismiss();
				AddActActivity.this.finish();
				break;

			default:
				break;
			}
		};
	};
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.addact_iv_back);
		iv_send = (ImageView) findViewById(R.id.addact_iv_send);
		et_twotitle = (EditText) findViewById(R.id.addact_et_twotitle);
		iv_add_image = (ImageView) findViewById(R.id.addact_iv_addimage);
		et_title = (EditText) findViewById(R.id.addact_et_title);
		et_content = (EditText) findViewById(R.id.addact_et_content);
	
		tv_start_time = (TextView) findViewById(R.id.addact_tv_starttime);
		tv_end_time = (TextView) findViewById(R.id.addact_tv_endtime);
		// The users preferences hold the logged-in user's id, which is the key for looking up the
		// session id in UserDB.
		shared = getSharedPreferences("users", MODE_PRIVATE);
	}

	private void initData() {
		// Both times start at the current moment in the layout built by getTime; formatTime later
		// cuts that layout apart by character position.
		tv_start_time.setText(getTime());
		tv_end_time.setText(getTime());
		// getExtras must be non-null, so every launch of this screen has to carry extras,
		// including the belongClass type sent with a new post.
		actTpye = getIntent().getExtras().getString("belongClass");
		
		cutUtil = new CutPhotoUtil(this);
	}

	private void initEven() {
		iv_add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickPhoto();
			}
		});

		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBack();
			}
		});

		iv_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation runs on the main thread because it shows toasts and rewrites the text
				// fields; the upload starts only after it passes.
				if (judgeTopicInfo()) {
					AddActActivity.this.dialog = new LoadDialog(
							AddActActivity.this, "正在发表。。。", R.drawable.load);
					AddActActivity.this.dialog.show();

					Thread mThread = new Thread(new Thread_LoadImage());
					mThread.start();
				}

			}
		});
		tv_start_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View mTimeView2 = LayoutInflater.from(AddActActivity.this)
						.inflate(R.layout.choose_three, null);
				// The picker writes the chosen time into the TextView passed in.
				AddActActivity.this.initWheelTime(mTimeView2, tv_start_time);
				AbDialogUtil.showDialog(mTimeView2, Gravity.BOTTOM);
			}
		});
		tv_end_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View mTimeView2 = LayoutInflater.from(AddActActivity.this)
						.inflate(R.layout.choose_three, null);
				initWheelTime(mTimeView2, tv_end_time);
				AbDialogUtil.showDialog(mTimeView2, Gravity.BOTTOM);
			}
		});
	}

	/**
	 * First step of posting: uploads the cropped picture as the multipart field myfile together
	 * with the session id. It posts FINSH_IMAGE both on success and after an IOException.
	 */
	private final class Thread_LoadImage implements Runnable {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			String sessionId = new UserDB(AddActActivity.this).getValueById(
					"sessionId", shared.getString("id", ""));
			params.put("sessionId", sessionId);
			Map<String, File> files = new HashMap<String, File>();

			// 上传裁剪后的图片
			File file = new File(cutPath);
			files.put("myfile", file);

			try {
				result_actId = TopicUtil
						.post(UrlData.URL_IMAGE_ACT,
								params, files);

				AddActActivity.this.handler.sendEmptyMessage(FINSH_IMAGE);
			} catch (IOException e) {
				Log.i(TAG, "传图片发生错误:" + e.toString());
				// 空的结果让 FINSH_IMAGE 收起加载框并提示发表失败
				result_actId = "";
				AddActActivity.this.handler.sendEmptyMessage(FINSH_IMAGE);
			}
		}

	}

	/**
	 * Second step, started only from FINSH_IMAGE: reads the fields, strips the weekday from both
	 * times and posts them with the picture id held in result_actId.
	 */
	private final class Thread_AddAct implements Runnable {

		@Override
		public void run() {

			String title = et_title.getText().toString();
			String content = et_content.getText().toString();
			String twotitle = et_twotitle.getText().toString();
			String startTime = formatTime(tv_start_time);
			String endTime = formatTime(tv_end_time);
			String belongClass = "personal";

			UserDB db = new UserDB(AddActActivity.this);
			String sessionId = db.getValueById("sessionId",
					shared.getString("id", ""));

			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("title", title));
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("startTime", startTime));
			list.add(new BasicNameValuePair("endTime", endTime));
			list.add(new BasicNameValuePair("belongClass", belongClass));
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("activityPic", result_actId));
			list.add(new BasicNameValuePair("abstract", twotitle));
			list.add(new BasicNameValuePair("belongClass", actTpye));

			result_add = GetPostUtil.getJsonConnection(
					UrlData.URL_ADDACT, list);

			AddActActivity.this.handler.sendEmptyMessage(FINSH_ADD);
		}
	}

	/**
	 * Connects the three wheels inflated from choose_three to mText through AbWheelUtil, and adds
	 * year arrows that step the year label by one.
	 */
	public void initWheelTime(final View mTimeView, final TextView mText) {
		AbWheelView mWheelViewMD = (AbWheelView) mTimeView
				.findViewById(R.id.wheelView1);
		AbWheelView mWheelViewMM = (AbWheelView) mTimeView
				.findViewById(R.id.wheelView2);
		AbWheelView mWheelViewHH = (AbWheelView) mTimeView
				.findViewById(R.id.wheelView3);
		Button okBtn = (Button) mTimeView.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) mTimeView.findViewById(R.id.cancelBtn);
		final ImageView iv_left = (ImageView) mTimeView.findViewById(R.id.wheel_left);
		final ImageView iv_right = (ImageView) mTimeView.findViewById(R.id.wheel_right);
		final TextView tv_year = (TextView) mTimeView.findViewById(R.id.wheel_year);

		mWheelViewMD.setCenterSelectDrawable(getResources().getDrawable(
				R.drawable.wheel_select));
		mWheelViewMM.setCenterSelectDrawable(getResources().getDrawable(
				R.drawable.wheel_select));
		mWheelViewHH.setCenterSelectDrawable(getResources().getDrawable(
				R.drawable.wheel_select));

		AbWheelUtil.initWheelTimePicker(this, mText, mWheelViewMD,
				mWheelViewMM, mWheelViewHH, okBtn, cancelBtn, 2013, 1, 1, 10,
				0, true,tv_year);
		iv_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the first four characters as the year, so 2015年 becomes 2014年; the label
				// must start with a four-digit year or parsing throws.
				String year = tv_year.getText().toString().substring(0,4);
				int int_year = Integer.valueOf(year)-1;
				tv_year.setText((int_year)+"年");
			}
		});
		iv_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String year = tv_year.getText().toString().substring(0,4);
				int int_year = Integer.valueOf(year)+1;
				tv_year.setText((int_year)+"年");
			}
		});
	}


	/**
	 * Builds the display text from the date, weekday and time in GMT+8. For a Saturday at 09:05
	 * the result is the ten-character date, two spaces, 星期六, two spaces and then 9:05:00.
	 */
	private String getTime() {
		Calendar mCalendar = Calendar.getInstance(TimeZone
				.getTimeZone("GMT+8"));
		Date mDate = new Date();
		mCalendar.setTime(mDate);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Matching the formatter's zone to the calendar's keeps the date and minute from the
		// formatted text consistent with the hour read from the calendar.
		format.setTimeZone(mCalendar.getTimeZone());// 日期、分钟与小时同在 GMT+8
		String date = format.format(mCalendar.getTime());
		// The first eleven characters include the space after the date, which together with the
		// added space gives two spaces before the weekday.
		String day = date.substring(0, 11);
		// The hour comes from the calendar rather than the formatted text, so it has no leading
		// zero: 9 rather than 09.
		String hour = String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY));
		// Index 13 onward of yyyy-MM-dd HH:mm is the colon and the two minute digits, such as :05.
		String minute = date.substring(13);
		int week = mCalendar.get(Calendar.DAY_OF_WEEK);
		return day +" "+getWeek(week)+"  "+ hour + minute + ":00";
	}

	private String getWeek(int week) {
		String[] weeks = {"星期天","星期一","星期二","星期三","星期四","星期五","星期六"};
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week - 1 indexes the
		// array starting at 星期天.
		return weeks[week - 1];
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker result: the returned URI is resolved to a file path, compressed, and shown in the
		// preview screen, whose result arrives as SELECT_SHOW.
		if (requestCode==SELECT_PHOTO&&resultCode==RESULT_OK) {
			// select the photo
			try {
				path = BeNormalPathUtil.getPath(getApplicationContext(),
						data.getData());

				Log.i(TAG, "选择图片后跳转回来的url:" + path);

				Intent intent = new Intent(this,ShowPhotoActivity.class);

				/**
				 * 先跳到show界面:跳回来的地址进行裁剪
				 */
				
				/**
				 * 先对于选择的图片进行压缩,并返回压缩后的文件
				 */
				File oldFile = PhotoUtil.getZipImage(new File(path));
				// From here on path points at the compressed copy, which is what the preview and
				// the cropper receive.
				path=oldFile.getAbsolutePath();
				
				intent.putExtra("path", path);
				startActivityForResult(intent, SELECT_SHOW);
				
			} catch (Exception e) {
				// Any failure, including a null data intent or an unresolvable path, is treated as
				// no picture chosen and is only logged.
				Log.i(TAG, "没选中图片");
			}
		}else if (requestCode==SELECT_SHOW&&resultCode==RESULT_OK) {
			path = data.getExtras().getString("path");
			Log.i(TAG, "show返回后的图片地址：　"+path);
			/**
			 * 对选中的图片进行裁剪,裁剪结果在SELECT_CUT中显示到界面上
			 */
			cutUtil.setPath(cutPath);
			Intent intent = cutUtil.cropImageUriAfterKikat(path);
			startActivityForResult(intent, SELECT_CUT);

		}
		else if (requestCode==SELECT_CUT&&resultCode==RESULT_OK) {
				
				try {
					Bundle bundle = data.getExtras();
					// The picture is decoded from cutPath, not from the returned extras; the
					// extras only have to be non-null.
					if (bundle!=null) {
						
						// Decoded within 600 by 600 for display only; the upload sends the full
						// cropped file.
						Bitmap bitmap = PhotoUtil.getimage(cutPath, 600.0F, 600.0F);
						PhotoUtil.setShowPhoto(AddActActivity.this, iv_add_image, bitmap);
						Log.i(TAG, "height:"+bitmap.getHeight()+"||  width:"+bitmap.getWidth());
						// Only a finished crop sets havaPhoto, the flag judgeTopicInfo requires
						// before sending.
						havaPhoto = true;
					}
				} catch (Exception e) {
					AbToastUtil.showToast(this, "剪辑图片失败");
				}		
		}
	}

	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		// The document picker is used when CutPhotoUtil.isHeigSdk returns true, GET_CONTENT
		// otherwise; both return under SELECT_PHOTO.
		if (CutPhotoUtil.isHeigSdk()) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		startActivityForResult(intent, SELECT_PHOTO);

	}

	/**
	 * Removes the weekday from the getTime layout by position: the first ten characters are the
	 * date and everything from index 15, trimmed, is the time. For example, the date, two spaces,
	 * 星期六, two spaces and 9:05:00 becomes the date, one space and 9:05:00.
	 */
	private String formatTime(TextView tv){
		String time = tv.getText().toString();
		// 去掉日期与时间之间的星期
		String year = time.substring(0,10);
		String day = time.substring(15).trim();
		return year+" "+day;
	}
	@Override
	public void onBackPressed() {
		showBack();
	}
	
	
	/**
	 * Shared by the back arrow and the system back key; only the confirm button closes the screen
	 * and discards the input.
	 */
	public void showBack() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("放弃编辑，确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AddActActivity.this.finish();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();
	}
	
	/**
	 * Checks run in order: time range, then non-empty text, then the chosen picture. The first
	 * failing check shows its own toast and returns false.
	 */
	private boolean judgeTopicInfo(){
		if (!compareTime()) {
			return false;
		}
		String title = et_title.getText().toString();
		String title_two = et_twotitle.getText().toString();
		String content = et_content.getText().toString();
		
		if (TextUtils.isEmpty(title)||TextUtils.isEmpty(title_two)||TextUtils.isEmpty(content)) {
			AbToastUtil.showToast(this, "请书写完整信息");
			return false;
			
		} else {

			// The filtered text is written back into the fields because the posting thread reads
			// the fields, not these locals.
			title = EmojiUtil.filterEmoji(title);
			title_two = EmojiUtil.filterEmoji(title_two);
			content = EmojiUtil.filterEmoji(content);

			et_title.setText(title);
			et_twotitle.setText(title_two);
			et_content.setText(content);

			if (havaPhoto) {

				return true;
			} else {
				AbToastUtil.showToast(this, "还没选择图片呢");
				return false;
			}
		}
		
		
	}
	
	private boolean compareTime(){
		//判断活动的时间安排是不是合理
		//活动开始时间小于或等于结束时间
		boolean timeTrue = true;
		String time_start = tv_start_time.getText().toString();
		String time_end = tv_end_time.getText().toString();
		String year_s = time_start.substring(0,10);
		String year_e = time_end.substring(0,10);
		// The date is the first ten characters. The time is the eight characters that end one
		// before the last character, so the text must end with an HH:mm:ss followed by exactly one
		// more character for the parse to succeed.
		String date_s = time_start.substring(time_start.length()-1-8,time_start.length()-1);
		String date_e = time_end.substring(time_end.length()-1-8,time_end.length()-1);
		String time_s = year_s+" "+date_s;
		String time_e = year_e+" "+date_e;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = format.parse(time_s);
			Date date2 = format.parse(time_e);
			// Equal times pass; only a start strictly after the end is rejected.
			if (date1.getTime()>date2.getTime()) {
				AbToastUtil.showToast(this, "看一看你的活动时间吧");
				Log.i(TAG,"比较时间："+date1.getTime()+"||"+date2.getTime());
				timeTrue = false;
			}
		} catch (ParseException e) {
			// A parse failure also blocks sending.
			AbToastUtil.showToast(this, "baocuo");
			timeTrue = false;
		}
		return timeTrue;
	}
	
	
	public void startCropImage(Uri uri){
		Intent intent = new Intent(this,AddActActivity.class);
		intent.setData(uri);
		intent.putExtra("output", Uri.fromFile(new File(cutPath)));
		startActivityForResult(intent, SELECT_CUT);
	}
	/**
	 * Edit request: sends the content, title, second title under the key place, article id and
	 * session id, then hands the raw reply to CODE_ALTER, where only ok counts as success.
	 */
	private class Thread_AlterIfo implements Runnable {

		@Override
		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			String content = et_content.getText().toString();
			String title = et_title.getText().toString();
			String place = et_twotitle.getText().toString();
			// The session id comes from UserUtil here, unlike the UserDB lookup used when creating
			// a post.
			String sessionId = UserUtil.getSessionId(AddActActivity.this);
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("place", place));
			list.add(new BasicNameValuePair("articleId", themeId));
			list.add(new BasicNameValuePair("title", title));
			list.add(new BasicNameValuePair("sessionId", sessionId));
			
			String url = UrlData.URL_ALTER_ACT;
			String result = GetPostUtil.getConnection(url, list);
			
			Message msg = new Message();
			msg.what = CODE_ALTER;
			msg.obj = result;
			handler.sendMessage(msg);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
