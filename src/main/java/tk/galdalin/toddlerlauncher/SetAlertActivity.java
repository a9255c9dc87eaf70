/*
 * Screen for turning a repeating reminder on or off, choosing its interval from preset minute
 * values and entering its message, all kept in the private SharedPreferences file
 * "config_file_name". The in-memory isOpen flag decides which controls respond. Turning it off
 * saves and stops ListenerService at once, while turning it on takes effect only when OK is
 * pressed with both a saved interval and a non-empty message. Interval choices are committed to
 * preferences as soon as they are picked, and OK reads the interval back from there before
 * starting the service.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

public class SetAlertActivity extends Activity implements OnClickListener {

	private View alert_interval;
	private Button alert_ok;
	private Button alert_cancel;
	private EditText alert_message;
	private ImageView mBack;
	private ImageView alert_swtich;
	/**
	 * Switch state as shown on screen, seeded from alert_switch (default false). It can differ
	 * from the stored value until OK is pressed or the switch is turned off.
	 */
	private boolean isOpen;
	private SharedPreferences settings;
	/**
	 * Interval in milliseconds; the largest preset, 90 minutes, is 5,400,000 and fits an int.
	 */
	private int interval_time;
	private TextView alert_interval_text;
	/**
	 * Kept so the radio listener can dismiss the dialog that setIntervalTime creates.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_set_alert);
		settings = getSharedPreferences("config_file_name",
				Context.MODE_PRIVATE);
		isOpen = settings.getBoolean("alert_switch", false);

		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.notice_back);
		mBack.setOnClickListener(this);
		alert_swtich = (ImageView) findViewById(R.id.alert_switch);
		alert_swtich.setOnClickListener(this);
		alert_interval = findViewById(R.id.alert_interval);
		alert_interval.setOnClickListener(this);
		alert_interval_text = (TextView) findViewById(R.id.alert_interval_text);
		alert_message = (EditText) findViewById(R.id.alert_message);
		alert_ok = (Button) findViewById(R.id.alert_ok);
		alert_ok.setOnClickListener(this);
		alert_cancel = (Button) findViewById(R.id.alert_cancel);
		alert_cancel.setOnClickListener(this);

		String message = settings.getString("alert_message", "");
		alert_message.setText(message);
		// Stored milliseconds become whole minutes by integer division, e.g. 2,700,000 / 1000 / 60
		// = 45; with no saved interval the label shows 0.
		int time = (int) (settings.getLong("alert_interval", 0) / 1000 / 60);
		alert_interval_text.setText(time + " 分钟");

		// When off, the interval row and OK stop responding and the message box is hidden;
		// alertSwitch applies the same two states.
		if (isOpen) {
			alert_swtich.setImageResource(R.drawable.on);
			alert_interval.setClickable(true);
			alert_message.setVisibility(View.VISIBLE);
			alert_ok.setClickable(true);
		} else {
			alert_swtich.setImageResource(R.drawable.off);
			alert_interval.setClickable(false);
			alert_message.setVisibility(View.GONE);
			alert_ok.setClickable(false);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notice_back:
			this.finish();
			break;
		case R.id.alert_switch:
			alertSwitch();
			break;
		case R.id.alert_interval:
			setIntervalTime();
			break;
		case R.id.alert_ok:
			alertOk();
			break;
		case R.id.alert_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void alertOk() {
		String message = alert_message.getText().toString();
		// With the switch off, OK just closes, since switching off already saved the state and
		// stopped the service.
		if (!isOpen) {
			this.finish();
		} else {
			// The interval comes from preferences rather than interval_time, so a value saved on
			// an earlier visit still counts when no preset is picked now.
			long interv = settings.getLong("alert_interval", 0);
			if (interv <= 0 || TextUtils.isEmpty(message)) {
				Toast.makeText(this, "请先设置时间间隔/提示信息 ", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Each edit commits synchronously before the service is started with the interval.
			settings.edit().putString("alert_message", message).commit();
			settings.edit().putBoolean("alert_switch", true).commit();
			ListenerService.actionStartLest(this, interv);
			this.finish();
		}
	}

	private void alertSwitch() {
		// Turning on changes only the screen and isOpen; nothing is stored until OK passes its
		// checks.
		if (!isOpen) {
			alert_swtich.setImageResource(R.drawable.on);
			alert_interval.setClickable(true);
			alert_message.setVisibility(View.VISIBLE);
			alert_ok.setClickable(true);
			isOpen = true;
		} else {
			alert_swtich.setImageResource(R.drawable.off);
			alert_interval.setClickable(false);
			alert_message.setVisibility(View.GONE);
			alert_ok.setClickable(false);
			isOpen = false;
			// Turning off is saved and stops the service at once, without waiting for OK.
			settings.edit().putBoolean("alert_switch", false).commit();
			ListenerService.actionStopLest(this);
		}
	}

	private void setIntervalTime() {
		final Builder alert = new AlertDialog.Builder(this);
		final LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(
				R.layout.layout_setting_interval_time, null);
		RadioGroup radioGroup = (RadioGroup) convertView
				.findViewById(R.id.radio_group);
		// button0 starts checked and has no case below, so picking any preset fires the listener;
		// tapping the already checked button would not.
		radioGroup.check(R.id.button0);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.button15:
					// 15 * 60 * 1000 = 900,000 ms. Every case saves at once, updates the label and
					// closes the dialog, so the choice stands even if the screen is later
					// cancelled.
					interval_time = 15 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("15 分钟");
					dialog.dismiss();
					break;
				case R.id.button30:
					interval_time = 30 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("30分钟");
					dialog.dismiss();
					break;
				case R.id.button45:
					interval_time = 45 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("45分钟");
					dialog.dismiss();
					break;
				case R.id.button60:
					interval_time = 60 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("60 分钟");
					dialog.dismiss();
					break;
				case R.id.button75:
					interval_time = 75 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("75 分钟");
					dialog.dismiss();
					break;
				case R.id.button90:
					interval_time = 90 * 60 * 1000;
					settings.edit().putLong("alert_interval", interval_time)
							.commit();
					alert_interval_text.setText("90 分钟");
					dialog.dismiss();
					break;

				default:
					break;
				}

			}
		});
		alert.setTitle("设置时间间隔");
		alert.setView(convertView);
		// dialog is assigned before show, so it is set by the time the listener calls dismiss.
		dialog = alert.create();
		dialog.show();
	}

	@Override
	public void onAttachedToWindow() {
		Window window = this.getWindow();
		// The window is already added here, and Android 4.0 and later throw when its type changes,
		// so only older versions take the keyguard dialog type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

}
