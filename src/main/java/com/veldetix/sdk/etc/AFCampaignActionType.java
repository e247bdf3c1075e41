/*
 * Maps campaign action type codes to enum constants; VIEW, with code 1, is the only constant.
 */
package com.veldetix.sdk.etc;

public enum AFCampaignActionType {
    VIEW                   (1)
    ;
	
    private final int type;
    AFCampaignActionType(int type){
        this.type = type;
    }

    public int getType(){
        return this.type;
    }
    
    /**
     * Any code, including unknown ones, yields VIEW, because VIEW is both the starting value and
     * the only case.
     */
    static public AFCampaignActionType getAFCampaignActionType(int type){
    	AFCampaignActionType actionType = AFCampaignActionType.VIEW;
        switch(type){
            case 1: actionType = AFCampaignActionType.VIEW; break;
        }
        
        return actionType;
    }
}
