/*
 * Keeps a copy of the window's back buffer in a private RGBA8 renderbuffer so it can be shown
 * again later. capture() reallocates the framebuffer only when the window size changes and then
 * blits the back buffer into it; present() blits the copy back to the window's back buffer, draws
 * the indicator on top and swaps. Every GL entry point first saves the state it touches in a State
 * object and restores it in finally, so the game's bindings, scissor, clear color and color mask
 * survive even when a step throws. The width, height and captured fields tie capture to present,
 * and destroy() resets them together.
 */
package com.syraria.smoothloading.loading;

import com.syraria.smoothloading.ClientConfig;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A copy of the window's last normal frame, kept in a private framebuffer.
 */
public final class FrozenLoadingFrame {

	private int framebuffer;
	private int color;
	private int width;
	private int height;
	/**
	 * Set only after a successful blit and cleared by destroy(); together with a nonzero
	 * framebuffer it is what ready() checks.
	 */
	private boolean captured;

	public boolean ready() {
		return this.captured && this.framebuffer != 0;
	}

	/**
	 * The captured frame's color renderbuffer, for publication to the indicator.
	 */
	public int colorRenderbuffer() {
		// Returns 0 rather than a stale name when nothing is captured, so callers can pass the
		// result on without checking ready() first.
		return ready() ? this.color : 0;
	}

	public int width() {
		return this.width;
	}

	public int height() {
		return this.height;
	}

	/**
	 * Copies the window's back buffer into the private framebuffer, recreating
	 * it when the window size changed.
	 */
	public void capture() {
		if (!ClientConfig.showLoadingIndicator()) {
			return;
		}
		int width = LoadingHost.width();
		int height = LoadingHost.height();
		// A zero or negative window size skips the capture and leaves any earlier capture
		// untouched.
		if (width <= 0 || height <= 0) {
			return;
		}
		// Thrown before State is built, so a wrong context means no GL state is read or changed.
		requireContext();
		State state = new State();
		try {
			// The scissor test would clip the blit, so it is off for the copy; State puts the old
			// setting back afterwards.
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			// Storage is reused while the size matches; after a resize from 1920x1080 to 1280x720
			// the old objects are deleted and a new 1280x720 renderbuffer is made.
			if (this.framebuffer == 0 || this.width != width || this.height != height) {
				destroy();
				this.framebuffer = GL30.glGenFramebuffers();
				this.color = GL30.glGenRenderbuffers();
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.framebuffer);
				GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.color);
				GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, width, height);
				GL30.glFramebufferRenderbuffer(
					GL30.GL_DRAW_FRAMEBUFFER,
					GL30.GL_COLOR_ATTACHMENT0,
					GL30.GL_RENDERBUFFER,
					this.color
				);
				GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
				// An incomplete framebuffer throws before the size is stored, so width and height
				// stay 0 from destroy(), captured stays false and ready() answers false.
				if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
					!= GL30.GL_FRAMEBUFFER_COMPLETE) {
					throw new IllegalStateException("Incomplete loading framebuffer");
				}
				// Stored only after the completeness check, so a failed build has size 0 and the
				// next capture() rebuilds.
				this.width = width;
				this.height = height;
			}
			// Reads from the default framebuffer's back buffer, which holds what was rendered
			// since the last swap.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
			GL11.glReadBuffer(GL11.GL_BACK);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.framebuffer);
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			// Same-size blit with nearest filtering, so pixels are copied one to one.
			GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
				GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
			this.captured = true;
		} finally {
			state.restore();
		}
	}

	/**
	 * Draws the captured frame and the indicator to the window and swaps, as
	 * long as the window still has the captured size.
	 */
	public void present() {
		if (!ClientConfig.showLoadingIndicator() || !ready()) {
			return;
		}
		// After a resize the renderbuffer still has the old size, so nothing is drawn until a new
		// capture matches the window.
		if (LoadingHost.width() != this.width || LoadingHost.height() != this.height) {
			return;
		}
		requireContext();
		State state = new State();
		try {
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glColorMask(true, true, true, true);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebuffer);
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
			GL11.glDrawBuffer(GL11.GL_BACK);
			GL30.glBlitFramebuffer(0, 0, this.width, this.height, 0, 0, this.width, this.height,
				GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
			// Drawn after the blit so the bar lies over the frozen frame; its scissor and clear
			// color changes are undone by State.restore().
			LoadingIndicator.draw(this.width, this.height);
			// Test hook: a system property forces a failure before the swap.
			if (Boolean.getBoolean("smoothloading.failFallback")) {
				throw new IllegalStateException("Injected fallback QA failure");
			}
			// If anything above throws, this swap never happens.
			LoadingHost.swap();
		} finally {
			state.restore();
		}
	}

	/** A pixel near the captured frame's top-left corner, as "r,g,b". */
	public String cornerPixel() {
		if (!ready()) {
			return "none";
		}
		State state = new State();
		try {
			ByteBuffer pixel = BufferUtils.createByteBuffer(4);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebuffer);
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			// glReadPixels counts rows from the bottom, so height - 8 is eight rows below the top
			// edge; at 1080 high it reads column 8, row 1072.
			GL11.glReadPixels(8, this.height - 8, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
			// Java bytes are signed, so masking with 0xff gives 0..255; alpha is dropped.
			return (pixel.get(0) & 0xff) + "," + (pixel.get(1) & 0xff) + "," + (pixel.get(2) & 0xff);
		} finally {
			state.restore();
		}
	}

	public void release() {
		// With no objects there is nothing to delete, so no GL call is made at all.
		if (this.framebuffer == 0 && this.color == 0) {
			return;
		}
		State state = new State();
		try {
			destroy();
		} finally {
			state.restore();
		}
	}

	/**
	 * Deletes both objects and zeroes every field, so ready() is false and the next capture()
	 * rebuilds from scratch.
	 */
	private void destroy() {
		this.captured = false;
		if (this.framebuffer != 0) {
			GL30.glDeleteFramebuffers(this.framebuffer);
		}
		if (this.color != 0) {
			GL30.glDeleteRenderbuffers(this.color);
		}
		this.height = 0;
		this.width = 0;
		this.color = 0;
		this.framebuffer = 0;
	}

	private static void requireContext() {
		if (!LoadingHost.contextCurrent()) {
			throw new IllegalStateException("Loading draw requires the window context");
		}
	}

	/** The GL state touched here, saved on creation and put back by restore(). */
	private static final class State {
		final int read;
		final int draw;
		final int readBuffer;
		final int drawBuffer;
		final int renderbuffer;
		final boolean scissor;
		/**
		 * Scissor box as x, y, width, height.
		 */
		final int[] box;
		/**
		 * Color write mask as four 0/1 values, turned back into booleans in restore().
		 */
		final int[] mask;
		final float[] clear;

		State() {
			this.read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
			this.draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
			this.readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
			this.drawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
			this.renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
			this.scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
			this.box = integers(GL11.GL_SCISSOR_BOX);
			this.mask = integers(GL11.GL_COLOR_WRITEMASK);
			this.clear = new float[4];
			GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, this.clear);
		}

		void restore() {
			// Each framebuffer is bound before its read or draw buffer is set, since glReadBuffer
			// and glDrawBuffer apply to the framebuffer bound at the time.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.read);
			GL11.glReadBuffer(this.readBuffer);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.draw);
			GL11.glDrawBuffer(this.drawBuffer);
			GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.renderbuffer);
			GL11.glScissor(this.box[0], this.box[1], this.box[2], this.box[3]);
			if (this.scissor) {
				GL11.glEnable(GL11.GL_SCISSOR_TEST);
			} else {
				GL11.glDisable(GL11.GL_SCISSOR_TEST);
			}
			GL11.glClearColor(this.clear[0], this.clear[1], this.clear[2], this.clear[3]);
			GL11.glColorMask(this.mask[0] != 0, this.mask[1] != 0, this.mask[2] != 0, this.mask[3] != 0);
		}

		private static int[] integers(final int name) {
			final int[] values = new int[4];
			GL11.glGetIntegerv(name, values);
			return values;
		}
	}
}
