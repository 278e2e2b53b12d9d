/*
 * The launcher starts two independent jobs. If someone is signed in, it starts an asynchronous
 * read of Usuario/<uid> into Common.currentUser. It also checks the session preferences and opens
 * verdestino when they record an ongoing trip. The read does not block the start, so verdestino
 * may open before currentUser is set.
 */
package com.pelvara.peru.usuario;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvara.peru.usuario.Common.Common;
import com.pelvara.peru.usuario.Model.User;

/**
 * The launcher: loads the signed-in passenger and goes back to a trip under way.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser usuario = FirebaseAuth.getInstance().getCurrentUser();
        if (usuario != null) {
            // This read is asynchronous: currentUser keeps its earlier value, possibly null, until
            // the callback runs on the main thread.
            FirebaseDatabase.getInstance().getReference("Usuario").child(usuario.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // If there is no record at this path, getValue gives null and
                            // currentUser becomes null.
                            Common.currentUser = dataSnapshot.getValue(User.class);
                        }

                        // On a cancelled read, currentUser is left unchanged.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
        // Mode 0 is MODE_PRIVATE. A missing position key reads as 0, so nothing is opened.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(global.nameSesion, 0);
        // Position 3 means a trip is under way: its screen opens again.
        if (pref.getInt(getString(R.string.posicion), 0) == 3) {
            // The launcher does not finish itself after starting the trip screen.
            startActivity(new Intent(this, verdestino.class));
        }
    }
}
