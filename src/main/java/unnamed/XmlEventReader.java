/*
 * Provides the base for pull-style XML readers that work on ParseEvent values. Subclasses supply
 * peekEvent, which shows the next event without consuming it, and nextEvent, which consumes it.
 * The helpers here steer by each event's integer type. readExpectedElement consumes the next event
 * only when its type, and optionally its value and name, match, and otherwise throws
 * XmlParseException. The private helpers skip a whole nested element, skip events of certain
 * types, or gather text up to a closing event.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * XML Parser with an event interface.
 */
public abstract class XmlEventReader{
    protected boolean autoSkip = true;

    private void readElement() throws IOException{
        readElementInto(null);
    }

    /**
     * First consumes the current event, then consumes events until one of type 8 or 16, recursing
     * on type 64 so nested levels are consumed whole. When target is non-null, every peeked event,
     * including the one that ends the level, is added to it.
     */
    private void readElementInto(Vector target) throws IOException{
        nextEvent();
        while(true){
            ParseEvent event = peekEvent();
            if(target != null){
                target.addElement(event);
            }
            switch(event.getType()){
                case 64:
                    readElementInto(target);
                    break;
                case 8:
                case 16:
                    nextEvent();
                    return;
                default:
                    nextEvent();
            }
        }
    }

    /**
     * Returns the type of the next event without removing the event from
     * the input stream.
     */
    public int peekEventType() throws IOException{
        return peekEvent().getType();
    }

    public abstract ParseEvent nextEvent() throws IOException;

    public final ParseEvent readExpectedElement(int expectedType,
                                                String expectedValue,
                                                String expectedName) throws
        IOException{
        // A null expectedValue or expectedName matches any value or name, so only the type is
        // always checked.
        if(matchesEvent(expectedType, expectedValue, expectedName)){
            return nextEvent();
        }
        else{
            // The exception reports the index of the offending event, which remains unconsumed.
            throw new XmlParseException("unexpected: " + peekEvent(), null,
                                        peekEvent().index, -1);
        }
    }

    private boolean matchesEvent(int expectedType, String expectedValue,
                                 String expectedName) throws IOException{
        ParseEvent event = peekEvent();
        if(event.getType() != expectedType){
            return false;
        }
        if(expectedValue != null && !expectedValue.equals(event.getValue())){
            return false;
        }
        if(expectedName != null && !expectedName.equals(event.getName())){
            return false;
        }
        return true;
    }

    private void skipWhitespace() throws IOException{
        while(true){
            // Consumes events while their type is 1, 2, 32 or 256; continue restarts the while
            // loop, and any other type returns without being consumed.
            switch(peekEvent().type){
                case 1:
                case 2:
                case 32:
                case 256:
                    nextEvent();
                    continue;
            }
            return;
        }
    }

    public abstract ParseEvent peekEvent() throws IOException;

    private void setAutoSkip(boolean skipWS){
        autoSkip = skipWS;
    }

    /**
     * Collects the text of the successive events up to, but not including,
     * the closing event.
     */
    private String readText() throws IOException{
        StringBuffer text = new StringBuffer();
        while(true){
            ParseEvent event = peekEvent();
            // Events of types 2, 8 and 64 abort with an exception. Type 16 stops the loop and is
            // left unconsumed for the caller. Only types 128 and 256 add their text, and all other
            // events are consumed and ignored.
            switch(event.getType()){
                case 2:
                case 8:
                case 64:
                    throw new RuntimeException("Illegal event: " + event);
                case 16:
                    return text.toString();
                case 128:
                case 256:
                    nextEvent();
                    text.append(event.text);
                    break;
                default:
                    nextEvent();
            }
        }
    }
}
