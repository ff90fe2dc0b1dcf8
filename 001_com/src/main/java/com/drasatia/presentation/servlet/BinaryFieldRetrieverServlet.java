/*
 * Serves stored binary data for the current request. It reads the binary URI from a request
 * attribute and fetches the resource from the storage set up in init. It then sets the response
 * content type from the resource's metadata headers. It streams the bytes only when the cached
 * copy's timestamp is not newer than the content's timestamp. It records whether it wrote the
 * bytes in the "com.drasatia.cache.modified" request attribute. Nothing is written when the URI is
 * missing, when the context path attribute is non-blank, or when storage returns no resource.
 */
package com.drasatia.presentation.servlet;

import com.drasatia.domain.MIMEType;
import com.drasatia.servlet.HttpServlet;
import com.drasatia.storage.Storage;
import com.twelvemonkeys.servlet.ServletConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Servlet for binary fields in content objects.
 *
 * Retrieves the binary data from storage using the URI given in the request attributes,
 * and sets the content type from the headers stored with it.  The data is only written
 * when the cached copy is older than the content.
 */
public class BinaryFieldRetrieverServlet extends HttpServlet
{
  private Storage mStorage;
  private Logger mLogger = Logger.getLogger(this.getClass());

  public void init() throws ServletException
  {
    // Storage is looked up once, from the "storage" init parameter, and doGet relies on it being
    // set.
    mStorage = getStorageFromInit();
  }

  protected Storage getStorageFromInit() throws ServletConfigException
  {
    return lookupFromInitParameter("storage", Storage.class);
  }

  protected void doGet(final HttpServletRequest pRequest, final HttpServletResponse pResponse) throws ServletException, IOException
  {
    URI binaryURI = (URI)pRequest.getAttribute("com.drasatia.context.binary.uri");

    if(mLogger.isDebugEnabled())
    {
      mLogger.debug("binary uri is: " + binaryURI);
    }
    // A context path that is null, empty or only whitespace counts as blank, so any real path
    // makes this servlet write nothing.
    if(binaryURI != null && StringUtils.isBlank((String)pRequest.getAttribute("com.drasatia.context.path")))
    {
      Storage.Resource resource = mStorage.get(binaryURI, null);

      if(resource != null)
      {
        Long lastModified = (Long)pRequest.getAttribute("com.drasatia.cache.last.modified");
        InputStream data = null;

        try
        {
          // The content type is set even when the body is skipped because the cache is up to date.
          setContentType(pResponse, resource);

          Long contentLastModified = (Long)pRequest.getAttribute("com.drasatia.context.content.lastModified");

          // A missing timestamp forces a refresh, and equal timestamps count as stale. For
          // example, cache 1000 and content 1000 sends the data, while cache 2000 and content 1000
          // sends nothing.
          if(lastModified == null || contentLastModified == null || lastModified <= contentLastModified)
          {
            if(mLogger.isDebugEnabled())
            {
              mLogger.debug("Cache file needs to be refreshed: cache file last modified: " + (lastModified == null ? null : new Date(lastModified)) + " content last modified: " + (contentLastModified == null ? null : new Date(contentLastModified)));
            }
            pRequest.setAttribute("com.drasatia.cache.modified", true);
            data = resource.getData();
          }
          else
          {
            if(mLogger.isDebugEnabled())
            {
              // Both timestamps are non-null here, because this branch is reached only when both
              // attributes were present.
              mLogger.debug("Cached file is up to date: cache file last modified: " + new Date(lastModified) + " content last modified: " + new Date(contentLastModified));
            }
            pRequest.setAttribute("com.drasatia.cache.modified", false);
          }
          // data stays null in the up-to-date branch, so no body is written there.
          if(data != null)
          {
            IOUtils.copy(data, pResponse.getOutputStream());
          }
        }
        finally
        {
          // closeQuietly accepts null and swallows close errors, so it cannot hide an exception
          // thrown from the copy.
          IOUtils.closeQuietly(data);
        }
      }
    }
  }

  private void setContentType(final HttpServletResponse pResponse, final Storage.Resource pResource) throws IOException
  {
    Map<String, Object> headers = getHeaders(pResource);
    String contentType = (String)headers.get("original-mime-type");

    // An original MIME type is kept only when it falls within IMAGE_ALL. Otherwise the "mime-type"
    // header is used, and failing that, a type is guessed from the "file-name" header.
    if(contentType == null || !MIMEType.IMAGE_ALL.includes(MIMEType.valueOf(contentType)))
    {
      if(headers.containsKey("mime-type"))
      {
        contentType = (String)headers.get("mime-type");
      }
      else
      {
        String fileName = (String)headers.get("file-name");

        // The default activation type map gives application/octet-stream for extensions it does
        // not recognize.
        contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);	
      }
    }
    if(contentType != null)
    {
      pResponse.setContentType(contentType);
    }
  }

  private Map<String, Object> getHeaders(final Storage.Resource pResource) throws IOException
  {
    // With duplicate header keys, the later value replaces the earlier one while keeping the first
    // key's position.
    Map<String, Object> headers = new LinkedHashMap<String, Object>();
    List<Storage.Header> meta = pResource.getMeta();

    for(Storage.Header header : meta)
    {
      headers.put(header.getKey(), header.getValue());
    }

    return headers;
  }
}
