package com.solvilix.biz.account.user.http.v3bay.model;

/**
 * Whether the server lets this user try one-click (carrier) login.
 */
public class OneClickGrayScale {

    public boolean mobEnabled;
}
