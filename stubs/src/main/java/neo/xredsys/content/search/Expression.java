/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.Date;

/**
 * What to search for: the search string and the limits on the articles searched.
 */
public interface Expression {

    void setSearchString(String pSearchString);

    String getSearchString();

    /** @param pSearchSubNodes whether the sections' sub-sections are searched too. */
    void setSearchSubNodes(boolean pSearchSubNodes);

    boolean getSearchSubNodes();

    /** @param pNodes the ids of the sections searched; empty: all. */
    void setNodes(int[] pNodes);

    int[] getNodes();

    void setExcludedNodes(int[] pExcludedNodes);

    int[] getExcludedNodes();

    /** @param pTypes the article types searched; empty: all. */
    void setTypes(String[] pTypes);

    String[] getTypes();

    /** @param pStates the article states searched; empty: all. */
    void setStates(String[] pStates);

    String[] getStates();

    void setFromDate(Date pFromDate);

    Date getFromDate();

    void setToDate(Date pToDate);

    Date getToDate();

    /** @param pLive whether only articles published by now are searched. */
    void setLive(boolean pLive);

    boolean isLive();

    /** @param pSort by_score, by_date_asc or by_date_desc. */
    void setSort(String pSort);

    String getSort();

    void setDescendingSort(boolean pDescendingSort);

    boolean getDescendingSort();

    void setParameter(String pName, Object pValue);

    Object getParameter(String pName);

    /** @param pMaxSearchRows the most hits given; 0 or less: all. */
    void setMaxSearchRows(int pMaxSearchRows);

    int getMaxSearchRows();
}
