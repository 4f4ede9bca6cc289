/*
 * Drives a side menu whose views live in the host activity's layout. It shows the stored nickname,
 * signature and avatar, and sends taps to list or settings screens. An avatar change goes from
 * camera or gallery, through compression and a crop screen, to an upload on a worker thread. A
 * signature change opens an input dialog and posts the text on another thread. Both workers pass
 * results back through shared fields and message codes to the main-thread handler, which updates
 * the views and the local user store.
 */
package com.belveria.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.setup.ListFriendActivity;
import com.belveria.sliding.ListApplyActivity;
import com.belveria.sliding.ListReplyActActivity;
import com.belveria.sliding.ListReplyTopicActivity;
import com.belveria.sliding.ListSendActActivity;
import com.belveria.sliding.ListSendTopicActivity;
import com.belveria.sliding.SetUpActivity;
import com.belveria.ui.CropImageActivity;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.BeNormalPathUtil;
import com.belveria.utils.CutPhotoUtil;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.BelveRiaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SlidingMenuFragment extends Fragment {

	private String tag = "sliding_menu";

	private Activity mActivity;
	private LayoutInflater mInflater;

	private ImageView iv_avatar;
	private ImageView iv_addact;
	private ImageView iv_addtopic;
	private ImageView iv_showact;
	private ImageView iv_showtopic;
	private ImageView iv_set;
	private ImageView iv_address;
	private ImageView iv_apply;

	private TextView tv_signature;
	private TextView tv_nickname;

	private LinearLayout lv_signature;

	/**
	 * A relative folder, set on cutUtil before each camera or gallery request.
	 */
	private final String cutPath = "sdcard/belveRia/imagesBelveriaAvatar";// 临时文件保存位置
	/**
	 * Request codes that tell apart the three results arriving in onActivityResult.
	 */
	private final int SELECT_CAMERA = 1;
	private final int SELECT_PHOTO = 2;
	private final int SELECT_SHOW = 4; // 显示图片，裁剪

	/**
	 * Message codes posted by the worker threads and checked in handleMessage.
	 */
	private final int LOADFILE = 5;// 上传文件的回执码
	private final int SIGNATURE = 6;// 上传个性签名的回执码

	/**
	 * The signature reply must equal this exactly to count as success.
	 */
	private final String LOAD_SUCESS = "ok";// 修改签名成功时服务器返回的内容

	private CutPhotoUtil cutUtil;
	private LoadDialog dialog;// 进度显示框
	/**
	 * Written in onActivityResult, then read by the upload thread and again by the handler to show
	 * the new image.
	 */
	private String path;
	private String result_load;
	private String text_signature;
	private String reuslt_signature;

	/**
	 * Both this and onResume run all three steps, so on first display the views are looked up,
	 * listeners set and data loaded twice.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		setEven();
		setData();
	}

	/**
	 * Each resume reloads nickname, signature and avatar from the local store, so values saved
	 * while another screen was open appear on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initView();
		setEven();
		setData();
	}

	/**
	 * Views are found in the host activity, not in a fragment layout, so the activity content must
	 * hold every id. A missing one gives null here and a NullPointerException in setEven.
	 */
	private void initView() {
		this.mActivity = getActivity();
		this.mInflater = LayoutInflater.from(mActivity);
		iv_addact = (ImageView) mActivity.findViewById(R.id.sliding_iv_addact);
		iv_addtopic = (ImageView) mActivity
				.findViewById(R.id.sliding_iv_addtopic);
		iv_showact = (ImageView) mActivity
				.findViewById(R.id.sliding_iv_show_act);
		iv_showtopic = (ImageView) mActivity
				.findViewById(R.id.sliding_iv_showtopic);
		iv_set = (ImageView) mActivity.findViewById(R.id.sliding_iv_set);
		iv_address = (ImageView) mActivity
				.findViewById(R.id.sliding_iv_address);

		tv_signature = (TextView) mActivity
				.findViewById(R.id.sliding_tv_signature);
		tv_nickname = (TextView) mActivity
				.findViewById(R.id.sliding_tv_nickname);

		iv_avatar = (ImageView) mActivity.findViewById(R.id.sliding_iv_avatar);
		lv_signature = (LinearLayout) mActivity
				.findViewById(R.id.sliding_lv_signature);
		iv_apply = (ImageView) mActivity
				.findViewById(R.id.sliding_iv_apply_act);

	}

	/**
	 * Each view gets its own listener instance, but all of them dispatch on view id in the same
	 * way.
	 */
	private void setEven() {
		iv_addact.setOnClickListener(new MyClickListenner());
		iv_addtopic.setOnClickListener(new MyClickListenner());
		iv_showact.setOnClickListener(new MyClickListenner());
		iv_showtopic.setOnClickListener(new MyClickListenner());
		iv_set.setOnClickListener(new MyClickListenner());
		iv_address.setOnClickListener(new MyClickListenner());
		iv_avatar.setOnClickListener(new MyClickListenner());
		lv_signature.setOnClickListener(new MyClickListenner());
		iv_apply.setOnClickListener(new MyClickListenner());
	}

	private void setData() {
		// Recreated on every load. The camera result reads getUri from this instance, and
		// onActivityResult runs before onResume replaces it.
		cutUtil = new CutPhotoUtil(mActivity, 300, 300, 1, 1);
		String id = UserUtil.getUserId(mActivity);
		String signature = new UserDB(mActivity).getValueById("signature", id);
		String nickName = UserUtil.getNickName(getActivity());
		Log.i(tag, "signature: " + signature);
		tv_nickname.setText(nickName);
		tv_signature.setText(signature);
		setAvatar();
	}

	private void setAvatar() {
		String id = UserUtil.getUserId(mActivity);
		String url = new UserDB(mActivity).getValueById("avatar", id);
		if (url.length() > 0) {
			url = "http://" + url;
			Log.i(tag, "用户id:" + id + "头像链接：" + url);
			AbImageLoader.getInstance(mActivity).display(iv_avatar, url);

		}
	}

	private class MyClickListenner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Taps on views whose id has no case are ignored.
			switch (v.getId()) {
			case R.id.sliding_iv_avatar:
				selectPhoto();
				break;
			case R.id.sliding_lv_signature:
				setSignature();
				break;
			case R.id.sliding_iv_addtopic:

				goActivity(ListSendTopicActivity.class);
				break;
			case R.id.sliding_iv_showtopic:

				goActivity(ListReplyTopicActivity.class);
				break;
			case R.id.sliding_iv_addact:

				goActivity(ListSendActActivity.class);
				break;
			case R.id.sliding_iv_show_act:
				goActivity(ListReplyActActivity.class);

				break;
			case R.id.sliding_iv_apply_act:
				goActivity(ListApplyActivity.class);
				break;
			case R.id.sliding_iv_address:
				goActivity(ListFriendActivity.class);
				break;
			case R.id.sliding_iv_set:
				goActivity(SetUpActivity.class);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Opens the given screen with an explicit intent and does not wait for a result.
	 */
	public void goActivity(Class<?> cla) {
		Intent in = new Intent();
		in.setClass(getActivity(), cla);
		startActivity(in);
	}

	public void selectPhoto() {
		String items[] = { "拍照", "图库" };
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setTitle("选择图片").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Index 0 is the camera, and any other index opens the gallery.
						switch (i) {
						case 0:
							cutUtil.setPath(cutPath);
							Intent in = cutUtil.selectCamera();
							startActivityForResult(in, SELECT_CAMERA);
							Log.i(tag, "选择了相机");
							break;
						default:
							cutUtil.setPath(cutPath);
							Intent intent;
							intent = cutUtil.pickPhoto();
							startActivityForResult(intent, SELECT_PHOTO);
							Log.i(tag, "选择了图库，高版本");

							break;
						}
					}
				});

		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	// ---------------------选择图片后的处理---------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results match no branch and do nothing. Gallery and camera both lead
		// to the crop screen, whose result starts the upload.
		if (requestCode == SELECT_PHOTO && resultCode == getActivity().RESULT_OK) {
			path = BeNormalPathUtil.getPath(mActivity, data.getData());
			path = PhotoUtil.getZipImage(new File(path)).getAbsolutePath();

			Intent intent = new Intent(getActivity(), CropImageActivity.class);
			intent.putExtra("path", path);
			startActivityForResult(intent, SELECT_SHOW);
		} else if (requestCode == SELECT_CAMERA && resultCode == getActivity().RESULT_OK) {
			// The camera result does not use the returned intent; it reads the output URI the
			// helper supplied when the camera was opened.
			path = BeNormalPathUtil.getPath(mActivity, cutUtil.getUri());
			path = PhotoUtil.getZipImage(new File(path)).getAbsolutePath();

			Intent intent = new Intent(getActivity(), CropImageActivity.class);
			intent.putExtra("path", path);
			startActivityForResult(intent, SELECT_SHOW);
		} else if (requestCode == SELECT_SHOW && resultCode == getActivity().RESULT_OK) {
			// The crop screen returns the cropped file's path in the "path" extra, and this
			// replaces the compressed path.
			path = data.getExtras().getString("path");
			Log.i(tag, "path:" + path);
			// Kept in a field so the handler can dismiss it when LOADFILE arrives.
			dialog = new LoadDialog(mActivity, "正在上传头像", R.drawable.load);
			dialog.show();
			new Thread(new Thread_LoadFile()).start();
		}
	}

	// 上传头像
	private final class Thread_LoadFile implements Runnable {
		@Override
		public void run() {
			// Multipart upload with the session id as a form field and the file under "avatar".
			Map<String, String> params = new HashMap<String, String>();

			Map<String, File> files = new HashMap<String, File>();
			File file = new File(path);
			files.put("avatar", file);
			String sessionId = UserUtil.getSessionId(mActivity);
			params.put("sessionId", sessionId);
			String url = UrlData.URL_AVATAR;
			Log.i(tag, "上传头像的参数：" + files.toString());
			try {
				// The result is stored before the message is posted, so the handler reads the
				// finished value.
				result_load = TopicUtil.post2(url, params, files);
				Log.i(tag, "result: " + result_load);
				handler.sendEmptyMessage(LOADFILE);
			} catch (IOException e) {
				Log.i(tag, "上传失败了" + e.getMessage());
				// An empty result fails the prefix test in the handler and shows the failure
				// toast.
				result_load = "";
				handler.sendEmptyMessage(LOADFILE);
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it binds to the thread that builds the
	 * fragment, normally the main thread, and UI updates happen there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOADFILE) {
				dialog.dismiss();
				if (result_load.startsWith(BelveRiaData.TAG_URL_START)) {
					AbToastUtil.showToast(mActivity, "上传头像成功");
					// Shows the local cropped file at once instead of downloading the uploaded
					// image.
					iv_avatar.setImageBitmap(AbFileUtil
							.getBitmapFromSD(new File(path)));
					String userid = UserUtil.getUserId(mActivity);
					new UserDB(getActivity()).setValueById(userid, "avatar",
							result_load);
				} else {
					AbToastUtil.showToast(mActivity, "上传失败，请稍后再试");
				}

			}
			if (msg.what == SIGNATURE) {
				// The dialog is closed only on success, so after a failure the entered text stays
				// open for another try.
				if (reuslt_signature.equals(LOAD_SUCESS)) {
					AbToastUtil.showToast(mActivity, "修改签名成功");
					AbDialogUtil.removeDialog(mActivity);
					tv_signature.setText(text_signature);
					String userid = UserUtil.getUserId(mActivity);
					new UserDB(getActivity()).setValueById(userid, "signature",
							text_signature);
				} else {
					AbToastUtil.showToast(mActivity, "修改签名失败了");
				}
			}
		};
	};

	// 设置签名
	private void setSignature() {
		// Inflated with no parent and handed to the dialog helper; the buttons are looked up in
		// this same view.
		View view = mInflater.inflate(R.layout.ui_signature, null);
		AbDialogUtil.showDialog(view);
		Button bt_cancel = (Button) view.findViewById(R.id.ui_signature_bt_cancel);
		Button bt_ok = (Button) view.findViewById(R.id.ui_signature_bt_contain);
		final EditText et_signature = (EditText) view.findViewById(R.id.ui_signature_et);

		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(mActivity);
			}
		});
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text_signature = et_signature.getText().toString();
				// The upper limit applies to the raw input, up to 30 characters; input that is empty
				// once emoji are stripped is refused as no signature.
				if (text_signature.length() > 30) {
					AbToastUtil.showToast(mActivity, "输入的签名过长了");
				} else if (EmojiUtil.filterEmoji(text_signature).length() == 0) {
					AbToastUtil.showToast(mActivity, "亲，您输入的签名呢？");
				} else {
					// Emoji are removed before sending, and the field shows the text that will
					// actually be posted.
					if (EmojiUtil.containsEmoji(text_signature)) {
						text_signature = EmojiUtil.filterEmoji(text_signature);
						et_signature.setText(text_signature);
					}
					AbToastUtil.showToast(mActivity, "正在修改签名");
					// The toast only reports that the request has started; the result arrives
					// later as a SIGNATURE message.
					new Thread(new Thread_signature()).start();
				}
			}
		});
	}

	// 上传签名
	private class Thread_signature implements Runnable {
		@Override
		public void run() {
			// Posts the session id and text_signature as form pairs. The raw reply string is
			// stored for the handler to compare with LOAD_SUCESS.
			String sessionId = UserUtil.getSessionId(mActivity);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("signature", text_signature));
			String url = UrlData.URL_CHANGE_SIGNATURE;
			reuslt_signature = GetPostUtil.getConnection(url, list);
			handler.sendEmptyMessage(SIGNATURE);
		}
	}

}
