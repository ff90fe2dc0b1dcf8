package com.drasatia.tools.struts;

/**
 * Title: ValidatingForm Description: Marks a form that the
 * ValidatingFormModule validates by invoking its validate methods.
 * 
 */

public interface ValidatingForm {
}
