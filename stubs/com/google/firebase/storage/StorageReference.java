/*
 * Plain stand-in for Firebase Storage (see FirebaseStorage): a reference to the root.
 */
package com.google.firebase.storage;

public class StorageReference {
}
