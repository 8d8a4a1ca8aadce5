/*
 * Holds a JVerify login request, its trackName and the HomeSection to run it on, behind the
 * StateCallback interface.
 */
package com.solvilix.biz.account.user.single;

import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;

import callbacks.StateCallback;

/**
 * Same shape as JVerifyLoginAction; invoke runs the same login again.
 */
public final class JVerifyLoginAltAction implements StateCallback {

	public final HomeSection homeSection;
	public final JVerifyAccountRequest request;
	public final String trackName;
	public JVerifyLoginAltAction(HomeSection homeSection, JVerifyAccountRequest request, String trackName) {
		this.homeSection = homeSection;
		this.request = request;
		this.trackName = trackName;
	}

	@Override
	public final void invoke() {
		// Each invoke calls loginWithJVerify with the values captured at construction; nothing is
		// cleared, so it can run more than once.
		homeSection.loginWithJVerify(request, trackName);
	}

}
