/*
 * Stand-in for the content engine's search API; see README.md.
 */
package neo.xredsys.content.search;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain {@link Expression}.
 */
public class DefaultExpression implements Expression {

    private String mSearchString;

    private boolean mSearchSubNodes;

    private int[] mNodes = new int[0];

    private int[] mExcludedNodes = new int[0];

    private String[] mTypes = new String[0];

    private String[] mStates = new String[0];

    private Date mFromDate;

    private Date mToDate;

    private boolean mLive;

    private String mSort;

    private boolean mDescendingSort;

    private final Map<String, Object> mParameters = new HashMap<String, Object>();

    private int mMaxSearchRows;

    public void setSearchString(String pSearchString) {
        mSearchString = pSearchString;
    }

    public String getSearchString() {
        return mSearchString;
    }

    public void setSearchSubNodes(boolean pSearchSubNodes) {
        mSearchSubNodes = pSearchSubNodes;
    }

    public boolean getSearchSubNodes() {
        return mSearchSubNodes;
    }

    public void setNodes(int[] pNodes) {
        mNodes = pNodes;
    }

    public int[] getNodes() {
        return mNodes;
    }

    public void setExcludedNodes(int[] pExcludedNodes) {
        mExcludedNodes = pExcludedNodes;
    }

    public int[] getExcludedNodes() {
        return mExcludedNodes;
    }

    public void setTypes(String[] pTypes) {
        mTypes = pTypes;
    }

    public String[] getTypes() {
        return mTypes;
    }

    public void setStates(String[] pStates) {
        mStates = pStates;
    }

    public String[] getStates() {
        return mStates;
    }

    public void setFromDate(Date pFromDate) {
        mFromDate = pFromDate;
    }

    public Date getFromDate() {
        return mFromDate;
    }

    public void setToDate(Date pToDate) {
        mToDate = pToDate;
    }

    public Date getToDate() {
        return mToDate;
    }

    public void setLive(boolean pLive) {
        mLive = pLive;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setSort(String pSort) {
        mSort = pSort;
    }

    public String getSort() {
        return mSort;
    }

    public void setDescendingSort(boolean pDescendingSort) {
        mDescendingSort = pDescendingSort;
    }

    public boolean getDescendingSort() {
        return mDescendingSort;
    }

    public void setParameter(String pName, Object pValue) {
        mParameters.put(pName, pValue);
    }

    public Object getParameter(String pName) {
        return mParameters.get(pName);
    }

    public void setMaxSearchRows(int pMaxSearchRows) {
        mMaxSearchRows = pMaxSearchRows;
    }

    public int getMaxSearchRows() {
        return mMaxSearchRows;
    }
}
