// Stand-in for the phone's SMS billing interface (javax.wireless.messaging), which no registry
// serves. It only lets the game compile and run; the emulator has no sms: connection, so a
// purchase message is never sent and the game stays unpaid.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
