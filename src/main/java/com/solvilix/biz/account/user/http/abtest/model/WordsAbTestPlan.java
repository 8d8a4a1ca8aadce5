package com.solvilix.biz.account.user.http.abtest.model;

/**
 * The plan an A/B test assigns to the user.
 */
public class WordsAbTestPlan {

    public String userTestPlan;

    /** The plan used when the test gives none: the control, "visible". */
    public static WordsAbTestPlan createDefault() {
        WordsAbTestPlan plan = new WordsAbTestPlan();
        plan.userTestPlan = "visible";
        return plan;
    }
}
