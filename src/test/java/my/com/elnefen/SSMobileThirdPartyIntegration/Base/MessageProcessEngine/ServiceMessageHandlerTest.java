/*
 * Round-trips view models through the ServiceMessageHandler singleton: requestCompileJSONForObject
 * turns a BaseViewModel into JSON text, and responseParseJSONToObject fills a model from JSON
 * text. Neither call throws on bad input. Each one sets a flag instead, read through
 * isServiceIntegrateCompileError or isServiceIntegrateParseError, so every check reads the flag
 * before the next call on the shared handler. The tests cover nested lists, unset fields, empty
 * models, unreadable input and a model whose mappers name a field it lacks.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyDescriptionListVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyDescriptionVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyEppPackageVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyEppTierVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyRecurringPaymentVO;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessageHandlerTest {

    private final ServiceMessageHandler handler = ServiceMessageHandler.getInstance();

    @Test
    public void compilesNestedViewModelsToJsonAndParsesThemBack() throws Exception {
        ThirdPartyEppPackageVO epp = new ThirdPartyEppPackageVO();
        epp.setEppPackageID("PKG-6");
        ThirdPartyEppTierVO tier = new ThirdPartyEppTierVO();
        tier.setTerm(6);
        tier.setPlanCode("P6");
        epp.getEppTierList().add(tier);

        // The tier list sits inside the package, so the JSON carries it as an array of objects
        // under eppTierList, and element 0 holds the term 6.
        String json = handler.requestCompileJSONForObject(epp);
        assertFalse(handler.isServiceIntegrateCompileError());
        JSONObject object = new JSONObject(json);
        assertFalse("unset fields are left out", object.has("eppPackageName"));
        assertEquals(6, object.getJSONArray("eppTierList").getJSONObject(0).getInt("term"));

        ThirdPartyEppPackageVO parsed = new ThirdPartyEppPackageVO();
        // Parsing into a fresh model shows the text holds all that was set: the ID, plan code and
        // term come back, while the name, never set, stays null.
        handler.responseParseJSONToObject(parsed, json);
        assertFalse(handler.isServiceIntegrateParseError());
        assertEquals("PKG-6", parsed.getEppPackageID());
        assertNull(parsed.getEppPackageName());
        assertEquals("P6", parsed.getEppTierList().get(0).getPlanCode());
        assertEquals(6, parsed.getEppTierList().get(0).getTerm());
    }

    @Test
    public void leavesOutEmptyListsAndGivesNullForAnEmptyModel() {
        ThirdPartyDescriptionListVO descriptions = new ThirdPartyDescriptionListVO();
        // A model with nothing set gives null rather than an empty object, and this does not count
        // as a compile error.
        assertNull(handler.requestCompileJSONForObject(descriptions));
        assertFalse(handler.isServiceIntegrateCompileError());

        descriptions.getArrThirdPartyDescriptionList().add(new ThirdPartyDescriptionVO());
        assertNull("an element with nothing to send is dropped", handler.requestCompileJSONForObject(descriptions));
    }

    @Test
    public void flagsCompileAndParseErrors() {
        // Any object that isn't a view model gives null and raises the compile flag.
        assertNull(handler.requestCompileJSONForObject("not a view model"));
        assertTrue(handler.isServiceIntegrateCompileError());

        handler.responseParseJSONToObject(new ThirdPartyRecurringPaymentVO(), "{not json");
        assertTrue(handler.isServiceIntegrateParseError());

        // The same model is parsed twice below, so the second call shows a failed parse doesn't
        // block later parses into that object.
        ThirdPartyRecurringPaymentVO recurring = new ThirdPartyRecurringPaymentVO();
        handler.responseParseJSONToObject(recurring, "{\"referenceId\":\"SUB-1\",\"frequency\":\"monthly\"}");
        assertTrue("a text value for an int field", handler.isServiceIntegrateParseError());

        // This successful call on the shared handler resets the parse flag that the call above
        // raised.
        handler.responseParseJSONToObject(recurring, "{\"referenceId\":\"SUB-2\"}");
        assertFalse(handler.isServiceIntegrateParseError());
        assertEquals("SUB-2", recurring.getReferenceId());
        assertEquals("a missing number becomes 0", 0, recurring.getFrequencyValue());
    }

    @Test
    public void compilesPastAMapperWithNoFieldAndParsesMissingBoxedNumbersAsZero() throws Exception {
        // Only name is set; the ghost mapper matches no field of Sample, yet compiling still
        // reaches the name mapper after it.
        Sample sample = new Sample();
        sample.name = "kept";
        assertEquals("kept", new JSONObject(handler.requestCompileJSONForObject(sample)).getString("name"));

        handler.responseParseJSONToObject(sample, "{\"name\":\"parsed\"}");
        assertFalse(handler.isServiceIntegrateParseError());
        assertEquals("parsed", sample.name);
        // Boxed Double, Float and Long fields missing from the JSON come back as zero of their own
        // type, not as null.
        assertEquals(Double.valueOf(0), sample.rate);
        assertEquals(Float.valueOf(0), sample.share);
        assertEquals(Long.valueOf(0), sample.count);
    }

    /** A model whose first mapper names no field of it, followed by a text and boxed numbers. */
    public static final class Sample extends BaseViewModel {
        private String name;
        private Double rate;
        private Float share;
        private Long count;

        @Override
        protected void createMapper() {
            // Each mapper uses one name for both the service field and the Java field, and "ghost"
            // comes first, so the handler must get past a missing field before it maps the real
            // ones.
            for (String field : new String[]{"ghost", "name", "rate", "share", "count"}) {
                addMapperBasedOnStoreOption(new MapperVO.Builder().setServiceFieldName(field).setNativeVariableName(field)
                        .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                        .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll).build());
            }
        }
    }
}
