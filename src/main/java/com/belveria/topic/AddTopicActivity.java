/*
 * Lets a user write a topic post with a title, body text, a label chosen from a radio group and up
 * to three pictures, or edit an existing post when started with intent type "alter_topic". Each
 * picture comes from the camera or gallery, goes through ShowPhotoActivity, appears in one of
 * three preview views, and is marked in the body by a "<picture:time>" text shown as an image
 * span. logo_list and path_list hold those markers and file paths at matching indexes, and the
 * text watcher removes both entries when a marker disappears. On send, FileLoadThread uploads each
 * file in order into url_list, then Add_topic_Thread swaps markers for "<url>" and posts the form.
 * Worker threads report back through handler messages, which close the loading dialog, show toasts
 * and finish the activity.
 */
package com.belveria.topic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbImageUtil;
import com.ab.util.AbToastUtil;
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
import com.belveria.utils.BelveRiaData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 描述:发布话题的页面
 */
public class AddTopicActivity extends AbActivity {
	private String TAG = "addtopic";
	private ImageView iv_showImg1, iv_showImg2, iv_showImg3;
	private String userId;
	private ImageView iv_chooseImg, iv_add;
	private Uri photoUri;
	private RelativeLayout iv_back;
	private String title;
	private EditText et_title, et_write;
	private String content;
	private String isImage;
	private RadioGroup rg_labels;
	private RadioButton rb_settop_school, rb_settop_area;
	private String info, articleId;
	/**
	 * Message codes sent to handler; CODE_FINISH_PHOTO carries upload progress in arg1.
	 */
	private final int CODE_FAIL = 4, CODE_SUCCEED = 5, CODE_ALTER = 6,CODE_FINISH_PHOTO=7;// Handler 消息码

	/**
	 * Created just before a send or edit thread starts, so the SUCCEED, FAIL and ALTER branches of
	 * the handler find it set.
	 */
	private LoadDialog dialog;

	// 存放图片的路径
	private List<String> path_list, logo_list;
	// 存放对应图片路径的url
	private List<String> url_list; 
	
	/**
	 * Request codes for onActivityResult; SELECT_SHOW is the preview step whose result actually
	 * adds a picture.
	 */
	public static final int SELECT_CAMERA = 1, SELECT_PHOTO = 2, SELECT_SHOW = 3;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			if (msg.what == CODE_SUCCEED) { // 发送成功
				dialog.cancel();
				// info is written by Add_topic_Thread before it sends CODE_SUCCEED; any reply
				// other than "ok" just closes the dialog and leaves the page open with no toast.
				if (info.equals("ok")) {
					setResult(UrlData.CODE_ARTICLE);
					finish();
				}
			} else if (msg.what == CODE_FAIL) { // 发送失败
				AbToastUtil.showToast(AddTopicActivity.this, "发表帖子失败");
				dialog.cancel();
			} else if (msg.what == CODE_ALTER) { // 处理修改的消息
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// msg.obj is the raw server reply string put there by Thread_AlterInfo.
				if (((String) msg.obj).equals("ok")) {
					AbToastUtil.showToast(AddTopicActivity.this, "修改成功");
					finish();
				} else {
					AbToastUtil.showToast(AddTopicActivity.this, "修改失败，请重试");
				}
			} else if(msg.what==CODE_FINISH_PHOTO){
				// arg1 为正在上传的图片序号，0 表示开始上传话题
				if (dialog != null && dialog.isShowing()) {
					if (msg.arg1!=0) {
						dialog.setLoadText("正在上传第" + msg.arg1 + "张图片");
					} else {
						dialog.setLoadText("正在上传话题");
					}
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initId must run first because setEven attaches listeners to the views it finds; setAlter
		// runs last so that in edit mode its click listener replaces the send listener.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtopic);
		initId();
		setEven();
		setAlter();
	}

	private void setAlter() {
		// The intent type is used as a mode flag; without "alter_topic" the page stays in new-post
		// mode.
		String tagString=getIntent().getType();
		if (tagString!=null) {
			if (tagString.equals("alter_topic")) {
				// 展示需要修改的文章内容
				setAlterInfo();
				//设置修改的样式
				setAlterStyle();
			} 

		}

	}

	/**
	 * 设置修改的样式
	 */
	private void setAlterStyle() {
		// Picture picking is hidden in edit mode; the title and articleId extras fill the title
		// box and the id sent by Thread_AlterInfo.
		iv_chooseImg.setVisibility(View.GONE);

		String title = getIntent().getExtras().getString("title");
		articleId = getIntent().getExtras().getString("articleId");
		et_title.setText(title);
		// Replaces the send listener from setEven, so in edit mode no upload thread runs and the
		// body is sent unchanged.
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog = new LoadDialog(AddTopicActivity.this, "正在修改帖子",
						R.drawable.load);
				dialog.show();
				new Thread(new Thread_AlterInfo()).start();
			}
		});

	}

	/**
	 * 向编辑框中填充话题的内容
	 */
	private void setAlterInfo() {
		//从bundle中获取，要处理的数据
		String text = getIntent().getExtras().getString("text");
		Log.i(TAG, "需要处理的数据： " + text);
		List<String> list = new ArrayList<String>();
		// Each line of the body is inserted on its own, followed by "\n"; lines beginning with "<"
		// plus TAG_URL_START are picture links and show as a placeholder image span. These spans
		// are not added to logo_list, so the text watcher does not track them.
		String[] infos = text.split("\n");
		for (int i = 0; i < infos.length; i++) {
			Log.i(TAG, "分段数据info" + i + ":" + infos[i]);
			String t = infos[i];
			list.add(t);
			Log.i(TAG, "加入内容列表的数据:" + t);
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).startsWith("<" + BelveRiaData.TAG_URL_START)) {
				et_write.getText().insert(et_write.getSelectionStart(),
						getSpanString(list.get(i), R.drawable.article_mode_avatar));
				et_write.getText().insert(et_write.getSelectionStart(), "\n");
				Log.i(TAG, "是图片");
			} else {
				Log.i(TAG, "是文字");
				et_write.getText().insert(et_write.getSelectionStart(),
						list.get(i));
				et_write.getText().insert(et_write.getSelectionStart(), "\n");
			}
		}
	}

	/**
	 * 点击事件的监听
	 */
	private void setEven() {
		// 返回点击事件
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showBack();
			}
		});

		// 点击发表
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Emoji are stripped first, and the fields are rewritten through setText with
				// plain Strings, so marker image spans are not carried over although the marker
				// text stays.
				if (judgeTopicInfo()) {
					setNormalTopic();
				}
				// isComInfo shows its own toast on failure; only a passing check opens the dialog
				// and starts the upload thread.
				if (isComInfo()) {
					dialog = new LoadDialog(AddTopicActivity.this, "正在发帖，请稍候",R.drawable.load);
					dialog.show();
					new Thread(new FileLoadThread()).start();
				}

			}

		});
		// 选择图片的点击事件
		iv_chooseImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker opens only while logo_list holds fewer than three markers (three
				// preview views).
				if (logo_list.size() < 3) {
					String[] items = { "拍照", "图库" };
					new AlertDialog.Builder(AddTopicActivity.this)
							.setTitle("选择图片")
							.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Item 0 is the camera, item 1 the gallery.
											if (which == 0) {
												takePhoto();
											} else {
												pickPhoto();
											}

										}
									}).create().show();
				} else {
					AbToastUtil.showToast(AddTopicActivity.this,
							"发送的图片不能超过三个哦");
				}
			}
		});
		
		// 监听图片标志是否被删除，如果被删除就把对应图片隐藏掉
		et_write.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = et_write.getText().toString();

				Log.i(TAG, "改变qian的： " + et_write.getText().toString());
				// Every marker no longer found in the text is dropped through doResult, and i--
				// re-checks the same index because removal shifts later entries down. Example:
				// markers A, B, C with A deleted: i=0 removes A, i becomes -1 then 0, and B is
				// checked next.
				for (int i = 0; i < logo_list.size(); i++) {
					if (text.indexOf(logo_list.get(i)) == -1) {
						doResult(i);
						i--;
					}
				}
			}

			private void doResult(int position) {
				// Shifts previews left so the views keep showing path_list in order, reading its
				// size before the removal below. Example: with three pictures and the first
				// deleted, view 1 shows path 2, view 2 shows path 3, and view 3 is cleared.
				// Cleared views keep their visibility.
				if (position == 0) {
					// 删除第一个图片
					if (path_list.size() == 1) {
						iv_showImg1.setImageBitmap(null);
					} else if (path_list.size() == 2) {
						// 后面那个图片往前移
						iv_showImg1.setImageURI(Uri.fromFile(new File(path_list
								.get(1))));
						iv_showImg2.setImageBitmap(null);
					} else {
						iv_showImg1.setImageURI(Uri.fromFile(new File(path_list
								.get(1))));
						iv_showImg2.setImageURI(Uri.fromFile(new File(path_list
								.get(2))));
						iv_showImg3.setImageBitmap(null);
					}
				} else if (position == 1) {
					// 删除第二个图片

					if (path_list.size() == 2) {
						iv_showImg2.setImageBitmap(null);
					} else {
						iv_showImg2.setImageURI(Uri.fromFile(new File(path_list
								.get(2))));
						iv_showImg3.setImageBitmap(null);
					}

				} else {
					// 删除第三个图片
					iv_showImg3.setImageBitmap(null);
				}
				// Removing the same index from both lists keeps markers and paths aligned.
				logo_list.remove(position);
				path_list.remove(position);
				Log.i(TAG, "改变后的： " + et_write.getText().toString());
			}
		});

	}

	/**
	 * 初始化id
	 */
	private void initId() {
		// The lists are created before any listener can touch them.
		path_list = new ArrayList<String>();
		url_list = new ArrayList<String>();
		logo_list = new ArrayList<String>();
		// 软键盘弹出时调整布局大小
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		et_title = (EditText) findViewById(R.id.addtopic_et_title);
		et_write = (EditText) findViewById(R.id.addtopic_et_write);
		iv_add = (ImageView) findViewById(R.id.addtopic_iv_send);
		iv_chooseImg = (ImageView) findViewById(R.id.addtopic_iv_photo);
		iv_showImg1 = (ImageView) findViewById(R.id.addtopic_iv_showImg1);
		iv_showImg2 = (ImageView) findViewById(R.id.addtopic_iv_showImg2);
		iv_showImg3 = (ImageView) findViewById(R.id.addtopic_iv_showImg3);
		iv_back = (RelativeLayout) findViewById(R.id.addtopic_layout_back);
		rg_labels = (RadioGroup) findViewById(R.id.addtopic_rg_labels);
		rb_settop_school = (RadioButton) findViewById(R.id.rb_settop_school);
		rb_settop_area = (RadioButton) findViewById(R.id.rb_settop_area);
		String level=UserUtil.getLevel(this);
		// Only these two level values show the two extra radio buttons (school and area); every
		// other level hides them.
		if (level.equals("1203")||level.equals("703")) {
			rb_settop_school.setVisibility(View.VISIBLE);
			rb_settop_area.setVisibility(View.VISIBLE);
		}else{
			rb_settop_school.setVisibility(View.GONE);
			rb_settop_area.setVisibility(View.GONE);
		}

	}

	/**
	 * 判断输入的帖子的内容中是否包含特殊字符
	 * 
	 * @return
	 */
	private boolean judgeTopicInfo() {
		String title = et_title.getText().toString();
		String content = et_write.getText().toString();
		// True when EmojiUtil finds emoji in either the title or the body.
		if (EmojiUtil.containsEmoji(title)||EmojiUtil.containsEmoji(content)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断帖子的信息是否完整 和选择的标签是否合法
	 * 
	 * @return
	 */
	private boolean isComInfo() {
		boolean result = false;
		String title = et_title.getText().toString();
		String content = et_write.getText().toString();
		// Rules: title and body must be non-empty; getRadioId returns 7 when no known button is
		// checked, which always fails. Level "1203" accepts any value from -1 to 6; other levels
		// need 1 to 6. Example: level "703" choosing the area button gets -1 and sees the "选择标签哦"
		// toast.
		if (title.length() > 0 && content.length() > 0) {
			if (getRadioId() > 6) {
				AbToastUtil.showToast(AddTopicActivity.this, "选择标签哦");
			} else {
				String level=UserUtil.getLevel(AddTopicActivity.this);
				if (level.equals("1203")) {
					result = true;
				} else if (getRadioId() > 0 && getRadioId() < 7) {
					result = true;
				} else {
					result = false;
					AbToastUtil.showToast(AddTopicActivity.this, "选择标签哦");
				}
			}
		} else {
			AbToastUtil.showToast(AddTopicActivity.this, "输填写完整的信息");
		}
		return result;
	}

	/**
	 * 去掉特殊字符，再写入编辑框中
	 */
	private void setNormalTopic() {
		String title = et_title.getText().toString();
		String content = et_write.getText().toString();
		title = EmojiUtil.filterEmoji(title);
		content = EmojiUtil.filterEmoji(content);
		et_title.setText(title);
		et_write.setText(content);
	}

	private void pickPhoto() {
		Intent intent = new Intent();
        intent.setType("image/*");//选择图片
		if (CutPhotoUtil.isHeigSdk()) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		// The chosen item returns through the SELECT_PHOTO branch of onActivityResult.
		startActivityForResult(intent, SELECT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PHOTO) {
				Intent intent;
				try {
					Log.i(TAG, "选择的是图库");
					// The gallery URI is resolved to a file path and compressed through
					// PhotoUtil.getZipImage, and that file's path goes to ShowPhotoActivity. Any
					// exception, such as an unresolvable path, only shows a toast.
					String path = BeNormalPathUtil.getPath(getApplicationContext(), data.getData());
					Log.i(TAG,"path:" + path);
					intent = new Intent(AddTopicActivity.this,ShowPhotoActivity.class);
					path=PhotoUtil.getZipImage(new File(path)).getAbsolutePath();
					intent.putExtra("path", path);
					startActivityForResult(intent, SELECT_SHOW);
				} catch (Exception e) {
					AbToastUtil.showToast(this, "选择图片无效");
				}

			} else if (requestCode == SELECT_CAMERA) {
				// 用户选择拍照后
				String path = BeNormalPathUtil.getPath(getApplicationContext(), photoUri);
				photoUri = null;
				Intent intent = new Intent(AddTopicActivity.this,ShowPhotoActivity.class);
				path=PhotoUtil.getZipImage(new File(path)).getAbsolutePath();
				intent.putExtra("path", path);
				startActivityForResult(intent, SELECT_SHOW);
			} else if (requestCode == SELECT_SHOW) {
				if (data != null) {
					String path = data.getExtras().getString("path");
					// nowImageView chooses the view from logo_list's size before setPictureText
					// adds the new marker, so both calls get the same view. Example: with one
					// picture already present, iv_showImg2 is used. The marker joins logo_list
					// before it is inserted, so the watcher fired by that insert finds it present.
					nowImageView().setVisibility(View.VISIBLE);
					Log.i(TAG, path);
					setImageViewPhoto(nowImageView(), path);
					setPictureText();
					path_list.add(path);
				} else {
					Log.i(TAG, "返回失败");
				}

			}

		}
	}

	/**
	 * 给图片显示空间设置图片显示
	 * 
	 * @param iv
	 *            传入图片显示控件
	 * @param path
	 *            传入图片的路径
	 */
	private void setImageViewPhoto(ImageView iv, String path) {
		// Preview height is fixed at 130 pixels and width is scaled to keep the aspect ratio with
		// integer division. Example: a 400x200 bitmap gives width 400*130/200 = 260.
		Bitmap bitmap = AbImageUtil.getBitmap(new File(path));
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		params.height = 130;
		params.width = width * params.height / height;
		iv.setLayoutParams(params);
		iv.setImageBitmap(bitmap);
	}

	/**
	 * 拍照上传图片
	 */
	private void takePhoto() {
        // 利用系统拍照上传
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A new empty MediaStore image entry is created and its URI passed as the output
            // target, so the camera saves the full image there.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = AddTopicActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_CAMERA);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }


	/**
	 * 根据路径的数量返回显示图片的imageview，
	 * 
	 * @return
	 */
	public ImageView nowImageView() {
		ImageView iv;
		// Chosen by marker count: 0 gives view 1, 1 gives view 2, and 2 or more give view 3.
		if (logo_list.size() == 0) {
			iv = iv_showImg1;
		} else if (logo_list.size() == 1) {
			iv = iv_showImg2;
		} else {
			iv = iv_showImg3;
		}
		return iv;

	}

	/**
	 * Runs on a worker thread once uploads are done, or right away when there are no pictures.
	 */
	private final class Add_topic_Thread implements Runnable {
		@Override
		public void run() {
			title = et_title.getText().toString().trim();
			content = et_write.getText().toString();
			Log.i(TAG, "替换前的内容：" + url_list.toString());
			// Marker i becomes "<" + url_list.get(i) + ">", which depends on url_list matching
			// logo_list index by index. Example: "hi<picture:123>" becomes "hi<" + first URL +
			// ">".
			for (int i = 0; i < url_list.size(); i++) {
				content = content.replaceAll(logo_list.get(i), "<"
						+ url_list.get(i) + ">");
			}
			Log.i(TAG, "内容：" + content);
			userId = UserUtil.getUserId(AddTopicActivity.this);

			Log.i(TAG, "图片的数量： " + logo_list.size());
			// The server gets isImage as the strings "True" or "False".
			if (logo_list.size() > 0) {
				isImage = "True";
			} else {
				isImage = "False";
			}
			int id = getRadioId();
			String mytag = id + "";

			String sessionId = UserUtil.getSessionId(AddTopicActivity.this);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("title", title));
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("sessionId", sessionId));
			UserDB userDB = new UserDB(AddTopicActivity.this);
			// The school id is read from the local UserDB for the current user.
			String schoolid = userDB.getValueById("schoolId_id", userId);
			list.add(new BasicNameValuePair("schoolId", schoolid));
			list.add(new BasicNameValuePair("isImage", isImage));
			list.add(new BasicNameValuePair("tagSelf", mytag));
			Log.i(TAG, "上传帖子参数：title=" + title + ", isImage=" + isImage + ", tagSelf=" + mytag);
			// The reply goes into info for the handler; CODE_SUCCEED is sent whatever the reply
			// is.
			info = GetPostUtil.getConnection(UrlData.URL_ADDTOPIC, list);
			Log.i(TAG, "返回的结果info：" + info);
			handler.sendEmptyMessage(CODE_SUCCEED);

		}
	}
	
	/**
	 * Uploads the picture files one at a time, then hands off to Add_topic_Thread.
	 */
	class FileLoadThread implements Runnable{
		@Override
		public void run() {
			if (logo_list.size() > 0) {
				Log.i(TAG, "有图片");
				boolean isTrue = true;
				// A new list for each send keeps URLs from an earlier failed attempt from shifting
				// indexes.
				url_list = new ArrayList<String>();
				for (int i = 0; i < path_list.size(); i++) {
					try {
						Message msg=new Message();
						msg.what=CODE_FINISH_PHOTO;
						msg.arg1=(i+1);
						// Progress is reported before each upload as 1-based arg1, e.g.
						// "正在上传第2张图片" for the second file.
						handler.sendMessage(msg);
						String sessionId = UserUtil.getSessionId(AddTopicActivity.this);
						String path = path_list.get(i);
						 Map<String, String> params = new HashMap<String, String>();
						 params.put("sessionId", sessionId);
						 Map<String,File> files=new HashMap<String,File>();
						 Log.i(TAG, "path："+path);
						 files.put("myfile", new File(path));
						 String picture_url= TopicUtil.post(UrlData.URL_LOADFILE,params,files);
						Log.i(TAG, "添加图片地址：" + picture_url);	
						// A reply is taken as a picture URL only if it starts with the image host; anything
						// else or an exception stops the loop and fails the whole post.
						if (picture_url.startsWith(BelveRiaData.TAG_URL_START)) {
							// add(i, ...) appends here, since i equals the list's size on every
							// successful pass.
							url_list.add(i, picture_url);
						} else {
							Log.i(TAG, "上传图片返回的url错误");
							isTrue = false;
							break;
						}
					} catch (Exception e) {
						Log.i(TAG, "异常错误：" );
						isTrue = false;
						break;
					}

				}
				// On success arg1 = 0 switches the dialog text to the topic upload before the post
				// thread starts; otherwise CODE_FAIL shows the failure toast.
				if (isTrue) {
					Log.i(TAG, "上传图片成功");
					Message msg=new Message();
					msg.what=CODE_FINISH_PHOTO;
					msg.arg1=0;
					handler.sendMessage(msg);
					new Thread(new Add_topic_Thread()).start();
				} else {
					Log.i(TAG, "上传图片失败了");
					handler.sendEmptyMessage(CODE_FAIL);
				}

			} else {
				Log.i(TAG, "开始传文章");
				// No pictures: the post is sent at once with the body text as written.
				new Thread(new Add_topic_Thread()).start();
			}
		}
		
	}

	/**
	 * 获取对应的title的seletId
	 * 
	 * @return int seletId
	 */
	private int getRadioId() {
		// Maps the checked button to the label number sent as tagSelf or tag: school 0, rd_one to
		// rd_six 1 to 6, area -1, and 7 for nothing checked or any other id.
		int title_id = 7; // 默认值
		int selectId = rg_labels.getCheckedRadioButtonId();
		switch (selectId) {
		case R.id.rb_settop_school:
			title_id = 0;
			break;
		case R.id.rd_one:
			title_id = 1;
			break;
		case R.id.rd_two:
			title_id = 2;
			break;
		case R.id.rd_three:
			title_id = 3;
			break;
		case R.id.rd_four:
			title_id = 4;
			break;
		case R.id.rd_five:
			title_id = 5;
			break;
		case R.id.rd_six:
			title_id = 6;
			break;
		case R.id.rb_settop_area:
			title_id = -1;
			break;
		default:
			title_id = 7;
			break;
		}
		return title_id;
	}

	/**
	 * 在光标对应的地方插入图片标志
	 */
	private void setPictureText() {
		int postion = et_write.getSelectionStart();
		long time = (new Date()).getTime();
		// The current time in milliseconds tells markers apart, unless two are added within the
		// same millisecond.
		String logo = "<picture:" + time + ">";
		logo_list.add(logo);
		// 先设置一个span，用来容纳图片
		SpannableString ss = new SpannableString(logo);
		Drawable d = getResources().getDrawable(R.drawable.article_mode_avatar);
		d.setBounds(10, 10, d.getIntrinsicWidth() / 2,
				d.getIntrinsicHeight() / 2);
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		// The span covers the whole marker, so it shows as one image while the text still contains
		// the marker the watcher and Add_topic_Thread search for.
		ss.setSpan(span, 0, logo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		et_write.getText().insert(postion, ss);
	}

	/**
	 * Builds the same kind of image span for picture lines shown in edit mode, with bounds
	 * starting at 0 instead of 10.
	 */
	public SpannableString getSpanString(String logo, int imageId) {
		// 先设置一个span，用来容纳图片
		SpannableString ss = new SpannableString(logo);
		Drawable d = getResources().getDrawable(imageId);
		d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		ss.setSpan(span, 0, logo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * 监听用户按下返回键的情况
	 */
	@Override
	public void onBackPressed() {
		// The back key gets the same confirm-before-leaving dialog as the back button.
		showBack();
	}

	public void showBack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("放弃编辑，确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AddTopicActivity.this.finish();
						// On confirm, the files listed in path_list (the paths returned by the
						// preview step) are deleted.
						deleteLoadFile();

					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void deleteLoadFile() {
		if (path_list != null) {
			for (int i = 0; i < path_list.size(); i++) {
				//删除文件
				AbFileUtil.deleteFile(new File(path_list.get(i)));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the analytics session in step with the activity's pause and resume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 对发送的数据进行修改
	 */
	private class Thread_AlterInfo implements Runnable {
		@Override
		public void run() {
			// Sends the body exactly as shown, with no marker replacement or picture upload, under
			// the key "tag" plus articleId; the reply goes to the handler in msg.obj.
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			String sessionId = UserUtil.getSessionId(AddTopicActivity.this);
			String content = et_write.getText().toString();
			String title = et_title.getText().toString();
			int id = getRadioId();
			String mytag = id + "";
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("title", title));
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("tag", mytag));
			list.add(new BasicNameValuePair("articleId", articleId));
			String given_URL = UrlData.URL_ALTER_TOPIC;
			Log.i(TAG, "修改上传的参数:title=" + title + ", tag=" + mytag + ", articleId=" + articleId);
			String result = GetPostUtil.getConnection(given_URL, list);

			Message msg = new Message();
			msg.obj = result;
			msg.what = CODE_ALTER;
			handler.sendMessage(msg);
		}
	}

}
