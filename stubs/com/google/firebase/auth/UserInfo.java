/*
 * Stand-in for Firebase Auth's user profile interface: no real sign-in service is reachable here.
 * It names the profile fields the app reads.
 */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();
}
