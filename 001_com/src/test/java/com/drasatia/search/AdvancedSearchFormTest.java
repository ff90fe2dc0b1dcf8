/*
 * Checks AdvancedSearchForm on its own: how getSearchExpression joins the four text fields, how
 * validate reports date errors per property, and how SearchAction.search answers an unreadable
 * form. The validate helper sets a fixed publication and search term plus six date parts. It
 * returns the property:key strings gathered by keys, so each assertion lists exactly which checks
 * failed.
 */
package com.drasatia.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neo.util.cache.Cache;
import neo.xredsys.content.search.SearchManager;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The advanced form builds its expression from the all, exact, at-least-one and without fields,
 * and its validation rejects impossible dates and an end before the start.
 */
public class AdvancedSearchFormTest {

    private final AdvancedSearchForm mForm = new AdvancedSearchForm();

    @Test
    public void theFieldsMakeTheExpressionInTheirOrder() {
        mForm.setAll("a b");
        mForm.setExactPhrase("x y");
        mForm.setAtLeastOne("e f");
        mForm.setWithout("c d");
        // Each all word gets a plus, the exact phrase is quoted, at-least-one words stay loose,
        // and each without word becomes its own AND NOT group; emptied fields drop out with their
        // AND, as the second assertion shows.
        assertEquals("(+a +b) AND (\"x y\") AND (e f) AND NOT (c) AND NOT (d)", mForm.getSearchExpression());
        mForm.setAll("");
        mForm.setExactPhrase("");
        mForm.setAtLeastOne("");
        assertEquals("NOT (c) AND NOT (d)", mForm.getSearchExpression());
    }

    /** @return the message keys of each property, validated through the ValidatingFormModule. */
    private String validate(String... pDates) {
        mForm.setPublicationId("1");
        mForm.setAll("ferry");
        mForm.setStartDay(pDates[0]);
        mForm.setStartMonth(pDates[1]);
        mForm.setStartYear(pDates[2]);
        mForm.setToDay(pDates[3]);
        mForm.setToMonth(pDates[4]);
        mForm.setToYear(pDates[5]);
        return keys(mForm.validate(new ActionMapping(), new MockHttpServletRequest()));
    }

    private static String keys(ActionErrors errors) {
        List<String> keys = new ArrayList<String>();
        // Properties come in the order ActionErrors yields them, and every message under a
        // property is listed as property:key.
        for (Iterator properties = errors.properties(); properties.hasNext();) {
            String property = (String) properties.next();
            for (Iterator messages = errors.get(property); messages.hasNext();) {
                keys.add(property + ":" + ((ActionMessage) messages.next()).getKey());
            }
        }
        return keys.toString();
    }

    @Test
    public void theThirtyFirstOfAprilIsNoDate() {
        // months are zero-based: 3 is April
        assertEquals("[fromDate:errors.date]", validate("31", "3", "2024", "1", "4", "2024"));
        // 30 April is a valid date and 1 May (month 4) comes after it, so no errors are reported.
        assertEquals("[]", validate("30", "3", "2024", "1", "4", "2024"));
    }

    @Test
    public void anEndBeforeTheStartIsNoRange() {
        // Start 2 January, end 1 January: each date is valid, but the end comes first, so only the
        // range error is reported.
        assertEquals("[toDate:errors.dateRange]", validate("2", "0", "2024", "1", "0", "2024"));
        // Day 32 is out of range and month x is not a number; each is reported on its own field,
        // and no range error is added.
        assertEquals("[toDay:errors.range, toMonth:errors.integer]", validate("1", "0", "2024", "32", "x", "2024"));
        // An empty start day is reported as required, and nothing else.
        assertEquals("[startDay:errors.required]", validate("", "0", "2024", "1", "4", "2024"));
    }

    @Test
    public void aFormThatCannotBeReadIsNotSearched() throws Exception {
        mForm.setStartDay("x");
        MockHttpServletRequest request = new MockHttpServletRequest();
        ActionMapping mapping = new ActionMapping();
        mapping.setInput("/search/advanced.jsp");
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        // A start day of x makes the form unreadable: search returns the mapping's input path and
        // stores a single global errors.exception under the Struts error key.
        assertEquals("/search/advanced.jsp", new SearchAction(new SearchManager(), new Cache(), null).search(mapping, mForm,
                request, null).getPath());
        assertEquals("[" + ActionErrors.GLOBAL_ERROR + ":errors.exception]", keys((ActionErrors) request.getAttribute(Globals.ERROR_KEY)));
    }
}
