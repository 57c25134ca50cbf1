package pl.dranotra.dranotra.misc;

/**
 * Immutable 3D point.
 */
public record Vector3d(double x, double y, double z) {
}
