package app.client;

/**
 * Where ApiClient.dump writes its state.
 */
public interface ServiceAccessor {
}
