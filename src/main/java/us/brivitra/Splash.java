package us.brivitra;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import us.brivitra.magician.R;
import us.brivitra.utils.LogUtil;

/**
 * Overlay view added with addContentView. At most one view is held, and it can be re-added after
 * the content is replaced.
 */
public class Splash{
	private ProgressBar myProgressBar;
	private TextView textView;

	private View splashView;
	private WindowManager.LayoutParams params;
	private MainActivity context;
	private int type = -1;

	private String convertMb(int byteCount){
		// The default locale decides the decimal separator, e.g. "1,50M".
		return String.format(Locale.getDefault(), "%.2fM", byteCount / 1024f / 1024f);
	}

	/**
	 * The activity is always updated. A new view is built only when none is present and the type
	 * differs from the last one shown; hide forgets the type, so a show after hide builds it again.
	 */
	public void show(MainActivity activity, int type){
		context = activity;
		if (type != this.type && splashView == null) {
			hide();
			this.type = type;
			// 窗口的宽度和高度
			params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 填满
			params.gravity = Gravity.FILL;
			splashView = LayoutInflater.from(activity).inflate(R.layout.splash, null);
			addToContainer(activity);
		}
	}

	/**
	 * The view is hidden before removal, and removing it from its parent lets it be added to a
	 * container again.
	 */
	private void clearView(View view){
		if (view != null) {
			view.setVisibility(View.GONE);
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}
	}

	public void hide(){
		clearView(splashView);
		splashView = null;
		type = -1;
	}

	public void addToContainer(MainActivity activity){
		activity.addContentView(splashView, params);
		myProgressBar = splashView.findViewById(R.id.gmBar);
		textView = splashView.findViewById(R.id.gmTv);
	}

	public void setUpdateFinish(){
		textView.setText(R.string.game_update_2);
	}

	/**
	 * Type 0 shows sizes, e.g. 1572864/3145728 gives "1.50M/3.00M". Other types show a percent,
	 * e.g. 50 of 200 gives "25%". The float math keeps value*100 from overflowing int.
	 */
	public void onProgress(int type, int value, int maxValue) {
		LogUtil.d("Splash", " onProgress: " + type + " -> " + value + "/" + maxValue);
		myProgressBar.setMax(maxValue);
		myProgressBar.setProgress(value);
		String progress = "";

		if (type == 0) {
			progress = convertMb(value) + "/" + convertMb(maxValue);
		}else{
			progress = (int)((float)value * 100 / maxValue) + "%";
		}

		int stringId = type == 0 ? R.string.game_update_0 : R.string.game_update_1;
		progress = context.getString(stringId) + ": " + progress;
		textView.setText(progress);
	}
}
