package com.drasatia.tools.struts;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Module to make ActionForms validate themselves.
 *
 * <p>
 *   This module invokes methods on ValidatingForm objects using
 *   introspection, and it uses the following rules:
 * </p><ul><li>
 *   The method must return void and have only one argument,
 *   which must be an ActionErrors object
 * </li><li>
 *   The method name must start with <code>"validate"</code>,
 *   and must end with <i>at least one more character</i>.
 * </li></ul>
 * <p>
 *   Validation errors, as well as validation methods with a bad
 *   signature, are collected in an ActionErrors object and returned.
 * </p>
 */
public class ValidatingFormModule implements Serializable {
	//
	// Constants
	//
	/**
	 * This modules own logger
	 */
	private final static Category LOGGER =
			Category.getInstance(ValidatingFormModule.class);

	//
	// OUR ERROR STRINGS
	//

	/**
	 * Use this as the key in struts' ActionErrors
	 * if your method requires the wrong
	 * number of arguments (i.e. other than one).
	 * <p>
	 * 0: name of method
	 * 1: the array of Class objects
	 */
	final static public String ERROR_SIGNATURE_ARGUMENTS =
			"validate.error.signature.arguments";

	/**
	 * Use this as the key in struts' ActionErrors
	 * if your method does not return void and
	 * have only one argument.
	 * <p>
	 * 0: name of the method
	 * 1: name of the bad returntype
	 */
	final static public String ERROR_SIGNATURE_RETURNTYPE =
			"validate.error.signature.returnType";

	/**
	 * Use this as the key in struts' ActionErrors
	 * if your method threw an Exception (inclusing subclasses
	 * of Exceptions).
	 * <p>
	 * 0:TargetExceptionName
	 * 1:TargetExceptionMessage
	 */
	final static public String ERROR_INVOCATIONTARGETEXCEPTION =
			"validate.error.InvocationTargetException";


	/**
	 * If your method in the ValidatingForm
	 * starts with this prefix, it is assumed to be a validation
	 * method (hook to make this ValidatingFormModule validate a
	 * ValidatingForm).
	 */
	private final static String VALIDATE_PREFIX = "validate";

	//
	// Methods
	//
	/**
	 * Try to validate a ValidatingForm
	 */
	public ActionErrors validate(
			ActionMapping pMapping,
			HttpServletRequest pRequest,
			ValidatingForm pValidatingForm) {
		ActionErrors errors = new ActionErrors();
		Method[] methods = pValidatingForm.getClass().getMethods();
		int length = methods.length;
		for (int i = 0; i < length; i++) {
			Method method = methods[i];
			if (!method.getName().startsWith(VALIDATE_PREFIX)
					|| method.getName().length() <= VALIDATE_PREFIX.length()) {
				continue;
			}
			if (method.getParameterTypes().length != 1) {
				// ERROR
				errors.add(ActionErrors.GLOBAL_ERROR,
						new ActionError(
						ERROR_SIGNATURE_ARGUMENTS,
						method.getName(),
						method.getParameterTypes()));
			} else if (method.getParameterTypes()[0] != ActionErrors.class) {
				// NOT OUR TYPE OF METHOD
			} else if (method.getReturnType().getName().equals("void") != true) {
				// ERROR
				errors.add(ActionErrors.GLOBAL_ERROR,
						new ActionError(
						ERROR_SIGNATURE_RETURNTYPE,
						method.getName(),
						method.getReturnType().getName()));
			} else {
				// Try to invoke method
				try {
					method.invoke(pValidatingForm, new Object[] {errors});
				} catch (IllegalArgumentException pException) {
					LOGGER.error(
							"IllegalArgumentException, turn on debug for more information");
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Stacktrace: ", pException);
					}
				} catch (IllegalAccessException pException) {
					LOGGER.error(
							"IllegalAccessException, turn on debug for more information");
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Stacktrace: ", pException);
					}
				} catch (InvocationTargetException pException) {
					LOGGER.error(
							"InvocationTargetException, turn on debug for more information");
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Stacktrace: ", pException);
					}
					// Create propertyname based on method name
					StringBuffer propertyName =
							new StringBuffer(method.getName());
					propertyName.delete(0, VALIDATE_PREFIX.length());
					propertyName.replace(
							0,
							1,
							propertyName.substring(0, 1).toLowerCase());
					errors.add(propertyName.toString(),
							new ActionError(ERROR_INVOCATIONTARGETEXCEPTION,
							pException.getTargetException().getClass().
							getName(),
							pException.getTargetException().getMessage()));
				}
			}
		}
		return errors;
	}
}
