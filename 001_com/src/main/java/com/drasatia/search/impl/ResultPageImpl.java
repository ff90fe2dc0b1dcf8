/*
 * Holds one page of search hits as a read-only List of Result objects, together with paging
 * figures and page links. The constructor stores page length and number, then the total hit count,
 * and derives from these the 1-based inclusive hit range that the inner ResultList covers. It then
 * copies the search result's meta info into a map. ResultList turns a hit into a ResultImpl only
 * when it is first read, and caches it. The List methods delegate to that wrapped list, and page
 * URLs add a pageNumber parameter, clamped to existing pages, to the base URL.
 */
package com.drasatia.search.impl;

import com.drasatia.search.ResultPage;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import neo.xredsys.content.search.SearchHit;
import neo.xredsys.content.search.SearchResult;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Category;

public class ResultPageImpl implements ResultPage {

	public static final transient Category LOGGER = Category.getInstance(ResultPageImpl.class);

	private List results;

	private String baseUrl;

	/**
	 * Stays 10 only when the no-argument constructor is used; the full constructor overwrites it.
	 */
	private int pageLength = 10;

	private int pageNumber;

	private int totalNumberOfHits;

	private Map pageInfo;

	private Transformer resultTransformer;

	public ResultPageImpl() {
		super();

	}

	public ResultPageImpl(final SearchResult pSearchResult,
			final String pBaseUrl, final String pRedirectUrl, final int pPageLength,
			final int pPageNumber) {

		// Captures pRedirectUrl, so every ResultImpl on this page links through the same redirect
		// URL.
		this.resultTransformer = new Transformer() {
			public Object transform(final Object pInput) {
				return new ResultImpl((SearchHit) pInput, pRedirectUrl);
			}
		};

		initBaseUrl(pBaseUrl);

		// Page length and number must be set before getFromHits runs below, and the total as well
		// before getToHits, because those getters read these fields.
		initPageLength(pPageLength);
		initPageNumber(pPageNumber);

		initTotalNumberOfHits(pSearchResult.size());

		// Example: page 3, length 10 and 25 hits give hits 21 to 25, a list of five. Page 4 gives
		// 31 to 25, which ResultList turns into an empty list.
		initSearchResult(pSearchResult, this.getFromHits(), this.getToHits());

		initPageInfo(pSearchResult);

	}

	/**
	 *
	 * @param pSearchResult
	 * @param pFromHits Inclusive.
	 * @param pToHits Inclusive.
	 */
	protected void initSearchResult(final SearchResult pSearchResult, final int pFromHits, final int pToHits) {

		this.results = new ResultList(pSearchResult, pFromHits, pToHits);

		// The wrapper makes add, set, remove and clear throw UnsupportedOperationException, while
		// get still fills ResultList's cache underneath.
		results = Collections.unmodifiableList(results);

	}

	@SuppressWarnings("serial")
	class ResultList extends AbstractList {

		/**
		 * One slot per hit in the range; a null slot means that hit has not been transformed yet.
		 */
		private Object[] cache;

		private SearchResult result;

		private int fromHits;

		public ResultList(final SearchResult result, final int pFromHits, final int pToHits) {

			this.result = result;

			this.fromHits = pFromHits;
			int length = (pToHits - pFromHits) + 1;
			// A start past the end gives a negative length, clamped so the array creation does not
			// throw NegativeArraySizeException.
			if (length < 0) {
				length = 0;
			}
			this.cache = new Object[length];

		}

		// javadoc inherited
		public Object get(final int index) {
			// An index outside the page fails here on the cache array, before the search result is
			// touched.
			if (cache[index] == null) {
				// fromHits is 1-based while the result is 0-based. Example: from 21, index 0
				// reads result 20.
				cache[index] = resultTransformer.transform(this.result.get(index + this.fromHits - 1));
			}

			return cache[index];

		}

		// javadoc inherited
		public int size() {
			// Size comes from the page range, not from the search result's size.
			return cache.length;
		}

	}

	/**
	 * Copies each meta key and its value once, so getPageInfo and getPageInfoKeys read only from
	 * this map.
	 */
	public void initPageInfo(final SearchResult pSearchResult) {

		this.pageInfo = new HashMap();

        Iterator iterator = pSearchResult.getMetaKeys().iterator();

        if(iterator != null)
        {
        	while(iterator.hasNext())
        	{
        		String key = (String) iterator.next();
        		this.pageInfo.put(key, pSearchResult.getMetaInfo(key));
        	}
        }


	}

	public void initBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void initPageLength(final int pageLength) {
		this.pageLength = pageLength;
	}

	public void initPageNumber(final int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void initTotalNumberOfHits(final int totalNumberOfHits) {
		this.totalNumberOfHits = totalNumberOfHits;
	}

	public int getSize() {
		return this.size();
	}

	public int getFromHits() {
		// Example: page 3 with length 10 starts at hit 21; page 1 starts at hit 1.
		return 1 + ((this.getPageNumber() - 1) * this.getPageLength());
	}

	public int getToHits() {
		// Capped at the total: page 3, length 10 and 25 hits give min(30, 25) = 25.
		return Math.min((this.getPageNumber() * this.getPageLength()), this.getTotalHits());
	}

	public int getTotalHits() {
		return totalNumberOfHits;
	}

	public int getPageLength() {
		return pageLength;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getNumberOfPages() {
		// Ceiling division: 25 hits at length 10 give 3 pages, 20 give 2, and 0 give 0.
		return ((this.getTotalHits() % this.getPageLength()) == 0 ? (this.getTotalHits() / this.getPageLength())
		        : (1 + (this.getTotalHits() / this.getPageLength())));
	}

	public String getUrl(int pPageNumber) {
		String url = this.getBaseUrl();
		// Appends "&" when the base URL has a "?", otherwise "?".
		if (url.indexOf("?") != -1) {
			url += "&";
		} else {
			url += "?";
		}

		// Clamps up to 1 first, then down to the page count. Page 5 of 3 becomes 3. With zero hits
		// the count is 0, so the link ends with pageNumber=0.
		if(pPageNumber < 1)
		{
			pPageNumber = 1;
		}

		if(pPageNumber > this.getNumberOfPages())
		{
			pPageNumber = this.getNumberOfPages();
		}

		return url + "pageNumber=" + pPageNumber;
	}

	public String getPreviousUrl() {
		// On page 1 this still returns a link to page 1; getPrevious tells whether an earlier page
		// exists.
		return this.getUrl(this.getPageNumber() - 1);
	}

	public boolean getPrevious()
	{
		return this.getPageNumber() > 1;
	}

	public String getNextUrl() {
		// On the last page this links to that same page; getNext tells whether a later page
		// exists.
		return this.getUrl(this.getPageNumber() + 1);
	}

	public boolean getNext()
	{
		return this.getPageNumber() < this.getNumberOfPages();
	}

	public Set getPageInfoKeys() {
		return pageInfo.keySet();
	}

	public Object getPageInfo(final String pInfoKey) {
		return this.pageInfo.get(pInfoKey);
	}

	private String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * Counts results on this page only; getTotalHits gives the full count.
	 */
	public int size() {
		return results.size();
	}

	public boolean isEmpty() {
		return results.isEmpty();
	}

	public boolean contains(final Object o) {
		return results.contains(o);
	}

	public Iterator iterator() {
		return results.iterator();
	}

	public Object[] toArray() {
		return results.toArray();
	}

	public Object[] toArray(final Object[] a) {
		return results.toArray(a);
	}

	public boolean add(final Object o) {
		return results.add(o);
	}

	public boolean remove(final Object o) {
		return results.remove(o);
	}

	public boolean containsAll(final Collection c) {
		return results.containsAll(c);
	}

	public boolean addAll(final Collection c) {
		return results.addAll(c);
	}

	public boolean addAll(final int index, final Collection c) {
		return results.addAll(index, c);
	}

	public boolean removeAll(final Collection c) {
		return results.removeAll(c);
	}

	public boolean retainAll(final Collection c) {
		return results.retainAll(c);
	}

	public void clear() {
		results.clear();
	}

	/**
	 * Equality and hash follow the wrapped list, so a page equals any List holding the same
	 * elements in the same order.
	 */
	public boolean equals(final Object o) {
		return results.equals(o);
	}

	public int hashCode() {
		return results.hashCode();
	}

	public Object get(final int index) {
		return results.get(index);
	}

	public Object set(final int index, final Object element) {
		return results.set(index, element);
	}

	public void add(final int index, final Object element) {
		results.add(index, element);
	}

	public Object remove(final int index) {
		return results.remove(index);
	}

	public int indexOf(final Object o) {
		return results.indexOf(o);
	}

	public int lastIndexOf(final Object o) {
		return results.lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return results.listIterator();
	}

	public ListIterator listIterator(final int index) {
		return results.listIterator(index);
	}

	public List subList(final int fromIndex, final int toIndex) {
		return results.subList(fromIndex, toIndex);
	}

}
