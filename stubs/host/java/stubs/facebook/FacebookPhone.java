// Stands in for the phone's part around the Facebook SDK under Robolectric: what Android does at an app's start for the
// SDK (its content provider, the INTERNET permission, the network via stubs.host.LocalHosts, an advertising-id service
// that is absent, as is the Play Store's review service; the shared storage mounted as on a phone, where the app keeps
// its picture cache) and what the phone and its user do in a login — the SDK's FacebookActivity started, its WebDialog
// showing Facebook's login page (LoginPage), the page's redirect handed back to the WebView, the result delivered to
// the caller. See /work/shared/build/FACEBOOK.md §2-3.
package stubs.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.bravazo.gfolio.operations.Bravazo;

import stubs.host.LocalHosts;

public class FacebookPhone
{
	/** The SDK's start as Android would do it for the app (FacebookInitProvider), logged out (§2) */
	public static void start(Application app)
	{
		LocalHosts.install();
		ShadowApplication shadow = shadowOf(app);
		shadow.grantPermissions(Manifest.permission.INTERNET);
		// no Play services: the advertising-id service the SDK binds to is not there (else two SDK threads wait forever)
		shadow.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// no Play Store either: Play's in-app review service can't be bound (else its task never completes)
		shadow.declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
		// Robolectric's shared storage starts "removed"; a phone's is mounted (the app's image cache lives there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
		// the SDK's state outlives a test in one sandbox: a click with a live token would log out instead
		LoginManager.getInstance().logOut();
		// so does the app's: a new process has no Bravazo yet (the last one holds an earlier app and server)
		Bravazo.INSTANCE = null;
		idle();
	}

	/** Right after loginButton.performClick() on caller: the user taps "Continue" on the login page; returns after the callback ran */
	public static void login(Activity caller) throws IOException
	{
		complete(caller, false);
	}

	/** Right after loginButton.performClick() on caller: the user taps "Cancel" on the login page */
	public static void cancel(Activity caller) throws IOException
	{
		complete(caller, true);
	}

	private static void complete(Activity caller, boolean cancel) throws IOException
	{
		// 1-2. the SDK's FacebookActivity, started for a result by the caller
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, started.intent);
		shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		controller.setup();
		idle();
		// 3. its WebDialog has loaded the login page's URL
		WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		String url = shadowOf(webView).getLastLoadedUrl();
		// 4. the page answers with a redirect (Cancel: the page's own redirect for a refusal)
		String location;
		if (cancel)
			location = Uri.parse(url).getQueryParameter("redirect_uri") + "?error=access_denied&error_code=200&error_reason=user_denied#_=_";
		else
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			location = connection.getHeaderField("Location");
			connection.disconnect();
		}
		// 5. the WebView hands the redirect to the SDK's client: FacebookActivity finishes
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		idle();
		// 6. the result goes back to the caller's onActivityResult (CallbackManager -> FacebookCallback)
		ShadowActivity facebook = shadowOf(controller.get());
		shadowOf(caller).receiveResult(started.intent, facebook.getResultCode(), facebook.getResultIntent());
		idle();
	}

	private static WebView findWebView(View view)
	{
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
