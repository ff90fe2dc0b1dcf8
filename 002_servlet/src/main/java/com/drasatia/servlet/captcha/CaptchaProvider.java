package com.drasatia.servlet.captcha;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations read their own request fields, so callers need not know which captcha service is
 * behind the check.
 */
public interface CaptchaProvider {

	/**
	 * Checks whether the captcha response from the user is a valid one. The expected format of the
	 * captcha response is based on the provider of the captcha.
	 * 
	 * @param pRequest the current Http request to validate
	 * 
	 * @return true if the captcha response is valid, false otherwise
	 */
	boolean checkCaptchaResponse(HttpServletRequest pRequest);
}
