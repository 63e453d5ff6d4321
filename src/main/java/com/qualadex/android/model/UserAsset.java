/*
 * Gson model of the user. The exposed fields (id, email, first name, authentication token and
 * sign-in count) go to and from JSON through BaseSerializer. The password and the sign-in tokens
 * live only in memory, where they are used to build sign-in and sign-up requests. There are
 * setters for those values and for email and first name, but not for id, token or sign-in count,
 * which only come from parsed JSON.
 */
package com.qualadex.android.model;

import com.google.gson.annotations.Expose;
import com.qualadex.android.model.user.BaseSerializer;

/**
 * The signed-in user as the backend returns it. The password and the sign-in tokens are not
 * exposed, so they are never stored.
 */
public class UserAsset extends BaseSerializer {

    @Expose
    private int id;

    @Expose
    private String email;

    @Expose
    private String first_name;

    /**
     * UserUtils.updatePassword sends this as the bearer token.
     */
    @Expose
    private String authentication_token;

    @Expose
    private int sign_in_count;

    private String mPassword;
    private String mFacebookAuthenticationToken;
    private String mGoogleAuthenticationToken;
    private String mAdminLoginToken;

    public String getAdminLoginToken() {
        return mAdminLoginToken;
    }

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookAuthenticationToken() {
        return mFacebookAuthenticationToken;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getGoogleAuthenticationToken() {
        return mGoogleAuthenticationToken;
    }

    public int getId() {
        return id;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getSignInCount() {
        return sign_in_count;
    }

    public void setAdminLoginToken(String adminLoginToken) {
        mAdminLoginToken = adminLoginToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookAuthenticationToken(String facebookAuthenticationToken) {
        mFacebookAuthenticationToken = facebookAuthenticationToken;
    }

    public void setFirstName(String firstName) {
        first_name = firstName;
    }

    public void setGoogleAuthenticationToken(String googleAuthenticationToken) {
        mGoogleAuthenticationToken = googleAuthenticationToken;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
