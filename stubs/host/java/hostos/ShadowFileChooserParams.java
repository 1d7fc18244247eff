// Stand-in for the device's WebView provider behind WebChromeClient.FileChooserParams.parseResult (see below).
package hostos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider behind WebChromeClient.FileChooserParams.parseResult,
 * which Robolectric lacks (it throws UnsupportedOperationException); ChatwootActivity hands the picked
 * file to the page with it. As on a device: RESULT_OK with a data URI gives an array holding that URI,
 * anything else gives null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
