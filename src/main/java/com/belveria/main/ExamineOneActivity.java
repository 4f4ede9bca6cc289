/*
 * Collects the user's constellation, height, nature and interests, checks them, and posts them to
 * the detail-change endpoint. Tapping next runs judgeInfo on the UI thread, then Thread_change
 * sends the fields on a worker thread and stores the reply in result. The worker then signals the
 * handler, which clears isSending and either opens ExamineTwoActivity or shows a failure toast.
 * The worker and the handler share isSending, result and result_choose, so the worker must write
 * result before it sends the message.
 */
package com.belveria.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.ui.BackView;
import com.belveria.ui.MyImageView;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 个人信息修改
 * */
public class ExamineOneActivity extends AbActivity {

	private MyImageView miv_next;
	private TextView tv_cons;
	private EditText et_height;
	private EditText et_nature;
	private EditText et_interest;
	/**
	 * Server reply written by Thread_change and read by the handler once CODE_CHANGE arrives.
	 */
	private String result;
	private boolean isSending;//上传中
	/**
	 * 1-based constellation index; 0 until the user picks one from the list.
	 */
	private int result_choose;
	private ImageView iv_cons;//星座的头像
	private LinearLayout lv_cons;//ly包裹iv
	private BackView bv_view;
	
	protected final int SELECT_CAMERA = 1; 
	protected final int SELECT_PHOTO = 2; 
	protected final int SELECT_CUT = 3;
	/**
	 * The message code that Thread_change sends and the handler checks for.
	 */
	private final int CODE_CHANGE = 1;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == CODE_CHANGE){
				// Cleared before either branch, so the user can tap next again after a success or
				// a failure.
				isSending = false;
				// Success means the reply text is exactly "ok"; any other reply gives the failure
				// toast.
				if(result.equals("ok")){
					Intent intent = new Intent();
					intent.setClass(ExamineOneActivity.this,ExamineTwoActivity.class);
					// False keeps the school selector visible on the next screen, which hides it
					// only when this extra is true.
					intent.putExtra("iscom", false);
					startActivity(intent);
				}else{
					AbToastUtil.showToast(ExamineOneActivity.this, "上传信息失败了");
				}
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examine_one);
		initView();
		setEven();
	}


	private void setEven() {
		miv_next.setMyOnclick(new MyImageView.EasyOnClick(){

			@Override
			public void click() {
				if(!isSending && judgeInfo()){
					// The upload runs on a new worker thread, started only after judgeInfo passes.
					// A tap while an upload runs starts none.
					isSending = true;
					new Thread(new Thread_change()).start();
				}
			}
			
		});
		lv_cons.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseCons();
			}
		});
	}

	private void initView() {
		miv_next = (MyImageView)findViewById(R.id.examine_one_miv_next);
		tv_cons = (TextView)findViewById(R.id.examine_change_tv_cons);
		iv_cons = (ImageView)findViewById(R.id.examine_change_iv_cons);
		et_height = (EditText)findViewById(R.id.examine_change_et_height);
		et_nature = (EditText)findViewById(R.id.examine_change_et_nature);
		et_interest = (EditText)findViewById(R.id.examine_change_et_interest);
		lv_cons = (LinearLayout)findViewById(R.id.examine_change_ly_cons);
		bv_view = (BackView)findViewById(R.id.examine_bv_view);
		bv_view.setBackInter(new BackView.BackViewInter() {
			
			@Override
			public void Backfinsh() {
				ExamineOneActivity.this.finish();
				
			}
		});
	}
	
	//选择星座
	private void chooseCons(){
		View mView = LayoutInflater.from(this).inflate(R.layout.ui_choose_cons, null);
		ListView listView = (ListView)mView.findViewById(R.id.choose_cons_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.ui_change_detail_textview, R.id.ui_change_textview, BelveRiaData.CONSTELLATION_TEXT));
		AbDialogUtil.showAlertDialog(mView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tv_cons.setText(BelveRiaData.CONSTELLATION_TEXT[position]);
				// Positions are shifted by one so that 0 can mean "nothing chosen yet", which
				// judgeInfo rejects. The same 1-based value indexes BelveRiaData.CONSTELLATION and is
				// sent as "constellation". For example, the third list item (position 2) gives 3.
				result_choose = position+1;
				AbDialogUtil.removeDialog(ExamineOneActivity.this);
				//设置头像
				iv_cons.setImageResource(BelveRiaData.CONSTELLATION[result_choose]);
				
			}
		});
		
	}
	
	
	//检测信息是否完整
	private boolean judgeInfo(){
		// Checks run in order, and the first one that fails shows its own toast and returns false.
		boolean result = false;
		if(result_choose == 0){
			AbToastUtil.showToast(this, "请选择星座");
		}else{
			String height = et_height.getText().toString().trim();
			// Accepts only three digits starting with 1, that is 100 to 199 after trimming. "175"
			// passes, "95" fails on length and "205" fails on the first digit.
			if(height.length() == 3 && height.charAt(0) == '1'  && isNumeric(height) ){
				String interest = et_interest.getText().toString().trim();
				String nature = et_nature.getText().toString().trim();
				// Nature and interest must both be non-empty after trimming.
				if(nature.length() == 0 || interest.length() == 0){
					AbToastUtil.showToast(this, "兴趣和性格可以有");
				}else{
					result = true;
				}
			}else{
				AbToastUtil.showToast(this, "身高有点离谱吧");
			}
		}
		return result;
	}
	
	public static boolean isNumeric(String str){
		// Walks the string from its last character back to its first. An empty string has no
		// characters to check, so it returns true.
		for (int i = str.length();--i>=0;){   
		if (!Character.isDigit(str.charAt(i))){
			return false;
		}
		}
		return true;
		}
	
	/**
	 * 提交修改信息
	 * 
	 * 
	 * */
	private final class Thread_change implements Runnable{

		@Override
		public void run() {
			// Reads the view text on the worker thread, without trim, so any spaces around the
			// values are sent as typed.
			String cons = result_choose+"";
			String height = et_height.getText().toString();
			String interest = et_interest.getText().toString();
			String nature = et_nature.getText().toString();
			String sessionId = UserUtil.getSessionId(ExamineOneActivity.this);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("height",height));
			list.add(new BasicNameValuePair("constellation",cons));
			list.add(new BasicNameValuePair("intrestedIn",interest));
			list.add(new BasicNameValuePair("nature",nature));
			// Blocks this worker thread until the response text comes back.
			result = GetPostUtil.getJsonConnection(UrlData.URL_CHANGE_DETAIL, list);
			handler.sendEmptyMessage(CODE_CHANGE);
			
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
