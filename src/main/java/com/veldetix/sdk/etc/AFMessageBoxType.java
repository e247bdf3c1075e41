/*
 * Message box kinds with integer codes; only DEFAULT, code 0, is defined.
 */
package com.veldetix.sdk.etc;

public enum AFMessageBoxType {
    DEFAULT                (0)
    ;

    private final int type;
    AFMessageBoxType(int type){
        this.type = type;
    }

    public int getType(){
        return this.type;
    }
}
