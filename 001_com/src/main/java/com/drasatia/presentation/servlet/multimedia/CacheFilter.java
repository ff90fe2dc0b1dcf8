/*
 * Caches a downstream response on disk and serves it back with HTTP validators. doFilterImpl first
 * decides via isCacheable whether to take part, puts the cached file's timestamp on the request,
 * then runs the chain into an in-memory buffer. If a later component sets the
 * "com.drasatia.cache.modified" attribute, the buffer is written to a file named by an MD5 of the
 * normalized URI, with a ".md5" sidecar holding the content hash. The stored file is then served
 * with Last-Modified, an ETag read from the sidecar and Cache-Control, or with 304 when the
 * conditional-GET headers match.
 */
package com.drasatia.presentation.servlet.multimedia;

import com.twelvemonkeys.servlet.GenericFilter;
import com.twelvemonkeys.servlet.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.xredsys.api.Publication;
import neo.xredsys.config.Publications;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This filter stores requested resources to backend storage. Usage of this
 * file upon subsequent requests is governed by this filter. The file is
 * refreshed when com.drasatia.cache.modified is set to true, and resources are
 * compared using an ETag-like hash value stored next to each resource.
 * <p>
 * It supports the cache-control init parameter. If not defined it defaults to
 * "public,max-age=60".
 */
public class CacheFilter extends GenericFilter {

	protected final Logger mLogger = Logger.getLogger(getClass());

	/**
	 * Used only for MIME type lookups in getMimeType; destroy clears it.
	 */
	private ServletContext mServletContext;
	/**
	 * Root of the cache tree. When empty, files go under the publication's own root directory
	 * instead (see getFileForURI).
	 */
	private String mPrefix;
	private String mCacheControl;
	/**
	 * When true, a failed cache write serves the buffered bytes directly instead of rethrowing; it
	 * can only be changed through setAllowNonCachedUrls.
	 */
	private boolean mAllowNonCachedUrls = false;

	private static final Pattern mMultipleSlashPattern = Pattern.compile("/{2,}");

	@Override
	public void init(final FilterConfig pConfig) throws ServletException {
		super.init(pConfig);
		mServletContext = pConfig.getServletContext();
		// A missing or empty "path" parameter both become "", which selects the publication root
		// layout.
		mPrefix = StringUtils.isEmpty(pConfig.getInitParameter("path")) ? "" : pConfig
				.getInitParameter("path");
		
		// Only a missing parameter gets the default; an empty value stays empty, and
		// addCacheControlHeader then sends no Cache-Control header at all.
		mCacheControl = pConfig.getInitParameter("cache-control") == null ?
			"public,max-age=60" : pConfig.getInitParameter("cache-control");
		
		mLogger.info("Cache filter is started");
	}

	@Override
	public void destroy() {
		mServletContext = null;
		mLogger.info("Cache filter is stopped");
	}

	@Override
	protected void doFilterImpl(final ServletRequest pRequest, final ServletResponse pResponse,
			final FilterChain pChain) throws IOException, ServletException {

		HttpServletRequest httpServletRequest = (HttpServletRequest) pRequest;
		HttpServletResponse httpServletResponse = (HttpServletResponse) pResponse;
		String requestUri = ServletUtil.getContextRelativeURI(httpServletRequest);
		if (mLogger.isInfoEnabled()) {
			mLogger.info("Requested uri is " + requestUri);
		}

		// An earlier filter must set this attribute; getFileForURI calls getName on it, so a
		// missing publication fails there.
		Publication publication = (Publication) (httpServletRequest
				.getAttribute("com.drasatia.context.publication"));
		File cachedFile = getFileForURI(publication, requestUri);
		File hashFile = getHashFile(cachedFile);

		if (isCacheable(httpServletRequest)) {

			// Step back one second from the local cache file's modification
			// time, so it is not treated as newer than the content it was
			// written from.
			long lastModified = cachedFile.exists() ? cachedFile.lastModified() - 1000 : 0L;

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("'" + cachedFile.getAbsolutePath() + "' was modified "
						+ new Date(lastModified) + " ");
			}

			// Gives the downstream code the cache file's age (0 when no file exists), so it can
			// decide whether to set the modified flag read after the chain returns.
			pRequest.setAttribute("com.drasatia.cache.last.modified", Long.valueOf(lastModified));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The chain writes its body into baos rather than to the client; the bytes reach the
			// client only through the cached file or serveStream.
			CacheResponseWrapper wrappedResponse = new CacheResponseWrapper((HttpServletResponse)pResponse, baos);

			pChain.doFilter(pRequest, wrappedResponse);

			Boolean modified = (Boolean) pRequest.getAttribute("com.drasatia.cache.modified");
			Long lastModifiedFromContext = (Long) pRequest
					.getAttribute("com.drasatia.context.content.lastModified");
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("The CacheFilter was told to "
						+ (Boolean.TRUE.equals(modified) ? "refresh" : "not refresh") + " the file");
			}

			if (Boolean.TRUE.equals(modified)) {
				// An empty body leaves any existing cached file untouched, and this filter writes
				// nothing to the client.
				if (baos.size() == 0) {
					if (mLogger.isInfoEnabled()) {
						mLogger.info("Response from filter contained no bytes. Will do nothing");
					}
					return;
				}
				try {
					updateCachedResource(cachedFile, baos);
				} catch (IOException ioe) {
					if (isAllowNonCachedUrls()) {
						mLogger
								.error("Cannot write requested resource "
										+ requestUri
										+ " to "
										+ cachedFile
										+ ". Regenerating on the fly. This will have a negative performance impact");
						// In the fallback there is no sidecar, so the ETag is empty and only
						// If-Modified-Since against the current time can produce a 304.
						lastModified = System.currentTimeMillis();
						httpServletResponse.setDateHeader("Last-Modified", lastModified);
						httpServletResponse.setContentLength(baos.size());
						String etag = "";
						if (checkConditionalGet(httpServletRequest, httpServletResponse, lastModified,
								etag)) {
							return;
						}
						serveStream(httpServletRequest, httpServletResponse, baos);
						return;
					} else {
						mLogger.warn("Cannot store resource for " + requestUri + " to " + cachedFile
								+ ":" + ioe.getMessage());
						throw ioe;
					}
				}
			}

			// A file that was already cached but has no sidecar gets one built from its bytes
			// before the ETag is read from it.
			if (cachedFile.exists()) {
				if (!hashFile.exists()) {
					writeHashFile(cachedFile);
				}

				// A positive content timestamp from the request wins over the file's modification
				// time, so Last-Modified tracks the content rather than when the cache was
				// written.
				buildResponseFromStorage(
						httpServletRequest,
						httpServletResponse,
						cachedFile,
						(lastModifiedFromContext != null && lastModifiedFromContext.longValue() > 0L) ? lastModifiedFromContext
								.longValue() : cachedFile.lastModified());
			}
		} else {
			pChain.doFilter(pRequest, pResponse);
		}
	}

	private void buildResponseFromStorage(HttpServletRequest pRequest,
			HttpServletResponse pResponse, File pCachedFile, long pLastModified) throws IOException {

		pResponse.setDateHeader("Last-Modified", pLastModified);
		pResponse.setContentLength((int) pCachedFile.length());

		// The sidecar's hash, wrapped in quotes, becomes the ETag; if it matches, the response
		// stays 304 with no body.
		if (checkConditionalGet(pRequest, pResponse, pLastModified,
				readEtagFromHashFile(getHashFile(pCachedFile)))) {
			return;
		}

		if (pCachedFile.exists()) {
			serveFile(pRequest, pResponse, new FileInputStream(pCachedFile));
		}

		pResponse.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the ETag header in every case, then returns true after setting 304 when either
	 * validator matches; false means the caller must send the body.
	 */
	private boolean checkConditionalGet(HttpServletRequest pRequest,
			HttpServletResponse pResponse, long pLastModified, String pEtag) {
		pResponse.setHeader("ETag", pEtag);

		String etags = pRequest.getHeader("If-None-Match");

		// Matching uses a substring test, so a list such as "\"x\", \"y\"" matches either tag; an
		// empty ETag matches none. If-Modified-Since is consulted only when If-None-Match is blank.
		if (!StringUtils.isBlank(etags) && !StringUtils.isEmpty(pEtag) && etags.contains(pEtag)) {
			pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

			if (mLogger.isInfoEnabled()) {
				mLogger.info("Request header If-None-Match contains hash value of requested file");
			}

			return true;
		}

		// Header values are compared to the second, because HTTP dates carry no milliseconds.
		long modifiedSince = pRequest.getDateHeader("If-Modified-Since");

		if (StringUtils.isBlank(etags) && compareLongIgnoringMillis(modifiedSince, pLastModified)) {
			pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

			if (mLogger.isInfoEnabled()) {
				mLogger.info("Resource was not modified after " + new Date(modifiedSince));
			}

			return true;
		}

		return false;
	}

	/**
	 * Writes the buffer to the cache file, then builds the sidecar from the newly written file.
	 * The output stream is flushed before the sidecar reads the file, so the hash covers every
	 * byte.
	 */
	private void updateCachedResource(File pCachedFile, ByteArrayOutputStream pStream)
			throws IOException {
		if (mLogger.isInfoEnabled()) {
			mLogger.info("Requested resource does not exist on storage.");
			mLogger.info("Requested resource will be stored to " + pCachedFile);
		}

		ensureAllParentDirectoriesExist(pCachedFile);

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Response from filter contained " + pStream.size() + " bytes");
		}

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(pCachedFile);
			pStream.writeTo(fos);
			fos.flush();
			mLogger.info("Requested resource is stored to " + pCachedFile);
			writeHashFile(pCachedFile);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	private void serveFile(HttpServletRequest pRequest, HttpServletResponse pResponse,
			InputStream pInputStream) throws IOException {

		addCacheControlHeader(pResponse);

		try {
			// A content type already set by the downstream code is kept; a MIME type is only
			// looked up when none was set.
			if (StringUtils.isBlank(pResponse.getContentType())) {
				String mimeType = getMimeType(pRequest);

				if (!StringUtils.isBlank(mimeType)) {
					mLogger.debug("Sets content type " + mimeType);
					pResponse.setContentType(mimeType);
				}
			}

			IOUtils.copy(pInputStream, pResponse.getOutputStream());
		} finally {
			IOUtils.closeQuietly(pInputStream);
		}
	}

	private void serveStream(HttpServletRequest pRequest, HttpServletResponse pResponse,
			ByteArrayOutputStream pStream) throws IOException {

		addCacheControlHeader(pResponse);

		try {
			if (StringUtils.isBlank(pResponse.getContentType())) {
				String mimeType = getMimeType(pRequest);

				if (!StringUtils.isBlank(mimeType)) {
					mLogger.debug("Sets content type " + mimeType);
					pResponse.setContentType(mimeType);
				}
			}

			pStream.writeTo(pResponse.getOutputStream());
		} finally {
			IOUtils.closeQuietly(pStream);
		}

		pResponse.setStatus(HttpServletResponse.SC_OK);
	}

	private void addCacheControlHeader(HttpServletResponse pResponse) {
		if (!StringUtils.isBlank(mCacheControl)) {
			pResponse.setHeader("Cache-Control", mCacheControl);
		}
	}

	/**
	 * The filename attribute is tried first, because binary URIs may not end in a useful
	 * extension; the lowercased request URI is the fallback. May return null.
	 */
	private String getMimeType(HttpServletRequest pRequest) {
		String fileName = (String) pRequest.getAttribute("com.drasatia.context.binary.filename");
		String mimeType = null;

		if (!StringUtils.isBlank(fileName)) {
			mimeType = mServletContext.getMimeType(fileName);
		}

		// fall back to the request URI when no filename gives a mime type
		if (StringUtils.isBlank(mimeType)) {
			mimeType = mServletContext.getMimeType(pRequest.getRequestURI().toLowerCase());
		}

		return mimeType;
	}

	/**
	 * A request is cached unless "com.drasatia.nocache" is TRUE, and only when its
	 * context-relative URI contains "/dynamic/" or a binary URI attribute is present.
	 */
	private boolean isCacheable(HttpServletRequest pRequest) {
		String requestUri = ServletUtil.getContextRelativeURI(pRequest);

		Boolean noCache = (Boolean) pRequest.getAttribute("com.drasatia.nocache");

		if (noCache != null && noCache.booleanValue()) {
			return false;
		}

		if (!requestUri.contains("/dynamic/")
				&& pRequest.getAttribute("com.drasatia.context.binary.uri") == null) {
			return false;
		}

		return true;
	}

	/**
	 * Drops the sub-second part of both values before comparing, e.g. 1500 and 1999 both become
	 * 1000 and match, while 999 and 1000 become 0 and 1000 and do not.
	 */
	private boolean compareLongIgnoringMillis(long pFirst, long pSecond) {
		return ((pFirst - (pFirst % 1000)) == (pSecond - (pSecond % 1000)));
	}

	/**
	 * The result of mkdirs is ignored; if the directories cannot be made, the following
	 * FileOutputStream throws instead.
	 */
	private void ensureAllParentDirectoriesExist(File pCachedFile) {
		pCachedFile.getAbsoluteFile().getParentFile().mkdirs();
	}

	/**
	 * The first three hex digits of the URI hash form a subdirectory, spreading files across up to
	 * 4096 folders. For a hash starting "abc", the file is mPrefix/pubName/abc/<hash>. Without a
	 * prefix, "abc" is appended straight onto the root directory string, with no separator added,
	 * and the hash is the file name inside it.
	 */
	File getFileForURI(Publication pPublication, String pURI) {
		pURI = normalizeURI(pURI);
		String hash = DigestUtils.md5Hex(pURI);
		String prefix = hash.substring(0, 3);

		if (StringUtils.isEmpty(mPrefix)) {
			return new File(Publications.getSupportFor(pPublication.getName()).getRootDirectory()
					+ prefix, hash);
		}

		File uriCacheDirectory = new File(mPrefix, pPublication.getName() + File.separator + prefix);
		return new File(uriCacheDirectory, hash);
	}

	/**
	 * Collapses repeated slashes and lowercases, so "/a//B///c" and "/a/b/c" share one cache file.
	 */
	private String normalizeURI(String pURI) {
		if (pURI.contains("//")) {
			Matcher slashMatcher = mMultipleSlashPattern.matcher(pURI);
			pURI = slashMatcher.replaceAll("/");
		}

		return pURI.toLowerCase();
	}

	/**
	 * Any failure is logged and swallowed, so a missing sidecar never stops the request;
	 * doFilterImpl tries again on a later request when the sidecar is still absent.
	 */
	private void writeHashFile(File pCachedFile) throws FileNotFoundException {
		FileInputStream fis = null;
		File hashFile = getHashFile(pCachedFile);

		try {
			fis = new FileInputStream(pCachedFile);

			writeHashFile(fis, hashFile);

			if (mLogger.isInfoEnabled()) {
				mLogger.info("Hash value is written to " + hashFile + ", as it does not exist");
			}
		} catch (Exception e) {
			mLogger.error("Error occurred while writing hash file " + hashFile + " due to "
					+ e.getMessage());
			mLogger.debug(hashFile + " can not be stored.", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * The sidecar is made writable before overwriting and read-only after. It holds the lowercase
	 * hex MD5 of the input, and both streams are closed here, including the caller's.
	 */
	private void writeHashFile(InputStream pInputStream, File pFileToWrite) throws IOException {
		FileOutputStream fos = null;

		try {
			if (!pFileToWrite.canWrite()) {
				pFileToWrite.setWritable(true);
			}

			fos = new FileOutputStream(pFileToWrite);
			String md5Data = DigestUtils.md5Hex(pInputStream);
			fos.write(md5Data.getBytes());
			fos.flush();
			pFileToWrite.setReadOnly();

			mLogger.info("Hash value is stored to " + pFileToWrite);
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(pInputStream);
		}
	}

	private File getHashFile(File pCachedFile) {
		return new File(pCachedFile.getParentFile(), pCachedFile.getName() + ".md5");
	}

	/**
	 * Reads the stored hash and wraps it in double quotes, so contents X become "X", the quoted
	 * form sent as the ETag header.
	 */
	private String readEtagFromHashFile(File pHashFile) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(pHashFile);
			StringBuilder builder = new StringBuilder("\"");
			builder.append(IOUtils.toCharArray(fis));
			builder.append("\"");

			return builder.toString();
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	public boolean isAllowNonCachedUrls() {
		return mAllowNonCachedUrls;
	}

	public void setAllowNonCachedUrls(boolean pAllowNonCachedUrls) {
		this.mAllowNonCachedUrls = pAllowNonCachedUrls;
	}
}
