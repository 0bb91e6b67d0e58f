package stubs.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.bravazo.gfolio.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host stand-ins with the real Facebook SDK and no app code: login (cancel, then continue), paged albums, photos, errors. */
@RunWith(RobolectricTestRunner.class)
public class FacebookStandInsTest
{
	/** A caller as an app has one: a LoginButton whose results go through a CallbackManager */
	public static class Caller extends Activity implements FacebookCallback<LoginResult>
	{
		final CallbackManager m_callbackManager = CallbackManager.Factory.create();
		LoginButton m_loginButton;
		String m_outcome;
		LoginResult m_result;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			m_loginButton = new LoginButton(this);
			m_loginButton.setPermissions("user_photos", "user_videos");
			m_loginButton.registerCallback(m_callbackManager, this);
			setContentView(m_loginButton);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			m_callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		public void onSuccess(LoginResult result)
		{
			m_outcome = "success";
			m_result = result;
		}

		public void onCancel()
		{
			m_outcome = "cancel";
		}

		public void onError(FacebookException error)
		{
			m_outcome = "error " + error;
		}
	}

	@Test
	public void loginThenPagedAlbumsPhotosAndErrors() throws Throwable
	{
		Application app = RuntimeEnvironment.getApplication();
		GraphServer server = GraphServer.start(new File("stubs/sample"), app.getString(R.string.facebook_app_id));
		try
		{
			FacebookPhone.start(app);
			Caller caller = Robolectric.buildActivity(Caller.class).setup().get();

			caller.m_loginButton.performClick();
			FacebookPhone.cancel(caller);
			assertEquals("cancel", caller.m_outcome);

			caller.m_loginButton.performClick();
			FacebookPhone.login(caller);
			assertEquals("success", caller.m_outcome);
			AccessToken token = caller.m_result.getAccessToken();
			assertEquals(server.getUserId(), token.getUserId());
			assertTrue(caller.m_result.getRecentlyGrantedPermissions().contains("user_photos"));
			assertTrue(caller.m_result.getRecentlyGrantedPermissions().contains("user_videos"));
			assertEquals(token, AccessToken.getCurrentAccessToken());

			// the albums, two a page, as the app asks for them
			GraphRequest request = new GraphRequest(token, "/me/albums");
			Bundle parameters = new Bundle();
			parameters.putString("fields", "can_upload,count,cover_photo,created_time,description,name,updated_time");
			parameters.putString("limit", "2");
			request.setParameters(parameters);
			GraphResponse first = request.executeAndWait();
			JSONArray albums = first.getJSONObject().getJSONArray("data");
			assertEquals(2, albums.length());
			assertEquals("Beach", albums.getJSONObject(0).getString("name"));
			assertEquals(2, albums.getJSONObject(0).getInt("count"));
			assertEquals("Garden", albums.getJSONObject(1).getString("name"));
			GraphResponse second = first.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT).executeAndWait();
			assertEquals("Mountains", second.getJSONObject().getJSONArray("data").getJSONObject(0).getString("name"));
			assertEquals(1, second.getJSONObject().getJSONArray("data").length());
			assertNull(second.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT));

			// the Beach album's photos: the cover first, each with its sizes; a smaller size is served scaled
			JSONObject beach = albums.getJSONObject(0);
			request = new GraphRequest(token, "/" + beach.getString("id") + "/photos");
			parameters = new Bundle();
			parameters.putString("fields", "can_delete,created_time,name,width,height,images,updated_time");
			request.setParameters(parameters);
			JSONArray photos = request.executeAndWait().getJSONObject().getJSONArray("data");
			assertEquals(2, photos.length());
			assertEquals(beach.getJSONObject("cover_photo").getString("id"), photos.getJSONObject(0).getString("id"));
			JSONObject harbour = photos.getJSONObject(1);
			assertEquals("Harbour", harbour.getString("name"));
			assertEquals(160, harbour.getInt("width"));
			JSONObject small = harbour.getJSONArray("images").getJSONObject(1);
			assertEquals(130, small.getInt("width"));
			try (InputStream in = new URL(small.getString("source")).openStream())
			{
				assertEquals(98, BitmapFactory.decodeStream(in).getHeight());
			}

			// the video, with its source
			request = new GraphRequest(token, "/me/videos");
			parameters = new Bundle();
			parameters.putString("fields", "source,title,created_time,description,updated_time,thumbnails");
			request.setParameters(parameters);
			JSONObject video = request.executeAndWait().getJSONObject().getJSONArray("data").getJSONObject(0);
			assertEquals("Waves", video.getString("title"));
			assertTrue(video.getString("source").startsWith(server.getUrl()));

			// an unknown object, an unknown token
			assertEquals(100, new GraphRequest(token, "/123/photos").executeAndWait().getError().getErrorCode());
			AccessToken unknown = new AccessToken("EAAunknown", token.getApplicationId(), token.getUserId(), null, null, null, null, null, null, null);
			GraphResponse refused = new GraphRequest(unknown, "/me/albums").executeAndWait();
			assertEquals(190, refused.getError().getErrorCode());
			assertEquals("OAuthException", refused.getError().getErrorType());
		}
		finally
		{
			server.stop();
		}
	}
}
