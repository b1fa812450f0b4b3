package app.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

	
	/**
	 * showAsError colours the message red through the toast's default view.
	 */
	public static void showToast(String msg, boolean showAsError, Context context) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		if (showAsError && toast.getView() != null) {
		    // getView is null for text toasts on Android 11+, which then show uncoloured.
		    TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
		    tv.setTextColor(Color.RED);
		}
		toast.show();
	}

}
