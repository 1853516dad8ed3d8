/*
 * Holds one route step as an immutable value: the point where it ends, its instruction text and
 * its length in meters. Equality covers all three fields.
 */
package app.location;

import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.internal.Intrinsics;

public final class RouteStep {
    public final LatLng endLocation;
    public final double distanceMeters;
    public final String instruction;

    public RouteStep(LatLng endLocation, String instruction, double distanceMeters) {
        this.endLocation = endLocation;
        this.instruction = instruction;
        this.distanceMeters = distanceMeters;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RouteStep)) {
            return false;
        }
        RouteStep routeStep = (RouteStep) other;
        // Double.compare makes NaN distances equal to each other and keeps 0.0 and -0.0 apart,
        // unlike ==.
        return Intrinsics.areEqual(this.endLocation, routeStep.endLocation) && Intrinsics.areEqual(this.instruction, routeStep.instruction) && Double.compare(this.distanceMeters, routeStep.distanceMeters) == 0;
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this calls hashCode on endLocation and instruction directly, so both must
        // be non-null here.
        return (((this.endLocation.hashCode() * 31) + this.instruction.hashCode()) * 31) + Double.hashCode(this.distanceMeters);
    }

    @Override
    public final String toString() {
        return "Step(endLocation=" + this.endLocation + ", instruction=" + this.instruction + ", distanceMeters=" + this.distanceMeters + ')';
    }
}
