/*
 * Pairs each lens family with the integer code that parseOffset reads from the low byte and
 * LensFactory.createMode compares against; the codes are unique but not contiguous.
 */
package com.melsatra.insta360.arutils.vo;

public enum LENSTYPE {

    C_HUAKE("C端华科16016",2),

    C_LIANCHUANG("C端联创",6),

    B_HUAKE("B端华科16003",4),

    THETA("THETA",1),

    ATOM("ATOM",8),

    EVETAR("EVATAR",9),

    HONGJING("宏景",5),

    AIR("HJ5069D",10),

    AIR2("HJ5080",11),

    PRO("HJ5081",12),

    ONE("LAO8O",13),

    PHILIPS("PHILIPS",14),

    LITE("Lite", 15),

    NANOS("NANOS", 16),

    ONE_WATERPROOF("ONE_WATERPROOF",17),

    ONEX("ONEX",19),

    ONEXDIVING_WATER("ONEXDIVING_WATER",24),

    ONEXWATERPROOF("ONEXWATERPROOF",27),

    ONEXDIVING_AIR("ONEXDIVING_AIR",29),

    EVO_LA080("EVO_LA080", 32);
    public int getType() {
        return type;
    }

    private int type;
    private String name;

    /**
     * Returns the label given at construction, which differs from Enum.name(): LITE gives "Lite".
     */
    public String getName() {
        return name;
    }

    LENSTYPE(String name,int type){
        this.name = name;
        this.type = type;
    }
}
