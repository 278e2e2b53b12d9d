/*
 * Plain stand-in for Firebase Authentication, a sign-in service that can't be had here. The
 * signed-in user's uid comes from the system property firebase.uid; without it nobody is signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.uid");
        return uid == null ? null : new FirebaseUser(uid);
    }
}
