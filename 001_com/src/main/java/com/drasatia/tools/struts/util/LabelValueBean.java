package com.drasatia.tools.struts.util;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Extension of Strut's label-value-bean
 */
public class LabelValueBean extends org.apache.struts.util.LabelValueBean {

	/**
	 * Create new extended LabelValueBean
	 *
	 * @param pLabel the label
	 * @param pValue the value
	 */
	public LabelValueBean(final String pLabel, final String pValue) {
		super(pLabel, pValue);
	}

	/**
	 * Compare two like objects. Objects which are
	 * not of the correct type are considered inequal.
	 *
	 * @param pOtherObject
	 * @return boolean
	 */
	public boolean equals(final Object pOtherObject) {
		if (! (pOtherObject instanceof LabelValueBean)) {
			return false;
		}

		return equals((LabelValueBean) pOtherObject);
	}


	/**
	 * Compare two like objects
	 *
	 * @param pOtherObject
	 * @return boolean
	 */
	public boolean equals(final LabelValueBean pOtherObject) {
		return new EqualsBuilder().append(getValue(),
										pOtherObject.getValue()).
								append(getLabel(),
										pOtherObject.getLabel()).
								isEquals();

	}

	/**
	 * Creates a hashcode
	 *
	 * @return int
	 */
	public int hashCode() {
		return new HashCodeBuilder(17, 835).append(getValue()).
											append(getLabel()).
											toHashCode();
	}
}
