/*
 * Describes one mapping between a JSON key and a field of a BaseViewModel, along with how its
 * value is converted and which of the model's two lists it belongs to. Instances are made only
 * through Builder, whose chained setters collect values that build() copies into a new MapperVO.
 * Any value not set stays null.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

/**
 * The object define in which field of web service to match which field of object inside the code, as well as how should the data be treated.
 * 
 */
public final class MapperVO 
{
	/**
	 * JSONProcessor gives Array, Object and Boolean their own handling; Native and HashMap both go
	 * through the plain path that copies the value unchanged.
	 */
	public enum MapperDataType
	{
		MapperDataTypeNative,
		MapperDataTypeBoolean,
		MapperDataTypeHashMap,
		MapperDataTypeArray,
		MapperDataTypeObject
	}
	
	/**
	 * Read by BaseViewModel.addMapperBasedOnStoreOption to choose the request list, the response
	 * list or both.
	 */
	public enum MapperStoringOption
	{
		MapperStoringOptionForReqCompile,
		MapperStoringOptionForRspParse,
		MapperStoringOptionForAll
	}
	
	public static class Builder
	{
		private MapperDataType		mapperDataType;
		private MapperStoringOption mapperStoringOption;
		private String				serviceFieldName;
		private String				nativeVariableName;
		/**
		 * Set for arrays of objects and for nested objects; parsing makes instances of this class
		 * through its no-argument constructor, and null marks an array of plain values.
		 */
		private Class<?>			innerObjectClassName;
		
		public Builder setMapperDataType(MapperDataType mapperDataType)
		{
			this.mapperDataType = mapperDataType;
			return this;
		}
		
		public Builder setMapperStoringOption(MapperStoringOption mapperStoringOption)
		{
			this.mapperStoringOption = mapperStoringOption;
			return this;
		}
		
		public Builder setServiceFieldName(String serviceFieldName)
		{
			this.serviceFieldName = serviceFieldName;
			return this;
		}
		
		public Builder setNativeVariableName(String nativeVariableName)
		{
			this.nativeVariableName = nativeVariableName;
			return this;
		}
		
		public Builder setInnerObjectClassName(Class<?> innerObjectClassName)
		{
			this.innerObjectClassName = innerObjectClassName;
			return this;
		}

		/**
		 * Each call copies the builder's current values, so one builder can be reused and earlier
		 * results do not change.
		 */
		public MapperVO build()
		{
			return new MapperVO(this);
		}
	}
	
	private MapperDataType		mapperDataType;
	private MapperStoringOption mapperStoringOption;
	private String				serviceFieldName;
	private String				nativeVariableName;
	private Class<?>			innerObjectClassName;
	
	public MapperDataType getMapperDataType() 
	{
		return mapperDataType;
	}

	public MapperStoringOption getMapperStoringOption() 
	{
		return mapperStoringOption;
	}

	public String getServiceFieldName() {
		return serviceFieldName;
	}

	public String getNativeVariableName() 
	{
		return nativeVariableName;
	}
	
	public Class<?> getInnerObjectClassName() 
	{
		return innerObjectClassName;
	}
	
	private MapperVO(Builder builder)
	{
		this.serviceFieldName = builder.serviceFieldName;
		this.nativeVariableName = builder.nativeVariableName;
		this.mapperDataType = builder.mapperDataType;
		this.mapperStoringOption = builder.mapperStoringOption;
		this.innerObjectClassName = builder.innerObjectClassName;
	}
}
