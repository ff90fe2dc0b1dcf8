/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An article the {@link ObjectLoader} holds: id, publication, section, title, summary, body,
 * source, source id, publish date (<code>yyyy-MM-dd</code> or <code>yyyy-MM-dd HH:mm</code>),
 * url, type (default <code>story</code>) and state (default <code>published</code>).
 */
public class Article implements IOObject {

    /** The object type in an article's hash key. */
    static final int TYPE = 5;

    private final ObjectLoader mLoader;

    private final int mId;

    private int mPublicationId;

    private int mSectionId;

    private String mTitle;

    private String mSummary;

    private String mBody;

    private String mSource;

    private String mSourceId;

    private Date mPublishDate;

    private String mUrl;

    private String mType = "story";

    private String mState = "published";

    Article(ObjectLoader pLoader, int pId) {
        mLoader = pLoader;
        mId = pId;
    }

    /** Sets a field from the loader's configuration. */
    void set(String pField, String pValue) {
        if ("publication".equals(pField)) {
            mPublicationId = Integer.parseInt(pValue.trim());
        } else if ("section".equals(pField)) {
            mSectionId = Integer.parseInt(pValue.trim());
        } else if ("title".equals(pField)) {
            mTitle = pValue;
        } else if ("summary".equals(pField)) {
            mSummary = pValue;
        } else if ("body".equals(pField)) {
            mBody = pValue;
        } else if ("source".equals(pField)) {
            mSource = pValue;
        } else if ("sourceId".equals(pField)) {
            mSourceId = pValue;
        } else if ("publishDate".equals(pField)) {
            mPublishDate = parseDate(pValue.trim());
        } else if ("url".equals(pField)) {
            mUrl = pValue;
        } else if ("type".equals(pField)) {
            mType = pValue;
        } else if ("state".equals(pField)) {
            mState = pValue;
        } else {
            throw new IllegalArgumentException("Unknown article field: " + pField);
        }
    }

    private static Date parseDate(String pValue) {
        try {
            return new SimpleDateFormat(pValue.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(pValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad publish date: " + pValue);
        }
    }

    public int getId() {
        return mId;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getBody() {
        return mBody;
    }

    public String getSource() {
        return mSource;
    }

    public String getSourceId() {
        return mSourceId;
    }

    /** @return the publish date, or null when none is configured. */
    public Date getPublishDate() {
        return mPublishDate;
    }

    public String getType() {
        return mType;
    }

    public String getState() {
        return mState;
    }

    /**
     * @return the configured url, else <code>&lt;publication url&gt;/article&lt;id&gt;.ece</code>.
     */
    public String getUrl() {
        return mUrl != null ? mUrl : getLocalUrl(mPublicationId);
    }

    /**
     * @param pPublicationId the publication the article is seen in.
     * @return {@link #getUrl()} in the article's own publication, else the article's url under the
     *         given publication's url.
     * @throws NoSuchObjectException when the store holds no such publication.
     */
    public String getLocalUrl(int pPublicationId) {
        if (mUrl != null && pPublicationId == mPublicationId) {
            return mUrl;
        }
        String base = mLoader.getPublicationById(pPublicationId).getUrl();
        if (base == null) {
            base = "";
        }
        return base + (base.endsWith("/") ? "" : "/") + "article" + mId + ".ece";
    }

    public IOHashKey getHashKey() {
        return new IOHashKey(TYPE, mId, mPublicationId);
    }
}
