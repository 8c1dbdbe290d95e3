/*
 * Holds an installment-payment package: an ID, a name, a final payment amount kept as a string,
 * and a list of tier objects. The constructor starts the tier list empty. createMapper registers
 * four entries with the BaseViewModel mapping: three native strings and one array whose elements
 * are built as ThirdPartyEppTierVO. Every entry uses the same name as service field and native
 * variable, and all use the for-all storing option.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.BaseViewModel;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MapperVO;

public class ThirdPartyEppPackageVO extends BaseViewModel {
    /**
     * Declared ahead of the other fields together with its accessors. The constructor sets it to
     * an empty list.
     */
    private List<ThirdPartyEppTierVO> eppTierList;

    public List<ThirdPartyEppTierVO> getEppTierList() {
        return this.eppTierList;
    }

    public void setEppTierList(List<ThirdPartyEppTierVO> eppTierList) {
        // Keeps the caller's list reference rather than a copy, so later edits to that list are
        // visible here. Passing null replaces the empty-list default.
        this.eppTierList = eppTierList;
    }

    private String eppPackageID;
    private String eppPackageName;
    /**
     * Kept as a string, so no numeric parsing or rounding happens in this class.
     */
    private String finalPaymentAmount;
    

    public ThirdPartyEppPackageVO() {
        super();

        this.eppTierList = new ArrayList<ThirdPartyEppTierVO>();
    }

    public String getEppPackageID() {
        return this.eppPackageID;
    }

    public void setEppPackageID(String eppPackageID) {
        this.eppPackageID = eppPackageID;
    }

    public String getEppPackageName() {
        return this.eppPackageName;
    }

    public void setEppPackageName(String eppPackageName) {
        this.eppPackageName = eppPackageName;
    }

    public String getFinalPaymentAmount() {
        return this.finalPaymentAmount;
    }

    public void setFinalPaymentAmount(String finalPaymentAmount) {
        this.finalPaymentAmount = finalPaymentAmount;
    }

    @Override
    protected void createMapper()
    {
        // Parent registrations run before the four entries below.
        super.createMapper();

        final String strEppPackageID = "eppPackageID";
        final String strEppPackageName = "eppPackageName";
        final String strFinalPaymentAmount = "finalPaymentAmount";
        // Each literal is passed as both the service field name and the native variable name, so
        // it must keep matching the field it names above.
        final String strEppTierList = "eppTierList";

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strEppPackageID)
                .setNativeVariableName(strEppPackageID)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strEppPackageName)
                .setNativeVariableName(strEppPackageName)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strFinalPaymentAmount)
                .setNativeVariableName(strFinalPaymentAmount)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        // Only this entry supplies an inner class, ThirdPartyEppTierVO, as the element type of the
        // list. The three native entries above pass null.
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strEppTierList)
                .setNativeVariableName(strEppTierList)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeArray)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(ThirdPartyEppTierVO.class)
                .build());
    }
}
