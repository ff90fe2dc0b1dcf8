/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;

/**
 * A plain search over the articles of the global {@link ObjectLoader} (a bus component, no keys).
 * The search string is read as {@link Query} says; the expression limits the articles by
 * publication (parameter <code>pubId</code>), sections (with their sub-sections when asked),
 * types, states, publish date (articles without one fall outside any date range) and liveness.
 * The parameter <code>searchType</code> picks the fields searched: <code>title</code>,
 * <code>title_and_short</code> (title and summary), else title, summary and body. Hits are
 * sorted <code>by_date_asc</code>, <code>by_date_desc</code> or else by score (the sort names
 * carry the direction), and cut to maxSearchRows.
 */
public class SearchEngine {

    public SearchResult search(Expression pExpression) {
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        Query query = Query.parse(pExpression.getSearchString());
        Object searchType = pExpression.getParameter("searchType");
        Object pubId = pExpression.getParameter("pubId");
        int publicationId = pubId == null || pubId.toString().trim().length() == 0 ? 0
                : Integer.parseInt(pubId.toString().trim());
        Date now = new Date();

        final Map<Article, Integer> scores = new LinkedHashMap<Article, Integer>();
        for (Article article : loader.getArticles()) {
            if (accepts(pExpression, loader, article, publicationId, now)) {
                int score = query.score(fields(article, searchType == null ? "all" : searchType.toString()));
                if (score > 0) {
                    scores.put(article, score);
                }
            }
        }

        List<Article> found = new ArrayList<Article>(scores.keySet());
        Comparator<Article> byDate = Comparator.comparing(Article::getPublishDate,
                Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
        if ("by_date_asc".equals(pExpression.getSort())) {
            found.sort(Comparator.comparing(Article::getPublishDate,
                    Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        } else if ("by_date_desc".equals(pExpression.getSort())) {
            found.sort(byDate.reversed());
        } else {
            found.sort(Comparator.comparing((Article a) -> scores.get(a)).thenComparing(byDate).reversed());
        }
        int total = found.size();
        if (pExpression.getMaxSearchRows() > 0 && total > pExpression.getMaxSearchRows()) {
            found = found.subList(0, pExpression.getMaxSearchRows());
        }

        List<SearchHit> hits = new ArrayList<SearchHit>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Article article : found) {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            fields.put("docId", String.valueOf(article.getId()));
            fields.put("pubId", String.valueOf(article.getPublicationId()));
            fields.put("sectionId", String.valueOf(article.getSectionId()));
            putIfSet(fields, "title", article.getTitle());
            putIfSet(fields, "description", article.getSummary());
            putIfSet(fields, "type", article.getType());
            putIfSet(fields, "state", article.getState());
            if (article.getPublishDate() != null) {
                fields.put("publishDate", format.format(article.getPublishDate()));
            }
            fields.put("score", String.valueOf(scores.get(article)));
            hits.add(new SearchHit(fields));
        }
        DefaultSearchResult result = new DefaultSearchResult(hits);
        result.setMetaInfo("searchString", pExpression.getSearchString());
        result.setMetaInfo("totalHits", Integer.valueOf(total));
        return result;
    }

    private static void putIfSet(Map<String, Object> pFields, String pName, String pValue) {
        if (pValue != null) {
            pFields.put(pName, pValue);
        }
    }

    private static List<String[]> fields(Article pArticle, String pSearchType) {
        List<String[]> fields = new ArrayList<String[]>();
        fields.add(Query.words(pArticle.getTitle()));
        if (!"title".equals(pSearchType)) {
            fields.add(Query.words(pArticle.getSummary()));
            if (!"title_and_short".equals(pSearchType)) {
                fields.add(Query.words(pArticle.getBody()));
            }
        }
        return fields;
    }

    private static boolean accepts(Expression pExpression, ObjectLoader pLoader, Article pArticle,
            int pPublicationId, Date pNow) {
        Date date = pArticle.getPublishDate();
        Date from = pExpression.getFromDate();
        Date to = pExpression.getToDate();
        int[] nodes = pExpression.getNodes();
        int[] excluded = pExpression.getExcludedNodes();
        return (pPublicationId == 0 || pArticle.getPublicationId() == pPublicationId)
                && isListed(pExpression.getTypes(), pArticle.getType())
                && isListed(pExpression.getStates(), pArticle.getState())
                && (date != null || (from == null && to == null))
                && (from == null || !date.before(from))
                && (to == null || !date.after(to))
                && (!pExpression.isLive() || date == null || !date.after(pNow))
                && (nodes == null || nodes.length == 0
                        || isInSections(pLoader, pArticle.getSectionId(), nodes, pExpression.getSearchSubNodes()))
                && (excluded == null || excluded.length == 0
                        || !isInSections(pLoader, pArticle.getSectionId(), excluded, pExpression.getSearchSubNodes()));
    }

    /** @return true when the list is empty or holds the value. */
    private static boolean isListed(String[] pList, String pValue) {
        return pList == null || pList.length == 0 || Arrays.asList(pList).contains(pValue);
    }

    /** @return whether the section, or with pSubSections one of its ancestors, is one of the ids. */
    private static boolean isInSections(ObjectLoader pLoader, int pSectionId, int[] pIds, boolean pSubSections) {
        Set<Integer> seen = new HashSet<Integer>();
        for (int id = pSectionId; id != 0 && seen.add(id);) {
            for (int listed : pIds) {
                if (listed == id) {
                    return true;
                }
            }
            if (!pSubSections) {
                return false;
            }
            try {
                id = pLoader.getSection(id).getParentId();
            } catch (NoSuchObjectException e) {
                return false;
            }
        }
        return false;
    }
}
