package app.tag;

/**
 * The key that tells one client of an API from another.
 */
public interface ClientTag {
}
