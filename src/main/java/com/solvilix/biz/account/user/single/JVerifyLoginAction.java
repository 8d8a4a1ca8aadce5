package com.solvilix.biz.account.user.single;

import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;

import callbacks.StateCallback;

public final class JVerifyLoginAction implements StateCallback {

	public final HomeSection homeSection;
	public final String phone;
	/**
	 * Stores only the section and phone. invoke hands both to loginWithJVerify, with a null request.
	 */
	public JVerifyLoginAction(HomeSection homeSection, JVerifyAccountRequest request, String phone) {
		this.homeSection = homeSection;
		this.phone = phone;
	}

	@Override
	public final void invoke() {
		homeSection.loginWithJVerify(null, phone);
	}

}
