/*
 * Holds one tier of an installment package as eight values: CUF, install amount, term, plan code,
 * interest, first amount, plan name and description. All are strings except term, which is an int.
 * createMapper registers one native-typed entry per field, each with a null inner class and the
 * for-all storing option, and uses one string as both the service field name and the native
 * variable name. Instances are the elements of ThirdPartyEppPackageVO's tier list, whose array
 * mapping names this class.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.BaseViewModel;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MapperVO;

public class ThirdPartyEppTierVO extends BaseViewModel {

    /**
     * The upper-case name is used as it stands, and the mapping literal below spells it exactly
     * the same way.
     */
    private String CUF;
    /**
     * This value, like interest and firstAmount, is a string, so this class does no arithmetic or
     * formatting on amounts.
     */
    private String installAmount;
    /**
     * The only primitive field. As a Java int it starts at 0, so an object never given a term
     * reports 0 rather than null.
     */
    private int term;
    private String planCode;
    private String interest;
    private String firstAmount;
    private String planName;
    private String description;

    public ThirdPartyEppTierVO() {
        super();
    }

    public String getCUF() {
        return this.CUF;
    }

    public void setCUF(String CUF) {
        this.CUF = CUF;
    }

    public String getInstallAmount() {
        return this.installAmount;
    }

    public void setInstallAmount(String installAmount) {
        this.installAmount = installAmount;
    }

    /**
     * Returns a primitive, so callers cannot tell a zero term from one that was never set.
     */
    public int getTerm() {
        return this.term;
    }

    public void setTerm(int term) {
        this.term = term;
    }

    public String getPlanCode() {
        return this.planCode;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public String getInterest() {
        return this.interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getFirstAmount() {
        return this.firstAmount;
    }

    public void setFirstAmount(String firstAmount) {
        this.firstAmount = firstAmount;
    }

    public String getPlanName() {
        return this.planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected void createMapper()
    {
        // Parent registrations run first, then the eight entries below, added in the same order as
        // the fields are declared.
        super.createMapper();

        // Each literal equals the name of the field it maps and is passed twice, once as the
        // service field name and once as the native variable name. Keep each one in step with its
        // field.
        final String strCUF = "CUF";
        final String strInstallAmount = "installAmount";
        final String strTerm = "term";
        final String strPlanCode = "planCode";
        final String strInterest = "interest";
        final String strFirstAmount = "firstAmount";
        final String strPlanName = "planName";
        final String strDescription = "description";

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strCUF)
                .setNativeVariableName(strCUF)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strInstallAmount)
                .setNativeVariableName(strInstallAmount)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        // Registered with the same native data type as the string fields. Nothing in this entry
        // records that term holds an int.
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strTerm)
                .setNativeVariableName(strTerm)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strPlanCode)
                .setNativeVariableName(strPlanCode)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strInterest)
                .setNativeVariableName(strInterest)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strFirstAmount)
                .setNativeVariableName(strFirstAmount)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strPlanName)
                .setNativeVariableName(strPlanName)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        // Last of the eight entries. Like the others, it passes null for the inner class because
        // description is a flat string.
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strDescription)
                .setNativeVariableName(strDescription)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());


    }
}
