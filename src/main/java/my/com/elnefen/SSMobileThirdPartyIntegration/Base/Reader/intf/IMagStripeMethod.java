package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf;

/**
 * Basic API to handle mag-stripe data.
 */
public interface IMagStripeMethod {

    void readMagStripeData();

    void stopReadMagStripeData();
}
