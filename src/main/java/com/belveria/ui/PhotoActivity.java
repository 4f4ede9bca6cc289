/*
 * A full-screen viewer that downloads the image URL from the "bitmap" extra through AbImageLoader
 * while a loading dialog shows. On success it reloads the layout, puts the bitmap into a
 * GestureImageView and attaches a long-press handler. A long press opens a one-item dialog that
 * saves the bitmap to storage. setPhotoShow gives a DragImageView its usable height once the
 * status bar height is known.
 */
package com.belveria.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ab.activity.AbActivity;
import com.ab.image.AbImageLoader;
import com.ab.image.AbImageLoader.OnImageListener2;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.polites.android.GestureImageView;
import com.belveria.R;

public class PhotoActivity extends AbActivity {

	private DragImageView iv_show;// 自定义ImageView
	private LinearLayout ly_show;
	
	private ViewTreeObserver viewTreeObserver;//监听器
	
	/**
	 * Keeps the downloaded bitmap so the save option can write it later.
	 */
	private Bitmap mbitmap;//bitmap
	
	private LoadDialog dialog;
	
	private GestureImageView view;
	
	private String tag = "photoact";
	
	private int window_height;//布局的高度
	private int window_width;//布局的宽度
	private int state_height;//状态栏的高度
	
	/**
	 * Options in the long-press dialog; index 0 is the save action.
	 */
	private final String[] choose = new String[]{"下载到本地"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo2);
		initView();
		setEven();
		setDate();
	}

	protected void initView(){
		
	}
	
	protected void setEven(){
		
	}
	
	protected void setDate(){
		final AbImageLoader imageLoader = AbImageLoader.getInstance(PhotoActivity.this);
		dialog = new LoadDialog(PhotoActivity.this, "正在加载", R.drawable.load);
		dialog.show();
		String url = getIntent().getExtras().getString("bitmap");//获取网络url
		// Every callback dismisses the dialog; only onSuccess replaces the content.
		imageLoader.download(url, 0, 0, new OnImageListener2() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
				mbitmap = bitmap;
				Log.i(tag, "bitmap_height:"+bitmap.getHeight()+"bitmap_width:"+bitmap.getWidth());
				dialog.dismiss();
				// The layout is inflated again, so the GestureImageView is looked up from the
				// fresh view tree.
				setContentView(R.layout.activity_photo2);
				view = (GestureImageView) findViewById(R.id.iv_show);//设置GestureImageView
				view.setImageBitmap(bitmap);//下载成功，设置bitmap
				view.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						setLongClickUi();// 设置长按事件交互				
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});			
			}
			
			@Override
			public void onLoading() {
				dialog.dismiss();
			}
			
			@Override
			public void onError() {
				dialog.dismiss();
			}
			
			@Override
			public void onEmpty() {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * @Title: setPhotoShow 
	 * @Description: 设置大图显示
	 * @return void 
	 */
	private void setPhotoShow(){
		iv_show.setmActivity(this);// 把activity传进dragImageView
		// 获取viewTreeObserver对象
		viewTreeObserver = iv_show.getViewTreeObserver();
		// 设置全局布局监听
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {              
				if (state_height == 0) {             
					Rect frame = new Rect();                
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);                
					state_height = frame.top;                
					iv_show.setScreen_H(window_height - state_height);
					iv_show.setScreen_W(window_width);
				}             
			} 
		});
	}
	
	/**
	 * @Title: setLongClickUi 
	 * @Description: 长按事件交互 
	 * @return void 
	 */
	private void setLongClickUi(){
		View mView = LayoutInflater.from(this).inflate(R.layout.ui_choose_cons, null);
		ListView listView = (ListView) mView.findViewById(R.id.choose_cons_listview);
		listView.setAdapter(new ArrayAdapter<String>(PhotoActivity.this, R.layout.ui_change_detail_textview, R.id.ui_change_textview,choose));
		AbDialogUtil.showAlertDialog(mView);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				if(position == 0){
					// Named with the current time in milliseconds, so each save normally gets a
					// new file.
					String path = "sdcard/belveRia/download/"+System.currentTimeMillis()+".jpg";
					AbFileUtil.writeBitmapToSD(path, mbitmap, true);
					AbToastUtil.showToast(PhotoActivity.this, "保存成功，路径："+path);
				}		
				// The dialog is removed after any item is clicked.
				AbDialogUtil.removeDialog(PhotoActivity.this);
			}
		});
	}
	
	
	
	
}
