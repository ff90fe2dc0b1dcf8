package com.drasatia.servlet.captcha;

import javax.servlet.http.HttpServletRequest;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the captcha provider based on reCaptcha.
 */
public class ReCaptchaProvider implements CaptchaProvider {
	/**
	 * Request parameter names that carry the reCaptcha challenge and the user's answer.
	 */
	private static final String RECAPTCHA_CHALLENGE_FIELD = "recaptcha_challenge_field";
	private static final String RECAPTCHA_RESPONSE_FIELD = "recaptcha_response_field";

	private ReCaptchaImpl mReCaptcha;
	private String mPublicKey;
	private String mPrivateKey;

	public ReCaptchaProvider() {
		mReCaptcha = new ReCaptchaImpl();
	}

	/* (non-Javadoc)
	 * @see com.drasatia.servlet.captcha.CaptchaProvider#checkCaptchaResponse(javax.servlet.http.HttpServletRequest)
	 */
	public boolean checkCaptchaResponse(HttpServletRequest pRequest) {
		// gather all required parameters from the request so we can check that we got everything
		// before we even attempt to validate the challenge response from the client
		String challenge = pRequest.getParameter(RECAPTCHA_CHALLENGE_FIELD);
		String userResponse = pRequest.getParameter(RECAPTCHA_RESPONSE_FIELD);
		String remoteAddress = pRequest.getRemoteAddr();

		// A missing or blank challenge or answer fails locally, without a call to the reCaptcha
		// service.
		if (StringUtils.isBlank(challenge) || StringUtils.isBlank(userResponse)) {
			return false;
		}

		// The client address is sent together with the challenge and answer to be verified.
		ReCaptchaResponse reCaptchaResponse = mReCaptcha.checkAnswer(remoteAddress, challenge,
				userResponse);

		return reCaptchaResponse.isValid();
	}

	public String getPrivateKey() {
		return mPrivateKey;
	}

	public void setPrivateKey(String pPrivateKey) {
		mPrivateKey = pPrivateKey;
		// Only the private key is handed to the checker; the public key is just stored for
		// callers.
		mReCaptcha.setPrivateKey(mPrivateKey);
	}

	public String getPublicKey() {
		return mPublicKey;
	}

	public void setPublicKey(String pPublicKey) {
		mPublicKey = pPublicKey;
	}
}
