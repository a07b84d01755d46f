// Stand-in for the MIUI platform class miui.webkit.WebViewClient: only the members this app calls.
package miui.webkit;

/**
 * The platform WebViewClient; the app overrides only its framework members.
 */
public class WebViewClient extends android.webkit.WebViewClient {
}
