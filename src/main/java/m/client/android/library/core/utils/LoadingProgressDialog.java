package m.client.android.library.core.utils;

import android.app.Dialog;
import android.content.Context;

import com.zenmedor.wellness.R;

/**
 * The loading indicator shown while a screen opens or a request runs.
 */
public class LoadingProgressDialog extends Dialog {

	public LoadingProgressDialog(Context context) {
		super(context, R.style.newdialog);
		setContentView(R.layout.core_progressdialoglayout);
		setCancelable(false);
	}
}
