// Stand-in for the sign-in service's library, which no registry serves: see README.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** An account of the in-memory sign-in service. */
public class FirebaseUser {
    final String uid;
    final String email;
    String password;
    long signedInAt;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Unlike the real service, deletion succeeds without a recent sign-in.
     */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }

    /** Like the real service, a password change needs a sign-in from the last five minutes. */
    public Task<Void> updatePassword(String newPassword) {
        if (SystemClock.elapsedRealtime() - signedInAt > 5 * 60 * 1000) {
            return Tasks.forException(new Exception("This operation is sensitive and requires recent authentication. "
                    + "Log in again before retrying this request."));
        }
        password = newPassword;
        return Tasks.forResult(null);
    }
}
