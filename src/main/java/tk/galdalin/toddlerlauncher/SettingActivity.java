/*
 * Shows the settings list and turns each tapped row into one action: opening AddAppsActivity or
 * SetAlertActivity, rewriting the password and recovery question in the shared preferences,
 * listing saved day logs from DatabaseManager so one can be opened in UseReportDetailsActivity,
 * picking a plan length that is handed to ListenerService, or showing the about text. Rows are
 * matched to MainActivity's MENU_ constants by offset. The plan dialog reaches itself through the
 * dialog field, which is set before the dialog is shown.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.List;

import tk.galdalin.toddlerlauncher.db.DatabaseManager;
import tk.galdalin.toddlerlauncher.model.UseList;

/**
 * Settings screen behind the password: one item for each of MainActivity's MENU_ADD_APP ...
 * MENU_ABOUT, in that order.
 */
public class SettingActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Row order here is the dispatch order: onItemClick adds MENU_ADD_APP to the row position, so
	 * each label must sit at its constant's offset from MENU_ADD_APP.
	 */
	private static final String[] ITEMS = { "添加应用", "修改密码", "使用报告", "休息提醒", "使用时长", "关于" };

	// The plan choices in the order of their minutes: button0 is no limit, then 30 more each.
	private static final int[] PLAN_BUTTONS = { R.id.button0, R.id.button30, R.id.button60, R.id.button90,
			R.id.button120, R.id.button150, R.id.button180, R.id.button210, R.id.button240 };

	private SharedPreferences settings;
	/**
	 * Holds the plan dialog, kept as a field because its check listener is built before the dialog
	 * exists; each setPlanTime call replaces it.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);
		settings = getSharedPreferences(Config.CONFIG_FILE_NAME, MODE_PRIVATE);
		ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ITEMS));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 becomes MENU_ADD_APP and each later row one more, so this relies on the MENU_
		// values used below running consecutively.
		switch (position + MainActivity.MENU_ADD_APP) {
		case MainActivity.MENU_ADD_APP:
			startActivity(new Intent(this, AddAppsActivity.class));
			break;
		case MainActivity.MENU_ALTER_PASS:
			alterPass();
			break;
		case MainActivity.MENU_USE_REPORT:
			useReport();
			break;
		case MainActivity.MENU_LSET_ALERT:
			startActivity(new Intent(this, SetAlertActivity.class));
			break;
		case MainActivity.MENU_LIMIT:
			setPlanTime();
			break;
		case MainActivity.MENU_ABOUT:
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.about)
					.setPositiveButton("确定", null).show();
			break;
		default:
			break;
		}
	}

	private void alterPass() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText pass = new EditText(this);
		pass.setHint("新密码");
		final EditText question = new EditText(this);
		question.setHint("密保问题");
		final EditText answer = new EditText(this);
		answer.setHint("密保答案");
		layout.addView(pass);
		layout.addView(question);
		layout.addView(answer);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("修改密码");
		alert.setView(layout);
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the password is checked; an empty question or answer is saved as it is. The
				// dialog closes on its positive button even after the early return, so a rejected
				// entry has to be typed again.
				String newpass = pass.getText().toString().trim();
				if (TextUtils.isEmpty(newpass)) {
					Toast.makeText(SettingActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The answer is trimmed like the input it is compared with when the password is
				// forgotten.
				settings.edit().putString(Config.PASSWORD, newpass)
						.putString(Config.PASS_QUESTION, question.getText().toString())
						.putString(Config.PASS_ANSWER, answer.getText().toString().trim()).commit();
				Toast.makeText(SettingActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
			}
		});
		alert.setNegativeButton("取消", null);
		alert.show();
	}

	private void useReport() {
		final List<UseList> lists = DatabaseManager.getInstance(this).getAllUseLists();
		// Null and empty both mean that nothing has been recorded yet.
		if (lists == null || lists.isEmpty()) {
			Toast.makeText(this, "还没有使用记录", Toast.LENGTH_SHORT).show();
			return;
		}
		// names keeps the order of lists, so the index the dialog reports picks the matching
		// UseList and its id.
		String[] names = new String[lists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = lists.get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle("使用报告").setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SettingActivity.this, UseReportDetailsActivity.class);
				intent.putExtra("uselistid", lists.get(which).getId());
				startActivity(intent);
			}
		}).show();
	}

	private void setPlanTime() {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_setting_plan_time, null);
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < PLAN_BUTTONS.length; i++) {
					if (PLAN_BUTTONS[i] == checkedId) {
						// Index i stands for i * 30 minutes in ms: button90 is index 3, giving 3 *
						// 30 * 60 * 1000 = 5,400,000.
						ListenerService.actionStartPlan(SettingActivity.this, i * 30 * 60 * 1000L);
					}
				}
				// Dismisses on any change, including an id outside PLAN_BUTTONS, which starts no
				// plan.
				dialog.dismiss();
			}
		});
		dialog = new AlertDialog.Builder(this).setTitle("使用时长").setView(view).create();
		dialog.show();
	}
}
