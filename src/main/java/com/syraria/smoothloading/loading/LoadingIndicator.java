/*
 * Draws the bar into whatever framebuffer is bound, picking the lit segment from the clock, so it
 * animates with no stored state.
 */
package com.syraria.smoothloading.loading;

import org.lwjgl.opengl.GL11;

/**
 * A small five-segment activity bar, drawn with scissored clears; the lit
 * segment advances every 150 ms.
 */
public final class LoadingIndicator {

	private static final long STEP_NANOS = 150_000_000L;
	private static final int SEGMENTS = 5;

	private LoadingIndicator() {
	}

	/**
	 * Draw into the currently bound framebuffer. Leaves the scissor test
	 * enabled and changes the scissor box and clear color; callers restore
	 * them if they need to.
	 */
	public static void draw(final int width, final int height) {
		GL11.glEnable(GL11.GL_SCISSOR_TEST);
		// Scale grows in steps of 450 pixels of height; at 1080 high the scale is 2, so each
		// segment is 20x6 at y = 32.
		final int scale = Math.max(1, height / 450);
		// floorMod keeps the index in 0..4 even if nanoTime is negative.
		final int active = Math.floorMod(System.nanoTime() / STEP_NANOS, SEGMENTS);
		for (int i = 0; i < SEGMENTS; i++) {
			// Segments are 10 wide on a 13 step, so the five span width/2 - 31*scale to width/2 +
			// 31*scale; y counts from the bottom edge.
			GL11.glScissor(
				width / 2 - 31 * scale + i * 13 * scale,
				16 * scale,
				10 * scale,
				3 * scale
			);
			final float light = i == active ? 1f : 0.35f;
			// The lit segment gets (0.65, 0.85, 1.0) and the others 35% of that.
			GL11.glClearColor(light * 0.65f, light * 0.85f, light, 1f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		}
	}
}
