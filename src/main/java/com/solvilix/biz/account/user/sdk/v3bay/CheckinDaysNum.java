/*
 * Check-in day count from the checkin-days endpoint; 0 if absent.
 */
package com.solvilix.biz.account.user.sdk.v3bay;

public class CheckinDaysNum {

    private int checkinDaysNum;

    public int getCheckinDaysNum() {
        return checkinDaysNum;
    }
}
