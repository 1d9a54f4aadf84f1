/*
 * Lists inspection target types, each pairing a numeric key with a Chinese label.
 */
package com.evralix.drone;

public enum TargetType {


    TOWER(0,"杆塔"),
    GLASS_INSULATOR(1,"玻璃绝缘子"),
    COMPOSITE_INSULATOR(2,"复合绝缘子"),
    CERAMIC_INSULATOR(3,"陶瓷绝缘子"),
    LINK_FITTING(4,"连接金具"),
    BIRD_SCARER(5,"驱鸟器"),
    PHASE_SEQUENCE_CARD(6,"相序牌"),
    SHOCKPROOF_HAMMER(7,"防震锤"),
    INSULATOR_SELF_EXPLOSION(8,"绝缘子自爆"),
    PHASE_SEQUENCE_CARD_FADING(9,"相序牌褪色"),
    BIRD_NEST(10,"鸟巢"),
    HIVE(11,"蜂巢");

    private int key;
    private String value;

    TargetType(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in order and returns the first whose current key matches, or null for an
     * unknown key; setKey changes the shared constant, so it also changes what this lookup finds.
     */
    public static TargetType get(int target){
        for (TargetType e : values()){
            if(e.getKey()==target) {
                return e;
            }
        }
        return null;
    }


 }
