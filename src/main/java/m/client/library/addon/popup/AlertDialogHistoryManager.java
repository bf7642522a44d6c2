package m.client.library.addon.popup;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The popups of this interface that are open, process-wide.
 */
public class AlertDialogHistoryManager {

	private static final ArrayList<DialogInterface> listDialog = new ArrayList<DialogInterface>();

	public static ArrayList<DialogInterface> getListDialog() {
		return listDialog;
	}
}
