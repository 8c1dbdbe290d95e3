/*
 * Holds the two mapper lists that JSONProcessor walks, one to build request JSON and one to fill
 * fields from response JSON. Subclasses fill these lists from createMapper, for example through
 * addMapperBasedOnStoreOption.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine;

import java.util.ArrayList;
import java.util.List;

public class BaseViewModel
{
	private List<MapperVO> listForReqCompile;
	private List<MapperVO> listForRspParse;
	
	public List<MapperVO> getListForReqCompile() 
	{
		return listForReqCompile;
	}
	
	public MapperVO getListForReqCompile(int index) 
	{
		return listForReqCompile.get(index);
	}
	
	/**
	 * Appends to the list rather than replacing it.
	 */
	public void setListForReqCompile(MapperVO mapperVO) 
	{
		this.listForReqCompile.add(mapperVO);
	}

	public List<MapperVO> getListForRspParse() 
	{
		return listForRspParse;
	}
	
	public MapperVO getListForRspParse(int index) 
	{
		return listForRspParse.get(index);
	}
	
	public void setListForRspParse(MapperVO mapperVO) 
	{
		this.listForRspParse.add(mapperVO);
	}

	public BaseViewModel()
	{
		// Both lists must exist before createMapper runs, because a subclass override adds to
		// them, and that override runs before the subclass's own field initializers.
		listForReqCompile = new ArrayList<MapperVO>();
		listForRspParse = new ArrayList<MapperVO>();
		createMapper();
	}
	
	protected void createMapper()
	{
		// create mapper for each inherited class
	}
	
	protected void addMapperBasedOnStoreOption(MapperVO mapper)
	{
		// A mapper whose storing option is null makes this switch throw NullPointerException.
		// ForAll puts the same instance into both lists.
		switch(mapper.getMapperStoringOption())
		{
		case MapperStoringOptionForRspParse:
			listForRspParse.add(mapper);
			break;
		case MapperStoringOptionForReqCompile:
			listForReqCompile.add(mapper);
			break;
		case MapperStoringOptionForAll:
			listForReqCompile.add(mapper);
			listForRspParse.add(mapper);
			break;
		default:
			break;
		}
	}
}
