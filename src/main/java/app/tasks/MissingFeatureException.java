package app.tasks;

import app.common.ApiFeature;

public final class MissingFeatureException extends UnsupportedOperationException {

    public final ApiFeature feature;

    public MissingFeatureException(ApiFeature feature) {
        this.feature = feature;
    }

    /**
     * No message is passed to super, so this override supplies it. It is built from the feature on
     * each call.
     */
    @Override
    public final String getMessage() {
        return "Missing " + this.feature;
    }
}
