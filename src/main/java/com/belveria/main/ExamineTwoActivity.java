/*
 * Lets the user pick a verification photo from the camera or the gallery, confirm it in
 * ShowPhotoActivity, and optionally choose a school. Tapping finish uploads the photo with
 * sessionId and schoolId. onActivityResult moves the image through compression and preview and
 * stores the confirmed file in path, which enables the upload. Thread_LoadImage posts a multipart
 * request on a worker thread, stores the reply in result and signals the handler. The handler then
 * shows the outcome, opens MainActivity on success and closes the loading dialog. The "iscom"
 * extra hides the school selector.
 */
package com.belveria.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.SchoolData;
import com.belveria.data.UserDB;
import com.belveria.ui.BackView;
import com.belveria.ui.LoadDialog;
import com.belveria.ui.MyImageView;
import com.belveria.ui.ShowPhotoActivity;
import com.belveria.utils.BeNormalPathUtil;
import com.belveria.utils.CutPhotoUtil;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传图片验证 ，审核中图片上传
 * */
public class ExamineTwoActivity extends AbActivity {
	/**
	 * Request codes for startActivityForResult; they must differ so that onActivityResult can tell
	 * the three returns apart.
	 */
	public static final int SELECT_CAMERA = 1;
	public static final int SELECT_PHOTO = 2;
	public static final int SELECT_SHOW = 3;
	private BackView bv_view;
	private MyImageView iv_finish;
	private ImageView iv_photo;
	private TextView tv_school;
	/**
	 * Null until a photo is confirmed; a non-null value is what lets the upload start.
	 */
	private String path;
	/**
	 * The MediaStore entry the camera writes into. It is kept in a field so onActivityResult can
	 * resolve it after the camera returns.
	 */
	private Uri photoUri;
	private String result;
	private LoadDialog dialog;
	/**
	 * Starts as the stored school id and is replaced when the user picks from the list.
	 */
	private String schoolId;

	private String TAG = "examine_two";
	private final int CODE_FINISH = 3;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CODE_FINISH) {
				// Only the exact reply "ok" counts as success. The IOException branch of the
				// worker sets an error text, so it always ends up in the else branch.
				if (result.equals("ok")) {
					AbToastUtil.showToast(ExamineTwoActivity.this,
							"上传认证资料成功，请等待客服认证");
					Intent intent = new Intent();
					intent.setClass(ExamineTwoActivity.this, MainActivity.class);
					startActivity(intent);
				} else {
					Log.i(TAG, "失败结果:" + result);
					AbToastUtil.showToast(ExamineTwoActivity.this, "上传认证资料失败了");
				}
				// Dismissed on both branches, closing the dialog that the finish tap opened before
				// the worker started.
				dialog.dismiss();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examine_two);
		initView();
		initEven();
	}

	private void initView() {
		bv_view = (BackView) findViewById(R.id.examine_two_bv_view);
		iv_finish = (MyImageView) findViewById(R.id.examine_two_miv_finish);
		iv_photo = (ImageView) findViewById(R.id.examine_two_iv_photo);
		tv_school = (TextView) findViewById(R.id.examine_two_tv_school);
		schoolId = UserUtil.getSchoolId(ExamineTwoActivity.this);
		dialog = new LoadDialog(this, "正在上传认证信息", R.drawable.load);
		// ExamineOneActivity passes false here; when it is true, the school row is hidden and the
		// stored school id is used.
		boolean iscom = this.getIntent().getExtras().getBoolean("iscom", false);
		if (iscom) {
			tv_school.setVisibility(View.GONE);
		}
	}

	private void initEven() {
		bv_view.setBackInter(new BackView.BackViewInter() {

			@Override
			public void Backfinsh() {
				ExamineTwoActivity.this.finish();
			}
		});
		iv_finish.setMyOnclick(new MyImageView.EasyOnClick() {
			@Override
			public void click() {
				// Without a confirmed path the upload is refused and only a toast is shown.
				if (path != null) {
					dialog.show();
					new Thread(new Thread_LoadImage()).start();
				} else {
					AbToastUtil.showToast(ExamineTwoActivity.this, "请选择图片");
				}
			}
		});
		iv_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] items = { "拍照", "图库" };
				new AlertDialog.Builder(ExamineTwoActivity.this)
						.setTitle("选择图片")
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 is the first item, "拍照" (take photo); any other index
								// opens the gallery.
								if (which == 0) { // 拍照
									takePhoto();
								} else { // 图库
									pickPhoto();
								}
							}
						}).create().show();
			}
		});
		tv_school.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseSchool();
			}
		});
	}

	/** 拍照 */
	private void takePhoto() {
		// The camera is offered only while external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 用于保存调用相机拍照后所生成的文件
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			 ContentValues values = new ContentValues();
			// Inserting an empty ContentValues creates a new image row. Its URI is passed as
			// EXTRA_OUTPUT, so the camera writes the full-size image to that entry.
			photoUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_CAMERA);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 选择相册中图片
	 * 
	 * */
	private void pickPhoto() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		// When CutPhotoUtil.isHeigSdk() is true the document picker is used; otherwise
		// ACTION_GET_CONTENT is used.
		if (CutPhotoUtil.isHeigSdk()) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, SELECT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Flow: camera or gallery, then a compressed copy, then ShowPhotoActivity to confirm, and
		// SELECT_SHOW returns the final path, the only one kept in the field. Any non-OK result,
		// including a cancel, only shows a toast and leaves path as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PHOTO) { // 相册选取
				// Turns the returned content URI into a file path, then sends a compressed copy of
				// that file to the preview screen.
				String path = BeNormalPathUtil.getPath(getApplicationContext(),
						data.getData());
				path = PhotoUtil.getZipImage(new File(path)).getPath();
				Intent intent = new Intent(ExamineTwoActivity.this,
						ShowPhotoActivity.class);
				intent.putExtra("path", path);
				startActivityForResult(intent, SELECT_SHOW);
			} else if (requestCode == SELECT_CAMERA) { // 拍照
				// Resolves the saved photoUri instead of data, because the camera wrote to the
				// location given in takePhoto.
				String path = BeNormalPathUtil.getPath(getApplicationContext(), photoUri);
				Intent intent = new Intent(ExamineTwoActivity.this,
						ShowPhotoActivity.class);
				path = PhotoUtil.getZipImage(new File(path)).getPath();
				intent.putExtra("path", path);
				startActivityForResult(intent, SELECT_SHOW);
			} else if (requestCode == SELECT_SHOW && resultCode == RESULT_OK) { // 照片确定
				// The confirmed path that ShowPhotoActivity returns; this is the value the upload
				// will read.
				path = data.getExtras().getString("path");
				Log.i(TAG, "最终的path:" + path);
				// Decodes a bitmap no larger than 600 by 600 for display only; the file at path is
				// left as it is.
				Bitmap bitmap = PhotoUtil.getimage(path, 600, 600);
				PhotoUtil.setShowPhoto(ExamineTwoActivity.this, iv_photo,
						bitmap);
			}
		} else {
			Toast.makeText(ExamineTwoActivity.this, "选择失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 选择学校
	 * */
	private void chooseSchool() {
		// Reuses the constellation chooser layout. SCHOOL_ID_NAME and SCHOOL_ID_ID are parallel
		// arrays read at the same position, so the name shown and the id sent match.
		View mView = LayoutInflater.from(this).inflate(R.layout.ui_choose_cons,
				null);
		ListView listView = (ListView) mView
				.findViewById(R.id.choose_cons_listview);
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.ui_change_detail_textview, R.id.ui_change_textview,
				SchoolData.SCHOOL_ID_NAME));
		AbDialogUtil.showAlertDialog(mView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tv_school.setText(SchoolData.SCHOOL_ID_NAME[position]);
				schoolId = SchoolData.SCHOOL_ID_ID[position];
				AbDialogUtil.removeDialog(ExamineTwoActivity.this);
			}
		});

	}

	/**
	 * 上传图片认证
	 * */
	private final class Thread_LoadImage implements Runnable {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			String id = UserUtil.getUserId(ExamineTwoActivity.this);
			// Reads the session id from UserDB, keyed by the current user id.
			String sessionId = new UserDB(ExamineTwoActivity.this)
					.getValueById("sessionId", id);
			// 提交信息
			// 第一个文本信息
			params.put("sessionId", sessionId);
			// Falls back to the stored school id when the field is empty. If the stored one is
			// empty too, an empty schoolId is sent.
			if (schoolId.length() == 0) {
				schoolId = UserUtil.getSchoolId(ExamineTwoActivity.this);
			}
			params.put("schoolId", schoolId);
			// 第二个文件
			Map<String, File> files = new HashMap<String, File>();
			Log.i(TAG, "path:" + path);
			File file = new File(path);
			Log.i(TAG, "file的path:" + file.getPath());
			// The confirmed file is passed through getZipImage again before it is uploaded as the
			// "image" part.
			File file_ok = PhotoUtil.getZipImage(file);
			files.put("image", file_ok);
			try {
				Log.i(TAG, files.toString() + " " + "params:"
						+ params.keySet().toString());
				// Text params and the file are posted together to the examine endpoint; this
				// blocks the worker thread until the reply arrives.
				result = TopicUtil.post3(
						UrlData.URL_EXAMINE_TWO, params, files);
				Log.i(TAG, "result:" + result);
			} catch (IOException e) {
				result = "传图片发送错误";
				Log.i(TAG, "传图片发生错误");
			} finally {
				// In finally, so the handler is signalled and the dialog closes even when the post
				// throws an IOException.
				handler.sendEmptyMessage(CODE_FINISH);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session tracking; onPause and onResume are called as a pair.
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}
}
