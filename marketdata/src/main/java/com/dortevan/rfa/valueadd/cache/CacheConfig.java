/*
 * Holds the maximum item count passed to native cache creation.
 */
package com.dortevan.rfa.valueadd.cache;

 class  CacheConfig
{
	private int maxItems;
	
	
	void CacheConfigImpl()
	{}
	
	public int maxItems()
	{
		return maxItems;
	}
	public void maxItems(int val) 
	{
		maxItems = val;
	}
}
