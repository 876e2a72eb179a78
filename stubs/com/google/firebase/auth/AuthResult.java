/*
 * Stand-in for Firebase Auth's sign-in result: no real sign-in service is reachable here. It holds
 * the user that the stand-in FirebaseAuth signed in.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
