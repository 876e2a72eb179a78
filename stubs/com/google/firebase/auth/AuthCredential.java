/*
 * Stand-in for Firebase Auth's provider credential: no real sign-in service is reachable here. It
 * carries only the provider id and the token that the provider's sign-in handed out;
 * FirebaseAuth.signInWithCredential derives the user from them.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
