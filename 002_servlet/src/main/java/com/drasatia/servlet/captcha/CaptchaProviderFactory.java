package com.drasatia.servlet.captcha;

/**
 * Factory for the captcha provider which is set via bean injection.
 */
public class CaptchaProviderFactory {
	/**
	 * Null until a provider is injected; the getter returns it unchecked.
	 */
	private CaptchaProvider mCaptchaProvider;

	public CaptchaProvider getCaptchaProvider() {
		return mCaptchaProvider;
	}

	public void setCaptchaProvider(CaptchaProvider pCaptchaProvider) {
		mCaptchaProvider = pCaptchaProvider;
	}
}
