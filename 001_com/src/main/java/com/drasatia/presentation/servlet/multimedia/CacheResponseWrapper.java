package com.drasatia.presentation.servlet.multimedia;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper for CacheFilter. The body, written through the output stream or the writer,
 * goes only into the given buffer; CacheFilter stores it and writes the response body itself.
 * Headers and status go to the wrapped response.
 */
public class CacheResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream mBuffer;
	private ServletOutputStream mOutputStream;
	private PrintWriter mWriter;

	public CacheResponseWrapper(final HttpServletResponse pResponse, final ByteArrayOutputStream pBuffer) {
		super(pResponse);
		mBuffer = pBuffer;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (mOutputStream == null) {
			mOutputStream = new ServletOutputStream() {
				@Override
				public void write(int pByte) {
					mBuffer.write(pByte);
				}

				@Override
				public void write(byte[] pBytes, int pOffset, int pLength) {
					mBuffer.write(pBytes, pOffset, pLength);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener pListener) {
				}
			};
		}
		return mOutputStream;
	}

	/**
	 * The writer encodes with the response's character encoding and flushes after every write,
	 * since CacheFilter reads the buffer without flushing it.
	 */
	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (mWriter == null) {
			mWriter = new PrintWriter(new OutputStreamWriter(mBuffer, getCharacterEncoding()), true) {
				@Override
				public void write(int pChar) {
					super.write(pChar);
					flush();
				}

				@Override
				public void write(char[] pChars, int pOffset, int pLength) {
					super.write(pChars, pOffset, pLength);
					flush();
				}

				@Override
				public void write(String pString, int pOffset, int pLength) {
					super.write(pString, pOffset, pLength);
					flush();
				}
			};
		}
		return mWriter;
	}

	/**
	 * Flushes the writer into the buffer only; the wrapped response is not committed, so
	 * CacheFilter can still set its headers and status.
	 */
	@Override
	public void flushBuffer() {
		if (mWriter != null) {
			mWriter.flush();
		}
	}
}
