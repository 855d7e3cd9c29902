/*
 * Builds the landscape settings layout: only the shared back row from
 * SrecMyProfileLand.createBackButton, labelled with the srec_back string, at the top left of the
 * RelativeLayout; backButton is public for outside access.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mob.tools.utils.R;

/** The profile's settings page in landscape: a back button at top left. */
public class SrecProfileConfigLand extends RelativeLayout {

	public LinearLayout backButton;

	public SrecProfileConfigLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecProfileConfigLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecProfileConfigLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		TextView backText = new TextView(context);
		backButton = SrecMyProfileLand.createBackButton(context, backText);
		// The label can be set after the row is built, because the row holds this same TextView.
		backText.setText(R.getStringRes(context, "srec_back"));
		addView(backButton);
	}

}
