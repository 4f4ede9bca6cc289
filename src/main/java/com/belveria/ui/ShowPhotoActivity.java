/*
 * Loads the image at the "path" extra into a bitmap, shows it, and lets the user turn it 90° left
 * or right. OK writes the current bitmap to a new file and returns that path with RESULT_OK. With
 * no path it returns RESULT_FAIL and closes at once.
 */
package com.belveria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.BelveRiaImageUtil;

public class ShowPhotoActivity extends AbActivity {

	private ImageView iv;//显示图片
	private Bitmap bitmap;//bitmap
	private Button bt_left;
	private Button bt_right;
	private Button bt_ok;
	private String path;//图片路径
	public static final int RESULT_FAIL = 2;//修改失败
	public static final int RESULT_NOCHANGE = 3;//未修改
	/**
	 * The size of the first decoded bitmap; rotatePhoto uses it as the crop size in either order.
	 */
	private int width;
	private int height;
	/**
	 * Both buttons flip this flag before rotating, so it is true after an even number of turns.
	 */
	private boolean isBefore = true;//是否是原图的角度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo);
		initView();
		setData();
		setEven();
	}

	protected void initView(){
		iv = (ImageView) findViewById(R.id.showphoto_iv);
		iv.setDrawingCacheEnabled(true);
		bt_ok = (Button) findViewById(R.id.showphoto_bt_ok);
		bt_left = (Button) findViewById(R.id.showphoto_bt_left);
		bt_right = (Button) findViewById(R.id.showphoto_bt_right);
	}
	
	protected void setEven(){
		//左转
		bt_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBefore){
					isBefore = false;
				}else{
					isBefore = true;
				}
				rotatePhoto(90.0f);
				
			}
		});
		
		//右转
		bt_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isBefore){
					isBefore = false;
				}else{
					isBefore = true;
				}
				rotatePhoto(-90.0f);
			}
		});
		//确定
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A millisecond timestamp in the file name gives each save a new file.
				path = "sdcard/belveRia/images/"+System.currentTimeMillis()+".jpg";
				AbFileUtil.writeBitmapToSD(path, bitmap, true);// 保存旋转后的图片
				Intent intent = new Intent();
				intent.putExtra("path", path);
				setResult(RESULT_OK,intent);
				finish();
				// The bitmap is recycled only after it has been written and taken off the view, which
				// may still draw while the screen closes. The isRecycled check avoids recycling it twice.
				if (!bitmap.isRecycled()) {// 回收图片
					iv.setImageDrawable(null);
					bitmap.recycle();
					iv.destroyDrawingCache();
				}
			}
		});
	}
	
	protected void setData(){
		// Assumes the intent carries extras; only a missing "path" is handled.
		path = getIntent().getExtras().getString("path");
		if(path!=null){
			bitmap = BelveRiaImageUtil.getBitmapFromFile(path, 500, 500);// 解析sdcard文件为bitmap
			width = bitmap.getWidth();
			height =  bitmap.getHeight();
			PhotoUtil.setShowPhoto(this,iv,bitmap);
		}else{
			setResult(RESULT_FAIL,null);
			AbToastUtil.showToast(this, "图片不存在");
			finish();
		}
	}
	
	/**
	 * @Title: rotatePhoto 
	 * @Description: 图片旋转
	 * @param  degress 旋转角度
	 * @return void 
	 */
	private void rotatePhoto(float degress){
		// The flag is flipped before this runs, so the crop size follows the current bitmap's
		// orientation. For a 500×300 decode, the first turn crops 500×300 and yields 300×500. The
		// second turn sees isBefore true and crops height×width, that is 300×500, which matches.
		Matrix matrix = new Matrix();
			matrix.setRotate(degress); 
		if (isBefore) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, height,width, matrix, true);// 旋转后的bitmap
		} else {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width,height, matrix, true);// 旋转后的bitmap
		}
		
		iv.setImageBitmap(bitmap);
	}
}
