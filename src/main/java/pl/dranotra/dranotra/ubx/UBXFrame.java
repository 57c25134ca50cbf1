/*
 * Mutable holder for one message's class, id and payload bytes; the message classes in this
 * package copy its payload list and decode it.
 */
package pl.dranotra.dranotra.ubx;

import java.util.ArrayList;

public class UBXFrame {
    private Integer msgClass = 0x00;
    private Integer msgId = 0x00;
    private final ArrayList<Byte> payload = new ArrayList<>();

    public UBXFrame() {
    }
    public void setMsgClass(Integer msgClass) { this.msgClass = msgClass; }
    public Integer getMsgClass() { return msgClass; }
    public void setMsgId(Integer msgId) { this.msgId = msgId; }
    public Integer getMsgId() { return msgId; }
    /**
     * Appends rather than replaces, so two calls concatenate both buffers into the payload.
     */
    public void copyToPayload(byte[] buffer) {
        for(byte b : buffer) {
            this.payload.add(b);
        }
    }
    public ArrayList<Byte> getPayload() { return payload; }
}
