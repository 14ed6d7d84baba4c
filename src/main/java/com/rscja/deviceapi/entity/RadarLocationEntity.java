/*
 * Holds one located tag: a fixed key and bank, plus a score and heading that setters can change in
 * place, so a stored entry is updated without rebuilding it. Instances come only from the nested
 * Builder, whose fields the private constructor copies once.
 */
package com.rscja.deviceapi.entity;

/**
 * A located tag: its key (EPC, TID or User data, as the bank says), a 1..100 score from its RSSI
 * and the heading in degrees at which it was read.
 */
public class RadarLocationEntity {

    private final String tag;
    private int value;
    private int angle;
    private final int bank;

    /**
     * Copies the builder's fields at build time, so changing the builder afterwards leaves
     * entities already built alone.
     */
    private RadarLocationEntity(Builder builder) {
        tag = builder.tag;
        value = builder.value;
        angle = builder.angle;
        bank = builder.bank;
    }

    public String getTag() {
        return tag;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public String toString() {
        return "RadarLocationEntity{tag=" + tag + ", value=" + value + ", angle=" + angle + "}";
    }

    /**
     * Unset fields build as a null tag and zero numbers; each setter returns the builder for
     * chaining.
     */
    public static class Builder {
        private String tag;
        private int value;
        private int angle;
        private int bank;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        public Builder setAngle(int angle) {
            this.angle = angle;
            return this;
        }

        public Builder setBank(int bank) {
            this.bank = bank;
            return this;
        }

        public RadarLocationEntity build() {
            return new RadarLocationEntity(this);
        }
    }
}
