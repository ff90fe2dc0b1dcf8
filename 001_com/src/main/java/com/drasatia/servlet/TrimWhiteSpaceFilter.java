package com.drasatia.servlet;

/**
 * Exposes the TwelveMonkeys white space trimming filter in this package.
 */
public class TrimWhiteSpaceFilter extends com.twelvemonkeys.servlet.TrimWhiteSpaceFilter {
}
