/*
 * Sign-up form for one activity theme, where the user enters a real name and department and picks
 * a grade from a fixed list. Confirming validates the fields, shows a loading dialog and posts the
 * form on a worker thread. The worker stores the server's reply in result and then messages the
 * handler, which closes the dialog and turns the reply into a toast and an activity result.
 * Cancelling finishes with RESULT_CANCELED.
 */
package com.belveria.myactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LinkActivity extends AbActivity{

	public static final int REQUEST_LINK = 2;
	
	private ImageView iv_ok;
	private EditText et_name;
	private EditText et_depart;
	private RadioGroup rg_grade;
	private ImageView iv_cancel;
	private EditText et_grade;
	private LinearLayout ly_grade;
	private String themeId;
	private String tag = "link";
	
	private LoadDialog dialog;
	
	private String result;
	
	private final int CODE_SEND = 1;
	public final String[] GRADES = { "2015级", "2014级", "2013级", "2012级" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link);
		this.setFinishOnTouchOutside(false);
		
		// The starting intent must carry a "themeId" extra; with no extras at all, getExtras()
		// returns null and this line throws.
		themeId = getIntent().getExtras().getString("themeId");
		Log.i(tag, "themeid:"+themeId);
		
		initView();
		
		initEven();
		
	}

	/**
	 * 初始化控件
	 */
	private void initView(){
		et_name = (EditText)findViewById(R.id.link_et_name);
		et_depart = (EditText)findViewById(R.id.link_et_department);
		rg_grade = (RadioGroup)findViewById(R.id.link_rg_group);
		iv_ok = (ImageView)findViewById(R.id.link_iv_ok);
		iv_cancel = (ImageView)findViewById(R.id.link_iv_cancel);
		et_grade = (EditText)findViewById(R.id.link_et_grade);
		ly_grade = (LinearLayout)findViewById(R.id.link_ly_grade);
		dialog = new LoadDialog(this, "正在报名，请稍后", R.drawable.load);
	}
	
	/**
	 * 初始化事件
	 */
	private void initEven(){
		//确认报名按钮
		iv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(judgeInfo()){
					dialog.show();
					// The network call runs off the main thread, and the handler below receives
					// the outcome.
					new Thread(new Thread_SendInfo()).start();
				}
			}
		});
		
		//年级选择
		et_grade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseGrade();
			}
		});
		
		//取消按钮
		iv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinkActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	}
	
	/**
	 * 判断输入信息是否完整
	 * @return
	 */
	private boolean judgeInfo(){
		// Two checks run in order: first every field must be non-empty, then every field must
		// still have text once emoji are stripped. For example, a name made only of emoji passes
		// the first check, becomes empty in the second and shows the no-emoji toast. The filtered
		// strings are used only for this check.
		final String message = "输入的信息不完整哦";
		String realName = et_name.getText().toString();
		String department = et_depart.getText().toString();
		String grade = et_grade.getText().toString();
		if(realName.length() == 0 || department.length() == 0 || grade.length() == 0){
			AbToastUtil.showToast(this, message );
			return false;
		}else{
			realName = EmojiUtil.filterEmoji(realName);
			department = EmojiUtil.filterEmoji(department);
			grade = EmojiUtil.filterEmoji(grade);
			if(realName.length()==0 || department.length() ==0 || grade.length()==0){
				AbToastUtil.showToast(this, "请不要输入表情哦");
				
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the form from the current field text plus the session id and themeId, sends it to
	 * URL_APPLY_ACT and stores the reply in the shared result field.
	 */
	private class Thread_SendInfo implements Runnable{

		@Override
		public void run() {
			String realname = et_name.getText().toString();
			String depart = et_depart.getText().toString();
			String grade = et_grade.getText().toString();

			String sessinid = UserUtil.getSessionId(LinkActivity.this);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessinid));
			list.add(new BasicNameValuePair("activity_themeId", themeId));
			list.add(new BasicNameValuePair("realName", realname));
			list.add(new BasicNameValuePair("department", depart));
			list.add(new BasicNameValuePair("grade", grade));
			
			result = GetPostUtil.getConnection(UrlData.URL_APPLY_ACT, list);
			// the session id (first entry) is left out of the log
			Log.i(tag, "参数:"+list.subList(1, list.size()).toString()+"结果:"+result);
			// The message is queued only after result is written, so the handler reads this call's
			// reply.
			handler.sendEmptyMessage(CODE_SEND);
		}
		
	}
	
	/**
	 * Created as a field, so it is bound to the main thread that builds the activity, and
	 * handleMessage can touch views and finish the activity.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CODE_SEND){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				// Replies map to outcomes. "ok" or "False" count as success and finish with
				// RESULT_OK. "FalseError" means the user already signed up and finishes without
				// setting a result. Any other reply keeps the form open for another try.
				if(result.equals("ok") || result.equals("False")){
					AbToastUtil.showToast(LinkActivity.this, "报名成功");
					LinkActivity.this.setResult(RESULT_OK);
					finish();
				}else if(result.equals("FalseError")){
					AbToastUtil.showToast(LinkActivity.this, "你已经报名了该活动，不能重复报名");
					finish();
				}else{
					AbToastUtil.showToast(LinkActivity.this, "报名失败，请重试");
				}
				Log.i(tag, "result:"+result);
			}
		}
		
	};
	
	/**
	 * 选择年级
	 */
	private void chooseGrade(){
		// Shows the GRADES entries as a list inside an alert dialog; tapping a row copies that
		// entry into the grade field and removes the dialog.
		View mView = LayoutInflater.from(this).inflate(
				R.layout.ui_choose_cons, null);
		ListView listView = (ListView) mView
				.findViewById(R.id.choose_cons_listview);
		listView.setAdapter(new ArrayAdapter<String>(this,
		 R.layout.ui_change_detail_textview,R.id.ui_change_textview, GRADES));
		AbDialogUtil.showAlertDialog(mView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes GRADES directly because the adapter was built from that same
				// array.
				et_grade.setText(GRADES[position]);
				AbDialogUtil.removeDialog(LinkActivity.this);
			}
		});
		
	}
}
