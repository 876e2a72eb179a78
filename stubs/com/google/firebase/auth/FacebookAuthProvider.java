/*
 * Stand-in for Firebase Auth's Facebook provider: no real sign-in service is reachable here. It
 * wraps the Facebook access token in a credential for the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
