/*
 * Stand-in for Firebase Auth's signed-in user: no real sign-in service is reachable here. Its
 * profile (display name, email, photo) is what the provider gives for the credential's token, as
 * the real service takes it from the provider: a Google ID token carries it as claims ("name",
 * "email", "picture"); for a Facebook access token the real service asks Facebook's Graph API, for
 * which the stand-in reads the profile the Facebook SDK loaded for that same token (the SDK loads
 * it after the sign-in, so it is read when asked). Without a profile these are null, as they are
 * for a real account that has none.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    final String provider;
    final String token;

    FirebaseUser(String uid, String provider, String token) {
        this.uid = uid;
        this.provider = provider;
        this.token = token;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return profile("name");
    }

    @Override
    public String getEmail() {
        return profile("email");
    }

    @Override
    public Uri getPhotoUrl() {
        String picture = profile("picture");
        return picture != null ? Uri.parse(picture) : null;
    }

    /**
     * The profile of each provider the user signed in with. The stand-in knows one profile, this
     * one.
     */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    /**
     * One field of the provider's profile, in the names of Google's ID token claims.
     */
    private String profile(String field) {
        if (GoogleAuthProvider.PROVIDER_ID.equals(provider)) {
            // header.payload.signature, each base64url; the payload is the JSON of the claims
            String[] parts = token.split("\\.");
            if (parts.length < 2) {
                return null;
            }
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString(field, null);
            } catch (IllegalArgumentException | JSONException e) {
                return null;
            }
        }
        if (FacebookAuthProvider.PROVIDER_ID.equals(provider)) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Profile profile = Profile.getCurrentProfile();
            if (accessToken == null || !token.equals(accessToken.getToken()) || profile == null
                    || !profile.getId().equals(accessToken.getUserId())) {
                return null;
            }
            if (field.equals("name")) {
                return profile.getName();
            }
            if (field.equals("picture")) {
                return "https://graph.facebook.com/" + profile.getId() + "/picture";
            }
        }
        return null;
    }
}
