package com.melsatra.insta360.playstate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gives the view at any time of a video from its key views: between two keys each value moves
 * linearly from one to the other, and yaw and roll take the shorter way round.
 */
public class TransformPointHelper {
    private final List<PlayState> states = new ArrayList<>();

    public synchronized void setStateList(List<PlayState> stateList) {
        states.clear();
        if (stateList != null) {
            states.addAll(stateList);
        }
        Collections.sort(states, new Comparator<PlayState>() {
            @Override
            public int compare(PlayState a, PlayState b) {
                return Long.compare(a.getTimeMs(), b.getTimeMs());
            }
        });
    }

    /**
     * The view at timeMs. Before the first key it is the first key's view, after the last key the
     * last one's; null only without keys.
     */
    public synchronized StatePoint getTransformPointForced(long timeMs) {
        if (states.isEmpty()) {
            return null;
        }
        PlayState first = states.get(0);
        if (timeMs <= first.getTimeMs()) {
            return first;
        }
        for (int i = 1; i < states.size(); i++) {
            PlayState end = states.get(i);
            if (timeMs <= end.getTimeMs()) {
                PlayState start = states.get(i - 1);
                double rate = (double) (timeMs - start.getTimeMs()) / (end.getTimeMs() - start.getTimeMs());
                return new StatePoint(mix(start.getFov(), end.getFov(), rate),
                        mix(start.getDistance(), end.getDistance(), rate),
                        mixAngle(start.getYaw(), end.getYaw(), rate),
                        mix(start.getPitch(), end.getPitch(), rate),
                        mixAngle(start.getRoll(), end.getRoll(), rate));
            }
        }
        return states.get(states.size() - 1);
    }

    public synchronized void clear() {
        states.clear();
    }

    private static double mix(double a, double b, double rate) {
        return a + (b - a) * rate;
    }

    private static double mixAngle(double a, double b, double rate) {
        double delta = Math.IEEEremainder(b - a, 2 * Math.PI);
        return a + delta * rate;
    }
}
