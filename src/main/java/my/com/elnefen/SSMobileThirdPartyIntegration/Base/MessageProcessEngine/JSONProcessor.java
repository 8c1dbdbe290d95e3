/*
 * Converts BaseViewModel objects to and from org.json objects by reflection, steered by each
 * object's mapper lists. Compiling walks the request-compile list, reads each mapper's field and
 * writes the value under the mapper's service field name. Parsing walks the response-parse list
 * and writes JSON values back into fields. Fields are found by a case-insensitive name search over
 * the class and its superclasses. Arrays of objects and nested objects are handled by recursing
 * into the same two methods. Some failures are only logged and the field is skipped; others
 * surface as MessageProcessException.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONProcessor 
{
	private static final String		LOG_TAG = "JSONProcessor";
	
	/**
	 * A typed null passed to Field.set to clear reference fields.
	 */
	private static final Object 	NULL	= null;
	
	/**
	 * This method compiles the object into JSONObject; 
	 * NOTE: value of object must be a BaseViewModel! 
	 * @param object
	 * @return the JSONObject result, null if it is empty
	 */
	protected static final JSONObject compileJSONForObject(Object object) throws MessageProcessException 
	{
		// A null input yields null, so a nested object field that is null drops out in the caller
		// instead of failing.
		if (object == null)
		{
			return null;
		}
		
		JSONObject				objJSON			= null;
		
		if (object instanceof BaseViewModel)
		{
			objJSON = new JSONObject();
			
			for (MapperVO mapper : ((BaseViewModel)object).getListForReqCompile())
			{
				Field innerField = getFieldOfSelectedMapper(object, mapper);
				if (innerField == null)
				{
					// A mapper naming a field the class lacks still emits its key, as JSON null.
					serializeJSON(objJSON, mapper.getServiceFieldName(), JSONObject.NULL);
					continue;
				}
				
				// An array key is left out entirely when the list is null, empty or yields no
				// elements; for example, a native list [null, null] leaves arrJSON empty, so
				// nothing is written.
				if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeArray)
				{
					JSONArray arrJSON = null;
					if (getValueOfField(innerField, object) != null)
					{
						List<?> listInnerOfCurrentField = (List<?>) getValueOfField(innerField, object);
						if (listInnerOfCurrentField.isEmpty() == false)
						{
							arrJSON = new JSONArray();
							
							// Each element is compiled recursively, so it must itself be a
							// BaseViewModel, and an element that compiles to null is dropped.
							if (mapper.getInnerObjectClassName() != null) // element in array is object
							{
								JSONObject innerObjJSON = null;
								for (Object innerObject : listInnerOfCurrentField)
								{
									innerObjJSON = compileJSONForObject(innerObject);
									if (innerObjJSON != null)
									{
										arrJSON.put(innerObjJSON);
									}
								}
							}
							else // element in array is native value
							{
								for (int index = 0; index < listInnerOfCurrentField.size(); index++)
								{
									if (listInnerOfCurrentField.get(index) != null)
									{
										arrJSON.put(listInnerOfCurrentField.get(index));
									}
								}
							}
						}
					}
					
					if (arrJSON != null && arrJSON.length() > 0)
					{
						serializeJSON(objJSON, mapper.getServiceFieldName(), arrJSON);
					}
				}
				else if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeObject)
				{
					// A null nested object or one with no keys leaves the key out.
					JSONObject innerObjJSON = compileJSONForObject(getValueOfField(innerField, object));
					if (innerObjJSON != null && innerObjJSON.length() > 0)
					{
						serializeJSON(objJSON, mapper.getServiceFieldName(), innerObjJSON);
					}
				}
				else if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeBoolean)
				{
					// A null boolean field is sent as false rather than left out.
					if (getValueOfField(innerField, object) == null)
					{
						serializeJSON(objJSON, mapper.getServiceFieldName(), false);
					}
					else
					{
						serializeJSON(objJSON, mapper.getServiceFieldName(), getValueOfField(innerField, object));
					}
				}
				else
				{
					// Any other type is put as-is, and a null value leaves the key out.
					if (getValueOfField(innerField, object) != null)
					{
						serializeJSON(objJSON, mapper.getServiceFieldName(), getValueOfField(innerField, object));
					}
				}
				
			}
			
			// An object with no keys becomes null so that a parent can leave it out.
			if (objJSON.length() == 0)
			{
				objJSON = null;
			}
		}
		else
		{
			throw new MessageProcessException("Serialize value must be either BaseViewModel or Map object");
		}
		
		return objJSON;
	}
    
	protected static final void parseJSONToObject(Object object, JSONObject objJSON) throws MessageProcessException 
	{
		if (object instanceof BaseViewModel)
		{
			for (MapperVO mapper : ((BaseViewModel)object).getListForRspParse())
			{
				Field innerField = getFieldOfSelectedMapper(object, mapper);
				if (innerField == null)
				{
					continue;
				}
				
				// A missing key and an explicit JSON null are treated alike: boolean fields get
				// false, and the rest get null, which setValueOfField turns into zero for numeric
				// fields.
				if (objJSON.opt(mapper.getServiceFieldName()) == JSONObject.NULL || objJSON.opt(mapper.getServiceFieldName()) == null) // if null object, serialize as null value
				{
					if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeBoolean)
					{
						setValueOfField(innerField, object, false);
						continue;
					}
					setValueOfField(innerField, object, null);
				}
				else // if available value
				{
					if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeArray) // value in array
					{
						// For an array mapper the value under the key must be a JSONArray.
						JSONArray jsonArray = (JSONArray) deserializeJSON(objJSON, mapper.getServiceFieldName());
						List<Object> tempList = (List<Object>) getValueOfField(innerField, object);
						if (tempList != null)
						{
							// The existing list instance is cleared and reused, so any holder of
							// that reference sees the new contents.
							tempList.clear();
						}
						else // field has no list yet
						{
							tempList = new ArrayList<Object>();
						}
						
						for (int i=0; i<jsonArray.length(); i++)
						{
							if (mapper.getInnerObjectClassName() != null) // if inner array not native
							{
								try
								{
									// Each element needs a fresh instance of the mapper's class,
									// made with its no-argument constructor and filled from a
									// JSONObject element. Any failure here, including one from the
									// nested parse, is rethrown with this generic message.
									Object innerObject = mapper.getInnerObjectClassName().newInstance();
									parseJSONToObject(innerObject, (JSONObject)jsonArray.opt(i));
									if (innerObject != null)
									{
										tempList.add(innerObject);
									}
								} catch (Exception e)
								{
									throw new MessageProcessException("Object to be deserialized into must be BaseViewModel object");
								}
							}
							else // native value, just add value
							{
								tempList.add(jsonArray.opt(i));
							}
						}
						
						// An empty JSON array leaves the field null, after the old list has
						// already been cleared.
						if (tempList.isEmpty() == false) // update if list is not empty
						{
							setValueOfField(innerField, object, tempList);
						}
						else // null if list is empty
						{
							setValueOfField(innerField, object, null);
						}
					}
					else if (mapper.getMapperDataType() == MapperVO.MapperDataType.MapperDataTypeObject) // value is object
					{
						Object innerObject = null;
						// Without an inner class, innerObject stays null and the recursive call
						// below throws, because null is not a BaseViewModel.
						if (mapper.getInnerObjectClassName() != null) // create inner object from object name if exists
						{
							try
							{
								innerObject = mapper.getInnerObjectClassName().newInstance();
							} catch (Exception e)
							{
								throw new MessageProcessException("Object to be deserialized into must be BaseViewModel object");
							}
						}
						
						parseJSONToObject(innerObject, objJSON.optJSONObject(mapper.getServiceFieldName()));
						setValueOfField(innerField, object, innerObject);
					}
					else // value is native data type
					{
						// The value is stored as the JSON library returns it; if it does not fit
						// the field's type, setValueOfField raises MessageProcessException.
						setValueOfField(innerField, object, deserializeJSON(objJSON, mapper.getServiceFieldName()));
					}
				}
			}
		}
		else
		{
			throw new MessageProcessException("Object to be deserialized into must be BaseViewModel object");
		}
	}
	
	/**
	 * Gathers the declared fields of the class first and then of each superclass up to Object, so
	 * on a name clash the subclass field comes first in the search.
	 */
	private static List<Field> getAllDeclaredFields(Class<?> fieldClass, List<Field> fields)
	{		
		for (Field f : fieldClass.getDeclaredFields())
		{
			fields.add(f);
		}
		
		if (fieldClass.getSuperclass() != null) 
		{
			fields = getAllDeclaredFields(fieldClass.getSuperclass(), fields);
		}
		
		return fields;
	}
	
	/**
	 * Returns the first field whose name matches the mapper's variable name ignoring case, or
	 * null. The field list is rebuilt on every call.
	 */
	private static Field getFieldOfSelectedMapper(Object object, MapperVO selectedMapper)
	{
		List<Field> fields = getAllDeclaredFields(object.getClass(), new ArrayList<Field>());
		for (Field f : fields)
		{
		    if (f.getName().equalsIgnoreCase(selectedMapper.getNativeVariableName()))
		    {
		    	return f;
		    }
		}
		
		return null;
	}
	
	private static void serializeJSON(JSONObject toJSONObject, String key, Object valueObject)
	{
		try
		{
			// A null value or an empty JSONArray is stored as JSONObject.NULL, so the key is still
			// present.
			if (valueObject == null || ((valueObject instanceof JSONArray) && ((JSONArray)valueObject).length() == 0))
			{
				toJSONObject.put(key, JSONObject.NULL);
			}
			else
			{
				toJSONObject.put(key, valueObject);
			}
		} 
		catch (JSONException e)
		{
			// A rejected put is only logged, and that key is skipped.
			BaseLogger.i(LOG_TAG, String.format("Fail serializing field [%s]", key));
		}
	}
	
	/**
	 * get throws when the key is absent, so null is returned then; parsing calls this only after
	 * checking that the key holds a value.
	 */
	private static Object deserializeJSON(JSONObject fromJSONObject, String key)
	{
		try
		{
			return fromJSONObject.get(key);
		} 
		catch (JSONException e)
		{
			BaseLogger.i(LOG_TAG, String.format("Fail deserializing field [%s]", key));
		}
		return null;
	}
	
	private static Object getValueOfField(Field field, Object fromObject)
	{
		Object				valueObject				= null;
		
		try
		{
			// setAccessible lets private fields be read; an access failure is logged and returns
			// null, the same as a field that holds null.
			field.setAccessible(true);
			valueObject = field.get(fromObject);
		} 
		catch (IllegalAccessException e)
		{
			BaseLogger.i(LOG_TAG, String.format("Fail retrieving value of field [%s]", field.getName()));
		}
		return valueObject;
	}
	
	private static void setValueOfField(Field field, Object fromObject, Object value) throws MessageProcessException
	{
		try
		{
			field.setAccessible(true);
			if(value==null)		
			{
				// Null for a numeric field becomes zero of a fitting type; for example, a field
				// declared double matches "double" but is not Double.class, so it gets int 0,
				// which the reflective set widens to 0.0. A primitive of any other type given null
				// throws IllegalArgumentException below.
				if(field.getType().getName().equalsIgnoreCase(Integer.class.getName())||
						field.getType().getName().equalsIgnoreCase(Double.class.getName())||
						field.getType().getName().equalsIgnoreCase(Float.class.getName())||
						field.getType().getName().equalsIgnoreCase(Long.class.getName())||
						field.getType().getName().equalsIgnoreCase("int")||
						field.getType().getName().equalsIgnoreCase("double")||
						field.getType().getName().equalsIgnoreCase("float")||
						field.getType().getName().equalsIgnoreCase("long"))
				{
					// A boxed Double, Float or Long field takes only a zero of its own type.
					if (field.getType() == Double.class)
						field.set(fromObject, 0d);
					else if (field.getType() == Float.class)
						field.set(fromObject, 0f);
					else if (field.getType() == Long.class)
						field.set(fromObject, 0L);
					else
						field.set(fromObject, 0);
				}
				else
					field.set(fromObject, NULL);
			}
			else
				field.set(fromObject, value);
		}
		catch (IllegalAccessException e)
		{
			// An access failure is only logged, and the field keeps its old value.
			BaseLogger.i(LOG_TAG, String.format("Fail setting value of field [%s]", field.getName()));
		}
		catch (IllegalArgumentException e)
		{
			// A value that does not fit the field's type stops the whole parse.
			throw new MessageProcessException(String.format("Fail setting value of field [%s] due to wrong object type", field.getName()), e);
		}
	}
	
	private static Object createObjectInstanceFromString(String objClassName) throws MessageProcessException
	{
		Object				newObject				= null;
		
		try
		{
			newObject = Class.forName(objClassName).newInstance();
		} 
		catch (ClassNotFoundException e)
		{
			throw new MessageProcessException(String.format("Class %s is not available", objClassName), e);
		} 
		catch (IllegalAccessException e)
		{
			throw new MessageProcessException(String.format("Fail accessing class %s", objClassName), e);
		} 
		catch (InstantiationException e)
		{
			throw new MessageProcessException(String.format("Fail instantiating object class %s", objClassName), e);
		}
		
		return newObject;
	}
}
