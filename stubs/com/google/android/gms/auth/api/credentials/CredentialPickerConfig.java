/*
 * Stand-in for the phone-number hint service's picker settings (a sign-in service): a plain
 * stand-in that lets the app build its hint request.
 */
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {

    public CredentialPickerConfig(int version, boolean showAddAccountButton, boolean showCancelButton, boolean forNewAccount, int prompt) {
    }
}
