// Stands in for Facebook's login dialog page (m.facebook.com/v6.0/dialog/oauth, loaded by the SDK's WebDialog): it
// answers the way the page does once the user taps "Continue" — a 302 to the dialog's redirect_uri carrying the folder
// user's access token, the granted permissions (public_profile + the requested scope) and the signed_request (whose
// standard-Base64 payload holds user_id), state echoed. See /work/shared/build/FACEBOOK.md §3.
package stubs.facebook;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class LoginPage
{
	static void answer(GraphServer server, HttpExchange exchange, Map<String, String> query) throws IOException, JSONException
	{
		Set<String> granted = new LinkedHashSet<>();
		granted.add("public_profile");
		for (String scope : query.getOrDefault("scope", "").split(","))
		{
			if (!scope.trim().isEmpty())
				granted.add(scope.trim());
		}
		String payload = Base64.getEncoder().encodeToString(new JSONObject().put("algorithm", "HMAC-SHA256")
				.put("issued_at", System.currentTimeMillis() / 1000).put("user_id", server.getUserId())
				.toString().getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(GraphServer.sha(payload));
		String location = query.get("redirect_uri") + "#access_token=" + server.getToken() + "&expires_in=5183999"
				+ "&granted_scopes=" + URLEncoder.encode(String.join(",", granted), "UTF-8") + "&denied_scopes="
				+ "&graph_domain=facebook&signed_request=" + URLEncoder.encode(signature + "." + payload, "UTF-8")
				+ "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8");
		exchange.getResponseHeaders().set("Location", location);
		GraphServer.send(exchange, 302, "text/html", new byte[0]);
	}
}
