/*
 * Holds two reader enums. ReaderWorkFlowState lists the stages of a reader workflow, each tagged
 * with a String, and ReaderHandlerType lists the supported reader models, each tagged with a name
 * and an int.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common;

public final class BaseEnums {

    /**
     * Reader immutable enums.
     */
    public enum ReaderWorkFlowState {
        ReaderWorkFlowStateNone("ReaderWorkFlowStateNone"),
        ReaderWorkFlowStateReady("ReaderWorkFlowStateReady"),
        ReaderWorkFlowStateProcessing("ReaderWorkFlowStateProcessing"),
        ReaderWorkFlowStateAuthorising("ReaderWorkFlowStateAuthorising"),
        ReaderWorkFlowStateCancelled("ReaderWorkFlowStateCancelled"),
        ReaderWorkFlowStateSucceed("ReaderWorkFlowStateSucceed"),
        ReaderWorkFlowStateFailed("ReaderWorkFlowStateFailed");

        /**
         * Each constant passes a String that matches its own constant name, so getValue() returns
         * the same text as name().
         */
        private String value;

        private ReaderWorkFlowState(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum ReaderHandlerType {
        ReaderHandlerTypeD200("ReaderHandlerTypeD200", 4),
        ReaderHandlerTypeD210("ReaderHandlerTypeD210", 4),
        ReaderHandlerTypeBluepad("ReaderHandlerTypeBluepad", 5),
        ReaderHandlerTypeBP5000("ReaderHandlerTypeBP5000", 5);

        /**
         * D200 and D210 are given 4 and Bluepad and BP5000 are given 5; the int is stored, but
         * only the name has a getter.
         */
        private int value;
        private String name;

        private ReaderHandlerType(String name , int value) {
            this.value = value;
            this.name = name;
        }
        
        /**
         * Returns the name passed to the constructor, which for every constant here matches the
         * enum's own name().
         */
        public String getReaderTypeName(){
            return this.name;
        }
    }
}
