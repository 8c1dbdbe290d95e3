/*
 * Holds a recurring-payment schedule made of a reference id, a frequency and a duration, and
 * createMapper registers how each one maps to a service field of the same name. The frequency is
 * kept twice, as a ThirdPartyRecurringPaymentFrequency constant and as its int code. setFrequency
 * is the only place that writes both, which keeps the two in step.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.BaseViewModel;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MapperVO;

public class ThirdPartyRecurringPaymentVO extends BaseViewModel {
    public static enum ThirdPartyRecurringPaymentFrequency {
        ThirdPartyRecurringPaymentFrequencyMonthly(0),
        ThirdPartyRecurringPaymentFrequencyQuarterly(1),
        ThirdPartyRecurringPaymentFrequencyHalfYearly(2),
        ThirdPartyRecurringPaymentFrequencyAnnually(3);

        private final int value;
        ThirdPartyRecurringPaymentFrequency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one: fromId(2) gives HalfYearly, while fromId(4) matches
         * nothing and returns null.
         */
        public static ThirdPartyRecurringPaymentFrequency fromId(int value) {
            for (ThirdPartyRecurringPaymentFrequency type : values()) {
                if (type.getValue() == value)
                    return type;
            }
            return null;
        }
    }

    private String referenceId;
    private ThirdPartyRecurringPaymentFrequency frequencyEnum;
    /**
     * Before any setFrequency call this field reads 0, which is Monthly's code, while getFrequency
     * returns null.
     */
    private int frequency;
    private String duration;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public ThirdPartyRecurringPaymentFrequency getFrequency() {
        return frequencyEnum;
    }

    public void setFrequency(ThirdPartyRecurringPaymentFrequency frequency) {
        this.frequencyEnum = frequency;
        // A null argument throws NullPointerException here, after frequencyEnum has already been
        // set to null.
        this.frequency = frequency.getValue();
    }

    public int getFrequencyValue() {
        return frequency;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    protected void createMapper() {
        // Runs the base class's mapper setup first, then adds the three entries below, each of
        // native type, stored for all options and with no inner class.
        super.createMapper();

        final String strReferenceId = "referenceId";
        final String strFrequency = "frequency";
        final String strDuration = "duration";

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strReferenceId)
                .setNativeVariableName(strReferenceId)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        // The native name "frequency" matches the int field, not frequencyEnum, so this entry
        // points at the numeric code.
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strFrequency)
                .setNativeVariableName(strFrequency)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strDuration)
                .setNativeVariableName(strDuration)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());
    }
}
