/*
 * Holds a single title and description pair, each a plain string, and serves as the element type
 * of ThirdPartyDescriptionListVO's array mapping. createMapper registers one native-typed entry
 * per field. Each entry has a null inner class, since neither field holds a nested object.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.BaseViewModel;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MapperVO;

public class ThirdPartyDescriptionVO extends BaseViewModel {

    private String title;
    private String description;

    public ThirdPartyDescriptionVO() {
        super();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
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
        super.createMapper();

        // Each literal is passed as both the service field name and the native variable name, and
        // it matches the field of the same name declared above.
        final String strTitle = "title";
        final String strDescription = "description";

        // A native data type with a null inner class is used here. The array entry in
        // ThirdPartyDescriptionListVO instead names its element class.
        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strTitle)
                .setNativeVariableName(strTitle)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());

        this.addMapperBasedOnStoreOption(new MapperVO.Builder()
                .setServiceFieldName(strDescription)
                .setNativeVariableName(strDescription)
                .setMapperDataType(MapperVO.MapperDataType.MapperDataTypeNative)
                .setMapperStoringOption(MapperVO.MapperStoringOption.MapperStoringOptionForAll)
                .setInnerObjectClassName(null)
                .build());


    }
}
