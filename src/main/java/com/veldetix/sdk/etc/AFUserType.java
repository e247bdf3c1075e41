/*
 * User kinds with integer codes; getAFUserType maps code 1 to GUEST and code 2 to USER.
 */
package com.veldetix.sdk.etc;

public enum AFUserType {
    NONE                   (0),
    GUEST                  (1),
    USER                   (2)
    ;

    private final int type;
    AFUserType(int type){
        this.type = type;
    }

    public int getType(){
        return this.type;
    }

    /**
     * Any other code, such as 0, 3 or -1, falls through to NONE.
     */
    static public AFUserType getAFUserType(int type){
    	AFUserType userType = AFUserType.NONE;
        switch(type){
            case 1: userType = AFUserType.GUEST; break;
            case 2: userType = AFUserType.USER; break;
        }

        return userType;
    }
}
