package com.drasatia.servlet;

/**
 * Subclass of {@link com.twelvemonkeys.servlet.gzip.GZIPFilter} without changes.
 * See {@link com.twelvemonkeys.servlet.gzip.GZIPFilter} for documentation.
 */
public class GZIPFilter extends com.twelvemonkeys.servlet.gzip.GZIPFilter {
}
