/*
 * Validates a submitted captcha answer against the JCaptcha service held by the Struts captcha
 * plugin. The constructor copies the service and the response parameter name from the plugin, so
 * the plugin must be set up before this object is created. Each check pairs the request's captcha
 * id with the submitted answer and lets the service decide.
 */
package com.drasatia.servlet.captcha;

import com.octo.captcha.module.config.CaptchaModuleConfigHelper;
import com.octo.captcha.module.struts.CaptchaServicePlugin;
import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.CaptchaServiceException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implementation of the captcha provider based on JCaptcha.
 */
public class JCaptchaProvider implements CaptchaProvider {
	protected Logger mLogger = Logger.getLogger(getClass());

	private CaptchaService mService;
	private String mResponseKey;

	public JCaptchaProvider() {
		mService = CaptchaServicePlugin.getInstance().getService();
		mResponseKey = CaptchaServicePlugin.getInstance().getResponseKey();
	}

	/* (non-Javadoc)
	 * @see com.drasatia.servlet.captcha.CaptchaProvider#checkCaptchaResponse(javax.servlet.http.HttpServletRequest)
	 */
	public boolean checkCaptchaResponse(HttpServletRequest pRequest) {
		String captchaID = CaptchaModuleConfigHelper.getId(pRequest);
		// Clears any request attribute under the response key; only the request parameter of that
		// name is validated.
		pRequest.removeAttribute(mResponseKey);
		String challengeResponse = pRequest.getParameter(mResponseKey);

		// no correct value found in request, validation failed
		if (challengeResponse == null) {
			return false;
		}

		// validate the response
		try {
			return mService.validateResponseForID(captchaID, challengeResponse);
		} catch (CaptchaServiceException cse) {
			// A service failure counts as a failed check instead of reaching the caller.
			return false;
		}
	}
}
