/*
 * Unit tests for Util's helpers. The company checks expect the locale flagged as default to give
 * the locale and currency, with en-GB and GBP when no locale is flagged. A branch should count as
 * open only when one service is both active and serving now. convertToDouble should give null
 * instead of throwing for text that is not a number.
 */
package evnelia.com.evnelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.Service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class UtilTest {

    /**
     * Builds a LanguageLocale; isDefault is a Boolean, so tests can also pass null to mean not
     * flagged.
     */
    private static LanguageLocale locale(String language, String country, Boolean isDefault) {
        LanguageLocale locale = new LanguageLocale();
        locale.setLanguage(language);
        locale.setCountry(country);
        locale.setIsDefault(isDefault);
        return locale;
    }

    private static Service service(boolean active, boolean servingNow) {
        Service service = new Service();
        service.setActive(active);
        service.setServingNow(servingNow);
        return service;
    }

    @Test
    public void companyLocaleIsTheDefaultLanguageElseEnGb() {
        Company company = new Company();
        // The default-flagged de-DE entry is second, so the expected de-DE locale shows that the
        // flag decides, not the list order.
        company.setLanguageLocales(Arrays.asList(locale("fr", "FR", false), locale("de", "DE", true)));
        assertEquals(new Locale("de", "DE"), Util.getCompanyLocale(company));
        assertEquals("EUR", Util.getCompanyCurrency(company));

        // With no entry flagged true (null here), the fallback to GBP applies, and 12.5 is
        // expected formatted as £12.50, padded to two decimals.
        company.setLanguageLocales(Arrays.asList(locale("fr", "FR", null)));
        assertEquals("GBP", Util.getCompanyCurrency(company));
        assertEquals("\u00a312.50", Util.convertStringCurrencyFomatter(null, company, new BigDecimal("12.5")));
    }

    @Test
    public void branchIsOpenWhenAnActiveServiceServesNow() {
        Branch branch = new Branch();
        // Neither service qualifies: the first serves now but is inactive, the second is active
        // but not serving, so the branch is closed.
        branch.setServices(Arrays.asList(service(false, true), service(true, false)));
        assertFalse(Util.checkBranchOpen(branch));
        branch.setServices(Arrays.asList(service(true, false), service(true, true)));
        assertTrue(Util.checkBranchOpen(branch));
    }

    @Test
    public void convertToDoubleGivesNullForNonNumbers() {
        // A delta of 0 demands an exact 2.5.
        assertEquals(2.5, Util.convertToDouble("2.5"), 0);
        assertNull(Util.convertToDouble("abc"));
        assertNull(Util.convertToDouble(null));
    }
}
