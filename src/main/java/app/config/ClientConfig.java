package app.config;

/**
 * The options a client is built with.
 */
public interface ClientConfig {
}
