/*
 * Packages a JVerify login request with its trackName so the same login can be run again later
 * through the StateCallback interface.
 */
package com.solvilix.biz.account.user.single;

import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;

import callbacks.StateCallback;

public final class JVerifyLoginAction implements StateCallback {

	public final HomeSection homeSection;
	public final JVerifyAccountRequest request;
	public final String trackName;
	/**
	 * invoke hands the request and trackName to loginWithJVerify again.
	 */
	public JVerifyLoginAction(HomeSection homeSection, JVerifyAccountRequest request, String trackName) {
		this.homeSection = homeSection;
		this.request = request;
		this.trackName = trackName;
	}

	@Override
	public final void invoke() {
		// Uses the stored values unchanged, so each invoke repeats exactly the original call.
		homeSection.loginWithJVerify(request, trackName);
	}

}
