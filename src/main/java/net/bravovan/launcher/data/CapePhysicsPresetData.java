/*
 * Holds the five cloth-physics values stored in each cloak's cape.json; defaults() stands in when
 * none were saved.
 */
package net.bravovan.launcher.data;

/** How a cloak's cloth moves: the values of the upload window's "Cloth physics" sliders. */
public record CapePhysicsPresetData(float stiffness, float gravity, float damping, float wind, int segments) {

	/** The sliders' starting values. */
	public static CapePhysicsPresetData defaults() {
		return new CapePhysicsPresetData(0.6f, 1.0f, 0.9f, 0.5f, 6);
	}
}
