/*
 * Shows a list of help questions and, when one is tapped, opens a dialog with the matching answer.
 * setAdapter binds BelveRiaData.LIST_QUES_HELP to the rows. The click listener uses the tapped
 * position to index BelveRiaData.LIST_ANS_HELP, so the two arrays must keep the same order and the
 * answer array must be at least as long. The back view's callback closes the activity.
 */
package com.belveria.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.belveria.R;
import com.belveria.ui.BackView;
import com.belveria.utils.BelveRiaData;

public class UseHelpActivity extends AbActivity{

	private ListView lv_list;
	private BackView bv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_help);
		
		initView();
		setEven();
		setAdapter();
	}
	
	protected void initView() {
		lv_list=(ListView)findViewById(R.id.help_lv_list);
		bv=(BackView)findViewById(R.id.help_bv_view);
	}
	private void setEven(){
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position , long id) {
				showHelp(BelveRiaData.LIST_ANS_HELP[position]);
			}
		});
		bv.setBackInter(new BackView.BackViewInter() {
			@Override
			public void Backfinsh() {
				UseHelpActivity.this.finish();
			}
		});
	}
	private void setAdapter(){
		BaseAdapter mAdapter=new ArrayAdapter<String>(this,R.layout.model_help,R.id.model_help_tv,BelveRiaData.LIST_QUES_HELP);
		lv_list.setAdapter(mAdapter);
	}
	private void showHelp(String text){
		// The text and the close listener are set on the same view object that is handed to the
		// dialog, after the dialog is shown.
		View ui_help = LayoutInflater.from(this).inflate(R.layout.ui_show_help, null);
		AbDialogUtil.showAlertDialog(ui_help);
		TextView tv=(TextView) ui_help.findViewById(R.id.ui_show_help_tv);
		ImageView iv=(ImageView) ui_help.findViewById(R.id.ui_show_help_iv);
		tv.setText(text);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close image removes the dialog through AbDialogUtil, using this activity.
				AbDialogUtil.removeDialog(UseHelpActivity.this);
			}
		});
	}
}
