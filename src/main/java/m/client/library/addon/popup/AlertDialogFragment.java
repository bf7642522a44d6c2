/*
 * Lets a page show an AlertDialog as a DialogFragment. The nested Builder collects the dialog's
 * content and cancel settings on an AlertDialog.Builder. Its show() makes a fragment, hands it
 * that builder and the cancel listener, and shows it. onCreateDialog then builds the dialog from
 * the handed-over builder. A fragment the system recreates has no builder, so it closes itself.
 */
package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A page's popup as a dialog fragment: an AlertDialog set up through its Builder.
 */
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Set only by Builder.show; null in a fragment the system creates through the empty
	 * constructor.
	 */
	private AlertDialog.Builder builder = null;
	private DialogInterface.OnCancelListener cancelListener = null;

	/**
	 * The system needs this public no-argument constructor to recreate the fragment.
	 */
	public AlertDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (builder == null) {
			// recreated by the system without the page's popup: close it
			dismissAllowingStateLoss();
			// Still returns a plain Dialog, since this method must return one even while the
			// fragment is being dismissed.
			return super.onCreateDialog(savedInstanceState);
		}
		// Each call creates a fresh AlertDialog from the same builder.
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// DialogFragment's own cancel handling runs before the page's listener; a null listener
		// means none was set.
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	/** Collects the popup's parts; show() puts it on screen. */
	public static class Builder {

		private final AlertDialog.Builder builder;
		private DialogInterface.OnCancelListener cancelListener = null;
		/**
		 * Starts true, so the popup can be cancelled unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;

		public Builder(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNeutralButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			builder.setSingleChoiceItems(items, checkedItem, listener);
			return this;
		}

		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
			builder.setMultiChoiceItems(items, checkedItems, listener);
			return this;
		}

		/** The last listener set is the one called. */
		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialogFragment show(FragmentManager manager, String tag) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.builder = builder;
			fragment.cancelListener = cancelListener;
			// Set on the fragment rather than on the AlertDialog.Builder, because DialogFragment
			// applies its own cancelable flag to the dialog it shows.
			fragment.setCancelable(cancelable);
			fragment.show(manager, tag);
			return fragment;
		}
	}
}
