/*
 * Mutable bean with a getter and a setter per field and no checks, so any value given is kept.
 */
package com.evralix.drone;

/**
 * One target found by onboard detection: its id within the result set, its box in image
 * pixels, the confidence, the flaw flag and its type.
 */
public class TargetMode {
    /**
     * In the AI manager tests, ids run from 1 across all packets of one result cycle.
     */
    private int id;
    /**
     * Left and top edges of the box are signed, so a value read from the bytes FB FF is -5.
     */
    private short leftX;
    private short leftY;
    private short width;
    private short height;
    /**
     * A raw byte, so a value above 127 reads back negative.
     */
    private byte targetConfidence;
    /**
     * In the tests this is 0 or 1.
     */
    private byte flawType;
    private TargetType targetType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getLeftX() {
        return leftX;
    }

    public void setLeftX(short leftX) {
        this.leftX = leftX;
    }

    public short getLeftY() {
        return leftY;
    }

    public void setLeftY(short leftY) {
        this.leftY = leftY;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public byte getTargetConfidence() {
        return targetConfidence;
    }

    public void setTargetConfidence(byte targetConfidence) {
        this.targetConfidence = targetConfidence;
    }

    public byte getFlawType() {
        return flawType;
    }

    public void setFlawType(byte flawType) {
        this.flawType = flawType;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }
}
