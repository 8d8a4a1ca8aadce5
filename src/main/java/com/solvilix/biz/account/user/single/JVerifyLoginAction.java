package com.solvilix.biz.account.user.single;

import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;

import callbacks.StateCallback;

public final class JVerifyLoginAction implements StateCallback {

	public final HomeSection homeSection;
	public final JVerifyAccountRequest request;
	public final String phone;
	/**
	 * invoke hands the request and phone to loginWithJVerify again.
	 */
	public JVerifyLoginAction(HomeSection homeSection, JVerifyAccountRequest request, String phone) {
		this.homeSection = homeSection;
		this.request = request;
		this.phone = phone;
	}

	@Override
	public final void invoke() {
		homeSection.loginWithJVerify(request, phone);
	}

}
