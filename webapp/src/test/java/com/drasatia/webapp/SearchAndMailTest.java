/*
 * Posts form data to the Struts actions through the shared server and reads the rendered pages:
 * simple and advanced search, a second page of a search in the same session, a failed validation,
 * and mails. Mail tests put a fresh token in each subject, then poll the mail sender's pickup
 * directory for .eml files carrying it, so mails from other runs or tests are ignored. The
 * directory comes from the MailSender properties on the test classpath.
 */
package com.drasatia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;


import org.junit.Test;

/**
 * The Struts actions wired in struts-config.xml, tried over HTTP: simple and advanced search, paging,
 * a form's error URL, and a mail of each type read back from the mail sender's pickup directory.
 */
public class SearchAndMailTest extends BootstrappedWebappTest
{
    /**
     * Builds a urlencoded form body from name, value pairs; only values are encoded, e.g. ("a", "b
     * c", "d", "e") gives "a=b+c&d=e", and an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String form(String... pFields) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pFields.length; i += 2)
        {
            form.append(i == 0 ? "" : "&").append(pFields[i]).append('=').append(URLEncoder.encode(pFields[i + 1], "UTF-8"));
        }
        return form.toString();
    }

    @Test
    public void simpleSearchListsTheHitsWithRedirectLinks() throws Exception
    {
        String page = sServer.post("/search.do", form("method", "search", "publicationId", "1", "searchString", "harbour")).text();
        // Both hits fit on one page; each link text is the hit's title, and its target is the
        // publication's eceRedirect with the hit's articleId and pubId.
        assertTrue(page, page.contains("Hits 1 to 2 of 2, page 1 of 1"));
        assertTrue(page, page.contains("<a href=\"/demo/eceRedirect?articleId=2&pubId=1\">Harbour opens a new ferry line</a>"));
        assertTrue(page, page.contains("/demo/eceRedirect?articleId=3&pubId=1"));
        // Article 4 does not match this search and must not be listed.
        assertFalse(page, page.contains("articleId=4"));
        // the RequestProcessor ran the ForwardingProcessor before its forward
        assertTrue(page, page.contains("Forwarded to /search/result.jsp"));
    }

    @Test
    public void advancedSearchTakesAllExactWithoutAndTheDateRange() throws Exception
    {
        String page = sServer.post("/advancedSearch.do", form("method", "search", "publicationId", "1", "all", "ferry line",
                "exactPhrase", "ferry line", "without", "strike", "startDay", "1", "startMonth", "0", "startYear", "2023",
                "toDay", "31", "toMonth", "11", "toYear", "2024")).text();
        // 3 has the word strike, 4 not the phrase, 5 was published in 2022
        assertTrue(page, page.contains("Hits 1 to 1 of 1") && page.contains("articleId=2&"));
    }

    @Test
    public void theNavigateLinkShowsTheNextPageOfTheSearch() throws Exception
    {
        WebappServer.Response first = sServer.post("/search.do",
                form("method", "search", "publicationId", "1", "searchString", "ferry", "pageLength", "3"));
        // The session cookie is sent back with the navigate request that fetches the second page.
        String session = first.header("Set-Cookie").split(";")[0];
        // The navigate link names the search by searchKey, which may be negative, and asks for
        // page 2.
        Matcher link = Pattern.compile("href=\"(/search.do\\?method=navigate&searchKey=-?\\d+&pageNumber=2)\"").matcher(first.text());
        assertTrue(first.text(), first.text().contains("Hits 1 to 3 of 4, page 1 of 2") && link.find());

        String second = sServer.get(link.group(1), "Cookie", session).text();
        // With 4 hits and pageLength 3, page 2 holds hit 4 only; splitting on eceRedirect gives
        // one piece more than there are links, so exactly one link.
        assertTrue(second, second.contains("Hits 4 to 4 of 4, page 2 of 2"));
        assertEquals(1, second.split("eceRedirect").length - 1);
    }

    @Test
    public void aFailedValidationGoesToTheFormsErrorUrl() throws Exception
    {
        // A blank searchString fails validation, and the form's errorUrl names the page shown in
        // place of the result.
        String page = sServer.post("/search.do",
                form("method", "search", "publicationId", "1", "searchString", " ", "errorUrl", "/search/error.jsp")).text();
        assertTrue(page, page.contains("The search was not run") && page.contains("<li>searchString is required.</li>"));
    }

    /** Mails the form of each type (with the subject type and token) from desk@example.org. */
    private static void mail(String pToken, String pRecipients, String pUrl, String pAttachments, String... pTypes) throws Exception
    {
        // Each type is posted as its own request with the same addresses and contents; the page
        // only confirms the recipients, and the mail itself turns up later in the pickup
        // directory.
        for (String type : pTypes)
        {
            String page = sServer.post("/mail.do", form("method", "sendFormAsMail", "mailType", type, "subject", type + " " + pToken,
                    "sender", "desk@example.org", "recipients", pRecipients, "ccRecipients", "c@example.org",
                    "bccRecipients", "d@example.org", "plainContent", "Plain text.", "htmlContent", "<p>HTML text.</p>",
                    "url", pUrl, "attachments", pAttachments)).text();
            assertTrue(page, page.contains("is mailed to " + pRecipients + "."));
        }
    }

    /** @return by type, the mails with the token that came within 5 s, once pCount came. */
    private static Map<String, MimeMessage> mails(String pToken, int pCount) throws Exception
    {
        // Reads pickupDirectory from the same properties resource that configures the mail sender,
        // so the test looks where the sender writes.
        Properties config = new Properties();
        try (InputStream in = SearchAndMailTest.class.getResourceAsStream("/global-config/neo/io/services/MailSender.properties"))
        {
            config.load(in);
        }
        File pickup = new File(config.getProperty("pickupDirectory"));
        // the mails are sent by a thread of their own
        Map<String, MimeMessage> mails = new HashMap<String, MimeMessage>();
        // Polls up to 100 times at 50 ms, about 5 s in all, and stops early once pCount mails with
        // the token are found; files seen on earlier passes are read again and just replace their
        // entry.
        for (int wait = 0; wait < 100 && mails.size() < pCount; wait++)
        {
            Thread.sleep(50);
            File[] files = pickup.listFiles((pDirectory, pName) -> pName.endsWith(".eml"));
            // the directory is made with the first mail
            for (File file : files == null ? new File[0] : files)
            {
                try (InputStream in = new FileInputStream(file))
                {
                    // A null Session is enough to parse a saved message from its stream.
                    MimeMessage mail = new MimeMessage(null, in);
                    // Subjects are "type token", so the type is the first word; the leading space
                    // keeps token and token + "x" apart, since neither ends with the other.
                    if (mail.getSubject().endsWith(" " + pToken))
                    {
                        mails.put(mail.getSubject().split(" ")[0], mail);
                    }
                }
            }
        }
        return mails;
    }

    @Test
    public void eachMailTypeIsMailedToTheRecipients() throws Exception
    {
        // nanoTime gives each test its own token, so mails left in the directory by other runs are
        // not counted.
        String token = Long.toString(System.nanoTime());
        mail(token, "a@example.org, b@example.org", sServer.url("/chain/page.html"), "attachment.txt", "text_plain", "text_html",
                "html_url", "html_mixed");
        Map<String, MimeMessage> mails = mails(token, 4);
        assertEquals(mails.keySet().toString(), 4, mails.size());
        for (MimeMessage mail : mails.values())
        {
            assertEquals("[desk@example.org]", Arrays.toString(mail.getFrom()));
            assertEquals("[a@example.org, b@example.org]", Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
            assertEquals("[c@example.org]", Arrays.toString(mail.getRecipients(Message.RecipientType.CC)));
            assertEquals("[d@example.org]", Arrays.toString(mail.getRecipients(Message.RecipientType.BCC)));
        }
        // A text_plain mail has a plain string body, while the HTML types are multipart, with the
        // checked content in their second part.
        assertEquals("Plain text.", mails.get("text_plain").getContent());
        Multipart html = (Multipart) mails.get("text_html").getContent();
        assertEquals("<p>HTML text.</p>", html.getBodyPart(1).getContent());
        Multipart url = (Multipart) mails.get("html_url").getContent();
        // The html_url mail carries the page fetched from the given URL, served through the
        // /chain/ path.
        assertTrue(url.getBodyPart(1).getContent().toString().contains("Served through /chain/."));
        Multipart mixed = (Multipart) mails.get("html_mixed").getContent();
        // The second part of html_mixed is the attachment, named attachment.txt and holding its
        // text.
        assertEquals("attachment.txt", mixed.getBodyPart(1).getFileName());
        assertEquals("Attached.", mixed.getBodyPart(1).getContent());
    }

    @Test
    public void aMailTakesOnlyWhatTheWebappAllowsAndLeavesOutWhatIsNotGiven() throws Exception
    {
        String token = Long.toString(System.nanoTime());
        File outside = File.createTempFile("attachment", ".txt");
        outside.deleteOnExit();
        // An address of another domain: this text_plain mail is expected not to arrive, as the key
        // set checked below shows.
        mail(token, "a@elsewhere.example", "", "", "text_plain");
        // no URL and no attachments; a URL of another base and a file outside WEB-INF/mail-attachments
        mail(token, "a@example.org", "", "", "html_url", "html_mixed");
        mail(token + "x", "a@example.org", "http://127.0.0.1:" + sServer.url("/").split(":")[2] + "chain/page.html",
                outside.getPath(), "html_mixed");
        Map<String, MimeMessage> mails = mails(token, 2);
        assertEquals("[html_mixed, html_url]", new TreeSet<String>(mails.keySet()).toString());
        // Without a URL the html_url mail has only one part.
        assertEquals(1, ((Multipart) mails.get("html_url").getContent()).getCount());
        Multipart mixed = (Multipart) mails(token + "x", 1).get("html_mixed").getContent();
        // The refused URL and file leave html_mixed with one part, a nested multipart that itself
        // holds one part.
        assertEquals(1, mixed.getCount());
        assertEquals(1, ((Multipart) mixed.getBodyPart(0).getContent()).getCount());
    }
}
