package login;

import startup.Initializer;

/**
 * The login step of the boot, given the app's name, its WeChat app id and its account-system name.
 * Nothing in the app reads these values and the WeChat id is registered by the sharing and payment
 * parts themselves, so this step has no work of its own at start.
 */
public class LoginInitializer implements Initializer {

    public LoginInitializer(String appName, String wechatAppId, String accountSystemName) {
    }
}
