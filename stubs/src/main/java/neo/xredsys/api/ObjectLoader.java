/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The store: the publications, sections, articles and users its configuration gives. The global
 * component <code>/io/api/ObjectLoader</code>. Each object is given field by field, with keys
 * <code>&lt;kind&gt;.&lt;id&gt;.&lt;field&gt;</code>:
 * <ul>
 * <li><code>publication.1.name</code>, <code>.url</code></li>
 * <li><code>section.3.name</code>, <code>.publication</code>, <code>.parent</code> (0 or absent:
 * a top section), <code>.agreementRequired</code>, <code>.agreement</code></li>
 * <li><code>article.7.publication</code>, <code>.section</code>, <code>.title</code>,
 * <code>.summary</code>, <code>.body</code>, <code>.source</code>, <code>.sourceId</code>,
 * <code>.publishDate</code>, <code>.url</code>, <code>.type</code>, <code>.state</code></li>
 * <li><code>user.1.userName</code>, <code>.name</code>, <code>.password</code>,
 * <code>.token</code>, <code>.publication</code> (the owner)</li>
 * </ul>
 * Unknown ids and names throw {@link NoSuchObjectException}; an article whose publication or
 * section the store does not hold can't be loaded ({@link PersistentStoreException}).
 */
public class ObjectLoader {

    private final Map<Integer, Publication> mPublications = new TreeMap<Integer, Publication>();

    private final Map<Integer, Section> mSections = new TreeMap<Integer, Section>();

    private final Map<Integer, Article> mArticles = new TreeMap<Integer, Article>();

    private final Map<Integer, User> mUsers = new TreeMap<Integer, User>();

    public void addPublication(String pIdAndField, String pValue) {
        field(pIdAndField, "publication", mPublications, Publication::new).set(name(pIdAndField), pValue);
    }

    public void addSection(String pIdAndField, String pValue) {
        field(pIdAndField, "section", mSections, Section::new).set(name(pIdAndField), pValue);
    }

    public void addArticle(String pIdAndField, String pValue) {
        field(pIdAndField, "article", mArticles, pId -> new Article(this, pId)).set(name(pIdAndField), pValue);
    }

    public void addUser(String pIdAndField, String pValue) {
        field(pIdAndField, "user", mUsers, User::new).set(name(pIdAndField), pValue);
    }

    /** @return the object of the id before the dot, made when it is new. */
    private static <T> T field(String pIdAndField, String pKind, Map<Integer, T> pObjects,
            Function<Integer, T> pFactory) {
        int dot = pIdAndField.indexOf('.');
        if (dot < 1) {
            throw new IllegalArgumentException("Expected " + pKind + ".<id>.<field>, got " + pKind + "." + pIdAndField);
        }
        return pObjects.computeIfAbsent(Integer.valueOf(pIdAndField.substring(0, dot)), pFactory);
    }

    private static String name(String pIdAndField) {
        return pIdAndField.substring(pIdAndField.indexOf('.') + 1);
    }

    public Publication getPublicationById(int pId) {
        return get(mPublications, pId, "publication");
    }

    public Section getSection(int pId) {
        return get(mSections, pId, "section");
    }

    public User getUser(int pId) {
        return get(mUsers, pId, "user");
    }

    public User getUserByName(String pUserName) {
        for (User user : mUsers.values()) {
            if (user.getUserName() != null && user.getUserName().equals(pUserName)) {
                return user;
            }
        }
        throw new NoSuchObjectException("No user named " + pUserName);
    }

    /**
     * @param pPublicationId the publication the article must be in; 0: any.
     */
    public Article getArticle(int pId, int pPublicationId) throws PersistentStoreException {
        Article article = get(mArticles, pId, "article");
        if (pPublicationId != 0 && article.getPublicationId() != pPublicationId) {
            throw new NoSuchObjectException("Article " + pId + " is not in publication " + pPublicationId);
        }
        return check(article);
    }

    /**
     * @return the article of the publication that came from the given source under the given id.
     */
    public Article getArticle(String pSource, String pSourceId, int pPublicationId) throws PersistentStoreException {
        for (Article article : mArticles.values()) {
            if (article.getPublicationId() == pPublicationId && pSource.equals(article.getSource())
                    && pSourceId.equals(article.getSourceId())) {
                return check(article);
            }
        }
        throw new NoSuchObjectException("No article from source " + pSource + " with id " + pSourceId
                + " in publication " + pPublicationId);
    }

    /** @return the section or article the key names. */
    public IOObject getObject(IOHashKey pKey) throws PersistentStoreException {
        if (pKey.getObjectType() == Section.TYPE) {
            return getSection(pKey.getObjectId());
        }
        if (pKey.getObjectType() == Article.TYPE) {
            return getArticle(pKey.getObjectId(), pKey.getPublicationId());
        }
        throw new NoSuchObjectException("No object of type " + pKey.getObjectType());
    }

    /** @return all articles, by id, for the search engine. */
    public Collection<Article> getArticles() {
        return Collections.unmodifiableCollection(mArticles.values());
    }

    private Article check(Article pArticle) throws PersistentStoreException {
        if (!mPublications.containsKey(pArticle.getPublicationId())) {
            throw new PersistentStoreException("Article " + pArticle.getId() + " refers to publication "
                    + pArticle.getPublicationId() + ", which the store does not hold");
        }
        if (pArticle.getSectionId() != 0 && !mSections.containsKey(pArticle.getSectionId())) {
            throw new PersistentStoreException("Article " + pArticle.getId() + " refers to section "
                    + pArticle.getSectionId() + ", which the store does not hold");
        }
        return pArticle;
    }

    private static <T> T get(Map<Integer, T> pObjects, int pId, String pKind) {
        T object = pObjects.get(pId);
        if (object == null) {
            throw new NoSuchObjectException("No " + pKind + " with id " + pId);
        }
        return object;
    }
}
