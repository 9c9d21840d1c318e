package app.markers;

/**
 * Marks collection types; it declares no members.
 */
public interface MappedMarker {
}
