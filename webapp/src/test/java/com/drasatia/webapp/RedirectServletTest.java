package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The RedirectServlet at the publication's /eceRedirect, where search results link to, sends each
 * request shape to its article's URL; bad, missing or unknown ids get the configured not-found
 * status (404), an article the store can't load the server-error status (500).
 */
public class RedirectServletTest extends BootstrappedWebappTest
{
    /** @return the status, and for a redirect the path it goes to. */
    private static String redirect(String pQuery) throws Exception
    {
        WebappServer.Response response = sServer.get("/demo/eceRedirect?" + pQuery);
        String location = response.header("Location");
        return response.mStatus + (location == null ? "" : " " + location.replaceFirst("^http://[^/]*", ""));
    }

    @Test
    public void eachRequestShapeRedirectsToTheArticle() throws Exception
    {
        assertEquals("302 /demo/article1.ece", redirect("articleId=1"));
        // the article's URL in the asked publication
        assertEquals("302 /mirror/article1.ece", redirect("articleId=1&pubId=90"));
        assertEquals("302 /demo/article1.ece", redirect("source=wire&sourceId=A-1&pubId=1"));
        // the defaultPubId stands in for a missing or bad pubId
        assertEquals("302 /demo/article1.ece", redirect("source=wire&sourceId=A-1"));
        assertEquals("302 /demo/article1.ece", redirect("source=wire&sourceId=A-1&pubId=x"));
    }

    @Test
    public void badMissingOrUnknownIdsAreNotFound() throws Exception
    {
        assertEquals("404", redirect("articleId=x"));
        assertEquals("404", redirect("articleId=0"));
        assertEquals("404", redirect("articleId=1&pubId=0"));
        assertEquals("404", redirect("articleId=1&pubId=x"));
        assertEquals("404", redirect("source=wire"));
        assertEquals("404", redirect("articleId=99"));
        assertEquals("404", redirect("articleId=1&pubId=5"));
        assertEquals("404", redirect("source=wire&sourceId=none"));
    }

    @Test
    public void anArticleTheStoreCannotLoadIsAServerError() throws Exception
    {
        assertEquals("500", redirect("articleId=90"));
        assertEquals("500", redirect("articleId=90&pubId=91"));
        assertEquals("500", redirect("source=wire&sourceId=A-90&pubId=91"));
    }
}
