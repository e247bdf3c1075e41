/*
 * Reward item value object built from stored item JSON and handed to claim listeners. Name,
 * quantity, unique value and security token come from the stored JSON; the reward token is set
 * separately, just before delivery.
 */
package com.veldetix.sdk.reward;

import com.google.gson.Gson;

public class AFRewardItem implements Cloneable {
	@Deprecated
	public String name;
	@Deprecated
	public int quantity;
	@Deprecated
	public String uniqueValue;
	private String securityToken;
	
	private String rewardClaimToken;
	
	public void	setName(String _name){
		this.name =_name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void	setQuantity(int _quantity){
		this.quantity =_quantity;
	}
	
	public int getQuantity(){
		return this.quantity;
	}
	
	public void	setUniqueValue(String _uniqueValue){
		this.uniqueValue =_uniqueValue;
	}
	
	public String getUniqueValue(){
		return this.uniqueValue;
	}
	
	public void setSecurityToken(String _securityToken){
		this.securityToken =_securityToken;
	}
	
	public String getSecurityToken(){
		return this.securityToken;
	}
	
	public String getRewardToken(){
		return this.rewardClaimToken;
	}
	
	public void setRewardToken(String rewardClaimToken){
		this.rewardClaimToken = rewardClaimToken;
	}
	
	/**
	 * Serialises every non-transient field with Gson's default field naming, including both
	 * tokens.
	 */
	public String toJson(){
		Gson gson = new Gson();
    	String json = gson.toJson(this);
    	return json;
	}
	
}
