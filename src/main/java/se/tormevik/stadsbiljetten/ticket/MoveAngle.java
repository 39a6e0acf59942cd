/*
 * Eight 45-degree steps, each holding its angle negated: MOVE_90_DEG.getValue() returns -90.
 */
package se.tormevik.stadsbiljetten.ticket;

public enum  MoveAngle{
    MOVE_0_DEG(0),
    MOVE_45_DEG(-45),
    MOVE_90_DEG(-90),
    MOVE_135_DEG(-135),
    MOVE_180_DEG(-180),
    MOVE_225_DEG(-225),
    MOVE_270_DEG(-270),
    MOVE_315_DEG(-315);
    private int value;
    MoveAngle(int value){
        this.value = value;
    }
    public int getValue(){
        return value;
    }
}
