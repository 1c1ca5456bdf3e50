// Stand-in for the sign-in screens of FirebaseUI Auth (FirebaseUI is not served by Maven Central).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Shows nothing: signs in the local account of the stand-in FirebaseAuth and finishes with
 * RESULT_OK. Needs a manifest entry:
 * {@code <activity android:name="com.firebase.ui.auth.SignInActivity" android:exported="false"
 * android:theme="@android:style/Theme.NoDisplay" />}
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().signInLocalUser();
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_UID, user.getUid()));
        finish();
    }
}
