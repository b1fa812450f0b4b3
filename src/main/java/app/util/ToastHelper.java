package app.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

	
	/**
	 * showAsError colours the message red through the toast's default view.
	 */
	public static void showToast(String msg, boolean showAsError, Context context) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		if (showAsError) {
		    // Relies on getView returning the platform layout with android.R.id.message; a null
		    // view or a missing id here throws.
		    TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
		    tv.setTextColor(0xffff0000);
		}
		toast.show();
	}

}
