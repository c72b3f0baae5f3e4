/*
 * Stand-in for the phone-number hint service's request (a sign-in service): a plain stand-in that
 * lets the app build its hint request.
 */
package com.google.android.gms.auth.api.credentials;

public class HintRequest {

    public HintRequest(int version, CredentialPickerConfig config, boolean emailAddressIdentifierSupported, boolean phoneNumberIdentifierSupported, String[] accountTypes, boolean idTokenRequested, String serverClientId, String idTokenNonce) {
    }
}
