package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides common implementation when compiling object into serialized attachment or HTTP body JSON object.
 * or parsing serialized attachment or HTTP body JSON object into object
 * 
 */
public final class ServiceMessageHandler
{
	private static final String LOG_TAG 					= "ServiceMessageHandler";

	/**
	 * Lazily created singleton. Its error flags are shared by every caller.
	 */
	private static ServiceMessageHandler		instance 	= null;
	
	private boolean								isServiceIntegrateCompileError	= false; // this flag is true if compile
																						// from object failed
	private boolean								isServiceIntegrateParseError 	= false;
	
	private ServiceMessageHandler() 
	{
		// Fails if a second instance is constructed. getInstance only constructs one while
		// instance is null.
		Assert.assertTrue("Duplication of singleton instance", instance == null);
	}
	 
	public boolean isServiceIntegrateCompileError() {
		return instance.isServiceIntegrateCompileError;
	}

	public boolean isServiceIntegrateParseError() {
		return instance.isServiceIntegrateParseError;
	}
	
	public static final ServiceMessageHandler getInstance() 
	{
        if (instance == null) 
        {
            instance = new ServiceMessageHandler();
        }
        
        return instance;
    }
	
	/**
	 * This method compiles the object into JSON format string that is used for attachment or HTTP body; 
	 * NOTE: value of object must be a BaseViewModel! 
	 * @param object
	 * @return the JSON string of the object, null if it is empty
	 */
	public final String requestCompileJSONForObject(Object object)
	{
		// Reset on every call, so the flag reflects only the latest compile.
		instance.isServiceIntegrateCompileError = false;
		String jsonObjectString = null;
		JSONObject jsonObject = null;
		try 
		{
			jsonObject = JSONProcessor.compileJSONForObject(object);
			if (jsonObject == null)
			{
				// Null is returned both for an empty object and on error. Check the flag to tell
				// them apart.
				return null;
			}
			
			jsonObjectString = jsonObject.toString();
		}
		catch (MessageProcessException e) 
		{
			instance.isServiceIntegrateCompileError = true;
			BaseLogger.e(LOG_TAG, e.getMessage());
			return null;
		}
		
		return jsonObjectString;
	}
	
	/**
	 * This method parse the JSON format string that is used for attachment or HTTP body into object; 
	 * NOTE: object to be deserialized must be a BaseViewModel! 
	 * @param object
	 * @param jsonString
	 */
	public final void responseParseJSONToObject(Object object, String jsonString)
	{
		instance.isServiceIntegrateParseError = false;
		// A null or empty string returns without parsing and leaves the object untouched and the
		// flag false.
		if (jsonString == null || jsonString.isEmpty())
		{
			return;
		}
		
		try 
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONProcessor.parseJSONToObject(object, jsonObject);
		}
		catch (JSONException e)
		{
			instance.isServiceIntegrateParseError = true;
			BaseLogger.e(LOG_TAG, "Fail deserializing json string");
		} 
		catch (MessageProcessException e)
		{
			// Fields set before the failure keep their new values. The object may be partly
			// filled.
			instance.isServiceIntegrateParseError = true;
			BaseLogger.e(LOG_TAG, e.getMessage());
		}
	}
}
