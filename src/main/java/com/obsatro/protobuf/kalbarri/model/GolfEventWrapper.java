/*
 * Turns a received protobuf event packet into one typed event object, choosing StartRoundEvent,
 * HoleChangeEvent, ScoreEvent or SwingEvent from the contents' event case. The constructor is the
 * only place mEvent is set. isOk() becomes true only when the case is one of the four handled
 * values, the matching has-check passes and the built event reports isOk(). Callers check isOk(),
 * then use the is*Event() tests before casting getEvent() to the concrete type.
 */
package com.obsatro.protobuf.kalbarri.model;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;

import java.io.Serializable;

public class GolfEventWrapper implements Serializable {
    private static final long serialVersionUID = -7616500450908966932L;
    
    /**
     * Stays null whenever isOk() is false, because every early return happens before the
     * assignment.
     */
    private BaseGolfEvent mEvent;
    
    private boolean mIsOk = false;
    
    public GolfEventWrapper(Golfevent.GolfMsg.GolfEventPacket packet) {
        if (packet.contents != null) {
            final Golfevent.GolfMsg.GolfEventContents contents = packet.contents;
            
            // Each case value is checked against its matching has-method before the event is
            // built, so a case value that arrives without its payload is rejected.
            switch (contents.getGolfEventCase()) {
                case 21:
                    if(contents.hasStartRound()) {
                        final StartRoundEvent startRoundEvent = new StartRoundEvent(contents);
                        if (startRoundEvent.isOk()) {
                            mEvent = startRoundEvent;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 22:
                    if(contents.hasHoleChange()) {
                        final HoleChangeEvent holeChangeEvent = new HoleChangeEvent(contents);
                        if (holeChangeEvent.isOk()) {
                            mEvent = holeChangeEvent;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 25:
                    if(contents.hasScore()) {
                        final ScoreEvent scoreEvent = new ScoreEvent(contents);
                        if (scoreEvent.isOk()) {
                            mEvent = scoreEvent;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 23:
                    if(contents.hasSwing()) {
                        final SwingEvent swingEvent = new SwingEvent(contents);
                        if (swingEvent.isOk()) {
                            mEvent = swingEvent;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                default:
                    // An unhandled event case leaves the wrapper not ok.
                    return;
            }
            // Reached only through a break, that is, after mEvent has been assigned.
            mIsOk = true;
            
        }
    }
    
    public boolean isOk() {
        return mIsOk;
    }
    
    public boolean isStartRoundEvent() {
        return (mEvent instanceof StartRoundEvent);
    }
    public boolean isScoreEvent() {
        return (mEvent instanceof ScoreEvent);
    }
    public boolean isHoleChangeEvent() {
        return (mEvent instanceof HoleChangeEvent);
    }
    public boolean isSwingEvent() {
        return (mEvent instanceof SwingEvent);
    }
    
    public BaseGolfEvent getEvent() {
        return mEvent;
    }
    
    public int getNumberOfHoles() {
        // Returns 0 for any other event kind, so callers need not cast first.
        return !isStartRoundEvent() ? 0 : ((StartRoundEvent)mEvent).getNumberOfHoles();
    }
    
    
    @Override
    public String toString() {
        // Delegates to the wrapped event, so it needs a wrapper whose isOk() is true.
        return mEvent.toString();
    }
}
