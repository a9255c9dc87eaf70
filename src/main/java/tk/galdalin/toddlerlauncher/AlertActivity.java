/*
 * Shows a one-button reminder screen whose text comes from ALERT_MESSAGE in the CONFIG_FILE_NAME
 * preferences; pressing the button finishes it.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlertActivity extends Activity {
    private Button mButton;
	private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_alert);
        mButton = (Button)findViewById(R.id.alertok);
		mButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertActivity.this.finish();
		}
         });
		 // The fixed default text is used whenever no message has been stored under ALERT_MESSAGE.
		 String message = getSharedPreferences(Config.CONFIG_FILE_NAME, Context.MODE_PRIVATE)
				 .getString(Config.ALERT_MESSAGE, "玩了很久了，注意休息！");
		 mTextView = (TextView)findViewById(R.id.alertmessage);
		 mTextView.setText(message);
    }

    @Override
    public void onAttachedToWindow() {
        // The window is already added here, and Android 4.0 and later throw when its type changes,
        // so only older versions take it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }
}
