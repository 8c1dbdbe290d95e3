/*
 * Holds a list of title and description entries that the BaseViewModel mapping fills from service
 * data. The constructor starts the list empty. createMapper registers one array entry whose
 * elements are built as ThirdPartyDescriptionVO objects.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.BaseViewModel;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MapperVO;

public class ThirdPartyDescriptionListVO extends BaseViewModel {

    private List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionList;

    public ThirdPartyDescriptionListVO() {
        super();

        // Starting empty means the getter returns a non-null list unless a setter later stores
        // null.
        this.arrThirdPartyDescriptionList = new ArrayList<ThirdPartyDescriptionVO>();
    }

    public List<ThirdPartyDescriptionVO> getArrThirdPartyDescriptionList() {
        return this.arrThirdPartyDescriptionList;
    }

    public void setArrThirdPartyDescriptionList(List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionList) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // this object.
        this.arrThirdPartyDescriptionList = arrThirdPartyDescriptionList;
    }

    @Override
    protected void createMapper()
    {
        // Runs the parent's registrations before adding this class's entry.
        super.createMapper();

        // One string serves as both the service field name and the native variable name, and it
        // matches the field declared above.
        final String strName = "arrThirdPartyDescriptionList";
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strName)
                .setNativeVariableName(strName)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeArray)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(ThirdPartyDescriptionVO.class)
                .build());
    }
}
