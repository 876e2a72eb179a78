/*
 * Stand-in for Firebase Auth's signed-in user: no real sign-in service is reachable here. A
 * credential carries only a token, so the stand-in knows the user's uid and no profile: display
 * name, email and photo are null, as they are for a real account that has none.
 */
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * The profile of each provider the user signed in with. The stand-in knows one profile, this
     * one.
     */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }
}
