package app.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * One step of a walking route: where it ends, what to do, how far and how long. The start is
 * accepted but not stored.
 */
public final class TripPoint {
    public final LatLng endLatLng;
    public final String instruction;
    public final String maneuverType;
    public final double distanceMeters;
    public final double durationSeconds;

    public TripPoint(LatLng start, LatLng end, String instruction, String maneuverType, double distanceMeters, double durationSeconds) {
        this.endLatLng = end;
        this.instruction = instruction;
        this.maneuverType = maneuverType;
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
    }
}
