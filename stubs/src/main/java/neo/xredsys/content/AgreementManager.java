/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content;

import java.util.HashMap;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.xredsys.content.agreement.AgreementPartner;

/**
 * Gives the agreement partner of an agreement text: the partner configured under the text's
 * first word. The global component <code>/neo/io/content/AgreementManager</code>, with a partner
 * component per key (<code>partner.&lt;key&gt;=/path/of/partner</code>); when the global bus
 * has none, a manager without partners.
 */
public class AgreementManager {

    private static final AgreementManager NONE = new AgreementManager();

    private final Map<String, AgreementPartner> mPartners = new HashMap<String, AgreementPartner>();

    public static AgreementManager getAgreementManager() {
        Object manager = GlobalBus.lookupSafe("/neo/io/content/AgreementManager");
        return manager != null ? (AgreementManager) manager : NONE;
    }

    public void addPartner(String pKey, AgreementPartner pPartner) {
        mPartners.put(pKey, pPartner);
    }

    /**
     * @param pAgreementText such as <code>gold extra words</code>, which asks the partner
     *            <code>gold</code>.
     * @return the partner, or null when none has that key.
     */
    public AgreementPartner getAgreementPartnerFor(String pAgreementText) {
        String key = pAgreementText.trim();
        int space = key.indexOf(' ');
        return mPartners.get(space > 0 ? key.substring(0, space) : key);
    }
}
