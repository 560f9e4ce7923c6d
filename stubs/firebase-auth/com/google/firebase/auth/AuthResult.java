// Stand-in for the sign-in service's library, which no registry serves: see README.
package com.google.firebase.auth;

/** The outcome of a successful sign-in or sign-up. */
public interface AuthResult {
}
