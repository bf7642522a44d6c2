/*
 * Extends AbstractInterface with two abstract hooks a plugin must implement: one taking the plugin
 * Activity, one taking a request code, result code and string return value.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface extends AbstractInterface {


    public PluginInterface(AbstractActivity callerObject, WebView webview) {
        super(callerObject, webview);
    }

    public abstract void onPluginCreate(Activity pluginObject);

    public abstract void onPluginActivityResult(int reqCode, int resultCode, String returnValue);

}
